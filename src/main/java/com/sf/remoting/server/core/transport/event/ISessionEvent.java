package com.sf.remoting.server.core.transport.event;

import com.sf.remoting.server.core.transport.ISession;

/**
 * Listeners are added through SessionEventMgr. type is one of the four codes.
 */
public interface ISessionEvent {

	/**
	 * @param type 1 created, 2 opened, 3 closed, 4 idle
	 */
	void onSessionEvent(ISession session, int type);
}
