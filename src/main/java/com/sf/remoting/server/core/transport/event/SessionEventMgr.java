/*
 * Single shared registry of session event listeners. The copy-on-write list allows listeners to be
 * added or removed while events are being iterated. getSessionEvents hands out the live list, so
 * removing from it unregisters a listener.
 */
package com.sf.remoting.server.core.transport.event;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 会话事件监听管理
 * 
 */
public class SessionEventMgr {

	private static SessionEventMgr instance = new SessionEventMgr();

	private Collection<ISessionEvent> sessionEvents = new CopyOnWriteArrayList<ISessionEvent>();

	public static SessionEventMgr getInstance() {
		return instance;
	}

	public Collection<ISessionEvent> getSessionEvents() {
		return sessionEvents;
	}

	public void addSessionEvent(ISessionEvent event) {
		sessionEvents.add(event);
	}
}
