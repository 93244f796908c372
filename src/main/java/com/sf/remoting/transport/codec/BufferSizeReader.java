/*
 * Reads the 4-byte length prefix of one frame, even when the prefix is split across several
 * incoming buffers, and keeps the parsed size until reset is called.
 */
package com.sf.remoting.transport.codec;

import com.sf.remoting.server.core.transport.TransportException;

import org.apache.mina.core.buffer.IoBuffer;

class BufferSizeReader {

	/**
	 * Collects prefix bytes one at a time, so a prefix cut off by the end of one read resumes on
	 * the next call.
	 */
	private IoBuffer buffer = IoBuffer.allocate(4);

	private int size = -1;

	private static int MAX_SIZE = 20 * 1024 * 1024;

	public int getSize(IoBuffer in) {

		// Once a size is parsed, later calls return it without consuming any input.
		if (size != -1) {
			return size;
		}

		while (buffer.position() < 4) {
			if (in.remaining() <= 0) {
				// -1 means the prefix is still incomplete, and the bytes read so far stay in
				// buffer.
				return -1;
			}
			byte b = in.get();
			buffer.put(b);
		}
		this.buffer.flip();
		size = buffer.getInt();

		// Accepted sizes run from 1 to 20 MiB (20,971,520 bytes); anything else throws
		// TransportException.
		if (size > MAX_SIZE) {
			throw new TransportException("too large buffer size: " + size);
		}

		if (size <= 0) {
			throw new TransportException("buffer size error: " + size);
		}

		return size;
	}

	public void reset() {
		buffer = IoBuffer.allocate(4);
		size = -1;
	}
}
