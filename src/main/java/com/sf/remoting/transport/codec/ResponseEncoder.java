/*
 * Serializes outgoing Response or Request objects and writes each one as a 4-byte length followed
 * by the bytes, the same framing the request decoder reads. Other message types produce no output.
 */
package com.sf.remoting.transport.codec;

import com.sf.remoting.server.core.rmi.domain.Request;
import com.sf.remoting.server.core.rmi.domain.Response;
import com.sf.remoting.server.core.serial.ISerializer;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoder;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;

public class ResponseEncoder implements ProtocolEncoder {

	private ISerializer serializer;

	public ResponseEncoder(ISerializer serializer) {
		this.serializer = serializer;
	}

	public void dispose(IoSession session) throws Exception {
	}

	public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception {

		if (message instanceof Response || message instanceof Request) {
			byte[] data = serializer.serial(message);
			// Capacity is exact: for example, 300 serialized bytes give a 304-byte buffer.
			IoBuffer buff = IoBuffer.allocate(data.length + 4);
			buff.putInt(data.length);
			buff.put(data);
			// Flip sets the limit to the written length and the position to 0, so the output is
			// written from the start.
			buff.flip();
			out.write(buff);
		}

	}

}
