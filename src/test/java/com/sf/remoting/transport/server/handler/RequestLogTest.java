/*
 * addRequest must return true for a new key and false when the same key comes again; nanoTime
 * keeps the key unused in the shared log.
 */
package com.sf.remoting.transport.server.handler;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RequestLogTest {

	@Test
	public void repeatedKeyIsNotNew() {
		String key = "request-" + System.nanoTime();
		assertTrue(RequestLog.getInstance().addRequest(key));
		assertFalse(RequestLog.getInstance().addRequest(key));
	}
}
