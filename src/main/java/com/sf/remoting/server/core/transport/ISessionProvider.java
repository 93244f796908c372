/*
 * Supplies the session of the current request to TransporterSession.
 */
package com.sf.remoting.server.core.transport;

public interface ISessionProvider {

	ISession getSession();
}
