/*
 * Unchecked base of the transport failures, built from a message or wrapping a cause.
 */
package com.sf.remoting.server.core.transport;

public class TransportException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TransportException(String message) {
		super(message);
	}

	public TransportException(Throwable cause) {
		super(cause);
	}
}
