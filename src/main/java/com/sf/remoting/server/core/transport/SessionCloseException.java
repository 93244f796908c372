/*
 * TransportException signalling a closed session, such as one that ends a pending wait.
 */
package com.sf.remoting.server.core.transport;

public class SessionCloseException extends TransportException {

	private static final long serialVersionUID = 1L;

	public SessionCloseException(String message) {
		super(message);
	}
}
