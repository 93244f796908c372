/*
 * Lifecycle of a transport service: start it, then shut it down.
 */
package com.sf.remoting.server.core.transport;

public interface ITransportService {

	void start();

	void shutdown();
}
