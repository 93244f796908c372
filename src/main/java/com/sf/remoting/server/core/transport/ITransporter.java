/*
 * Sends a Request and returns its Response, or fails with TransportException; shutdown releases
 * the transporter.
 */
package com.sf.remoting.server.core.transport;

import com.sf.remoting.server.core.rmi.domain.Request;
import com.sf.remoting.server.core.rmi.domain.Response;

public interface ITransporter {

	Response send(Request request) throws TransportException;

	void shutdown();
}
