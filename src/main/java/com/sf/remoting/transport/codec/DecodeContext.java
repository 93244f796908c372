/*
 * Rebuilds one length-prefixed message at a time from a stream of buffers. The size reader parses
 * the prefix, payload bytes then build up until their count matches it, and the full payload is
 * returned with the state reset for the next frame.
 */
package com.sf.remoting.transport.codec;

import org.apache.mina.core.buffer.IoBuffer;

/**
 * Decode上下文
 * 
 */
public class DecodeContext {

	private BufferSizeReader sizeReader = new BufferSizeReader();

	// 目前已收到的字节数
	private int bufferedSize = 0;

	// 消息缓存
	private IoBuffer buffer;

	/**
	 * Returns the full payload once all of its bytes have arrived, otherwise null. Keep calling
	 * with the same input while it returns non-null, because one buffer may hold several frames.
	 */
	public byte[] addBuffer(IoBuffer in) {
		int size = sizeReader.getSize(in);

		if (size > 0) {
			if (buffer == null) {
				buffer = IoBuffer.allocate(size);
			}

			if (bufferedSize < size) {
				int readSize = this.getReadSize(size, bufferedSize, in.remaining());

				if (readSize > 0) {
					byte[] bb = new byte[readSize];
					in.get(bb);
					buffer.put(bb);
					bufferedSize += readSize;
					if (bufferedSize == size) {
						buffer.flip();
						byte[] bytes = new byte[size];
						buffer.get(bytes);
						// Resetting before returning lets the next call parse a new prefix from
						// the input that is left.
						reset();
						return bytes;
					}
				}
			}
		}
		return null;
	}

	public void reset() {
		sizeReader.reset();
		bufferedSize = 0;
		buffer = null;
	}

	/**
	 * Takes the smaller of what the frame still needs and what the input holds. For example, size
	 * 100 with 60 buffered and 70 available gives 40.
	 */
	private int getReadSize(int size, int bufferedSize, int buffRemain) {
		int remainingSize = size - bufferedSize;
		if (remainingSize > buffRemain) {
			return buffRemain;
		}
		return remainingSize;
	}
}
