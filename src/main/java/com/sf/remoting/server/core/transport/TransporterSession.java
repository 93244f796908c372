/*
 * Static holder for one ISessionProvider. The volatile field lets request threads see a provider
 * registered on another thread, and getSession copies it once so a null check and a call use the
 * same value.
 */
package com.sf.remoting.server.core.transport;

/**
 * 当前线程所执行请求的会话
 * 
 */
public class TransporterSession {

	private static volatile ISessionProvider provider;

	public static void register(ISessionProvider sessionProvider) {
		provider = sessionProvider;
	}

	/**
	 * @return 当前请求的会话, 没有时返回null
	 */
	public static ISession getSession() {
		ISessionProvider p = provider;
		return p == null ? null : p.getSession();
	}
}
