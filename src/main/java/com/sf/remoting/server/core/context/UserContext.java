/*
 * Returns the session of the request the current thread is running, through TransporterSession, or
 * null when no provider is registered.
 */
package com.sf.remoting.server.core.context;

import com.sf.remoting.server.core.transport.ISession;
import com.sf.remoting.server.core.transport.TransporterSession;

public class UserContext {

	public static ISession getSession() {
		return TransporterSession.getSession();
	}
}
