/*
 * Turns framed bytes from a session into deserialized objects. A DecodeContext stored on the
 * session keeps partial frames between decode calls, and each full frame goes to the serializer.
 * Any failure drops the context and closes the session.
 */
package com.sf.remoting.transport.codec;

import com.sf.remoting.server.core.serial.ISerializer;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestDecoder implements ProtocolDecoder {

	private static Logger logger = LoggerFactory.getLogger(RequestDecoder.class);

	/**
	 * Session attribute key under which each connection's DecodeContext is kept.
	 */
	private static String DECODER_CTX = "CTX";

	private ISerializer serializer;

	public RequestDecoder(ISerializer serializer) {
		this.serializer = serializer;
	}

	public void dispose(IoSession session) throws Exception {
		session.removeAttribute(DECODER_CTX);
	}

	public void finishDecode(IoSession session, ProtocolDecoderOutput out) throws Exception {
	}

	public void decode(IoSession session, IoBuffer in, ProtocolDecoderOutput out) throws Exception {

		byte[] bytes;

		DecodeContext context = getContext(session);
		try {
			// Loops so that every full frame in one buffer is emitted; a partial tail stays in the
			// context for the next call.
			while ((bytes = context.addBuffer(in)) != null) {
				Object obj = serializer.deSerial(bytes);
				// A null result from deSerial is dropped, and nothing is written for it.
				if (obj != null) {
					out.write(obj);
				}
			}
		} catch (Exception e) {

			try {
				logger.error("decode request error: " + session.getRemoteAddress(), e);
				// Removing the context discards the partial frame state, and the finally block
				// closes the session even if logging or the buffer reset throws.
				this.dispose(session);
				in.reset();
			} finally {
				session.close(true);
			}
		}
	}

	/**
	 * Creates the context the first time data arrives for a session, and reuses it afterwards.
	 */
	private DecodeContext getContext(IoSession session) {
		DecodeContext context = (DecodeContext) session.getAttribute(DECODER_CTX);
		if (context == null) {
			context = new DecodeContext();
			session.setAttribute(DECODER_CTX, context);
		}
		return context;
	}
}
