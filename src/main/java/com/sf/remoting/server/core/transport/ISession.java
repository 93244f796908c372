/*
 * A connection that can be written to, asked whether it is connected, and flagged as running.
 */
package com.sf.remoting.server.core.transport;

public interface ISession {

	void write(Object msg);

	boolean isConnected();

	void setRunning(boolean running);
}
