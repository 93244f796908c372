/*
 * TransportException signalling that a call got no response in time.
 */
package com.sf.remoting.server.core.transport;

public class TimeoutException extends TransportException {

	private static final long serialVersionUID = 1L;

	public TimeoutException(String message) {
		super(message);
	}
}
