/*
 * Builds one request decoder and one response encoder around a shared serializer and hands the
 * same pair to every session. Per-session decode state lives in session attributes, not in these
 * objects.
 */
package com.sf.remoting.transport.codec;

import com.sf.remoting.server.core.serial.ISerializer;
import com.sf.remoting.server.core.serial.Serializer;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

public class RMICodecFactory implements ProtocolCodecFactory {

	private ProtocolDecoder decoder;

	private ProtocolEncoder encoder;

	public RMICodecFactory() {
		this(Serializer.getSerializer());
	}

	/**
	 * A null serializer falls back to Serializer.getSerializer(), so callers may pass an unset
	 * value.
	 */
	public RMICodecFactory(ISerializer serializer) {
		if (serializer == null) {
			serializer = Serializer.getSerializer();
		}
		decoder = new RequestDecoder(serializer);
		encoder = new ResponseEncoder(serializer);
	}

	/**
	 * The session argument is ignored, and every session receives the same decoder instance.
	 */
	public ProtocolDecoder getDecoder(IoSession session) throws Exception {
		return decoder;
	}

	public ProtocolEncoder getEncoder(IoSession session) throws Exception {
		return encoder;
	}

}
