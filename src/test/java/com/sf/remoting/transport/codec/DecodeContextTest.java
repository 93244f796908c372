/*
 * Tests the length-prefixed framing of DecodeContext. Each message is a 4-byte length followed by
 * that many bytes. addBuffer returns a complete body, or null while more bytes are needed, and a
 * bad length throws TransportException.
 */
package com.sf.remoting.transport.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.sf.remoting.server.core.transport.TransportException;

import org.apache.mina.core.buffer.IoBuffer;
import org.junit.Test;

public class DecodeContextTest {

	@Test
	public void splitAndJoinedMessages() {
		DecodeContext context = new DecodeContext();
		byte[] hello = frames("hello");
		// "hello" framed is 9 bytes, 4 of length and 5 of body, fed as 2 bytes, then 4 (ending two
		// bytes into the body), then the last 3.
		assertNull(context.addBuffer(IoBuffer.wrap(hello, 0, 2)));
		assertNull(context.addBuffer(IoBuffer.wrap(hello, 2, 4)));
		assertArrayEquals("hello".getBytes(), context.addBuffer(IoBuffer.wrap(hello, 6, 3)));

		IoBuffer two = IoBuffer.wrap(frames("one", "two"));
		// One buffer holding two frames yields one body per call and leaves the rest in the buffer
		// for the next call.
		assertArrayEquals("one".getBytes(), context.addBuffer(two));
		assertArrayEquals("two".getBytes(), context.addBuffer(two));
		assertNull(context.addBuffer(two));
	}

	@Test
	public void badSizeHeaderFails() {
		// A length one byte above 20 * 1024 * 1024 and a length of zero must both be refused.
		for (int size : new int[] { 20 * 1024 * 1024 + 1, 0 }) {
			try {
				new DecodeContext().addBuffer(IoBuffer.allocate(4).putInt(size).flip());
				fail("size accepted: " + size);
			} catch (TransportException expected) {
			}
		}
	}

	private static byte[] frames(String... bodies) {
		IoBuffer buffer = IoBuffer.allocate(16).setAutoExpand(true);
		for (String body : bodies) {
			buffer.putInt(body.length()).put(body.getBytes());
		}
		buffer.flip();
		byte[] bytes = new byte[buffer.remaining()];
		buffer.get(bytes);
		return bytes;
	}
}
