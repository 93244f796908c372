/*
 * Adapts a MINA IoSession to ISession by forwarding writes, connection checks, close and
 * attributes. It adds a running flag that the request handler sets while a request executes.
 */
package com.sf.remoting.transport.server.handler;

import com.sf.remoting.server.core.transport.ISession;

import org.apache.mina.core.session.IoSession;

/**
 * mina session 的包装封装
 * 
 */
public class MinaSession implements ISession {

	private IoSession session;

	/**
	 * 运行标识, 服务端执行本Session的Request期间为true
	 */
	private boolean running;

	public MinaSession(IoSession session) {
		this.session = session;
	}

	/**
	 * Unchecked cast: the caller chooses T, and a wrong type fails at the assignment with a
	 * ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getNativeSession() {
		return (T) session;
	}

	public void write(Object msg) {
		session.write(msg);
	}

	public boolean isConnected() {
		return session.isConnected();
	}

	public void close() {
		// close(true) closes immediately, without waiting for pending writes to flush.
		session.close(true);
	}

	public Object getAttribute(String key) {
		return session.getAttribute(key);
	}

	public void setAttribute(String key, Object obj) {
		session.setAttribute(key, obj);
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

}
