/*
 * Sets up and runs the NIO socket server. start builds an acceptor with a logging filter and the
 * length-prefixed codec, attaches the handler, binds the port and can register the JMX bean. All
 * setters must be called before start, which reads port, idle time, handler, serializer and the
 * MXBean flag once. The last constructed instance is kept statically so getSessionCount can report
 * connections.
 */
package com.sf.remoting.transport.server;

import com.sf.remoting.server.core.serial.ISerializer;
import com.sf.remoting.server.core.transport.ITransportService;
import com.sf.remoting.transport.codec.RMICodecFactory;
import com.sf.remoting.transport.server.jmx.Remoting;

import java.net.InetSocketAddress;

import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransportService implements ITransportService {

	private Logger logger = LoggerFactory.getLogger(getClass());

	private static TransportService instance;

	public int port;

	/**
	 * Seconds with neither a read nor a write before a session reports idle; BaseHandlerAdapter
	 * then closes it.
	 */
	private int idleTime = 120;

	private IoHandler ioHandler;

	private IoAcceptor acceptor;

	private ISerializer serializer;

	private boolean registerMXBean = true;

	public TransportService() {
		// Each new instance replaces the static one that getSessionCount reads.
		instance = this;
	}

	public void start() {

		try {
			IoAcceptor acceptor = new NioSocketAcceptor();
			// Unbinding the acceptor also closes every session it accepted.
			acceptor.setCloseOnDeactivation(true);
			acceptor.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, this.idleTime);
			// Filters run in the order they were added, so raw bytes are logged before the codec
			// decodes them.
			acceptor.getFilterChain().addLast("logger", new LoggingFilter());
			// A null serializer here makes the codec factory use its default.
			acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(new RMICodecFactory(serializer)));

			acceptor.setHandler(ioHandler);
			acceptor.bind(new InetSocketAddress(port));
			// The field is set only after bind succeeds, so shutdown and getSessionCount rely on a
			// successful start.
			this.acceptor = acceptor;
			
			if(registerMXBean) {
				Remoting.register();
			}
			logger.info("Transport Service Startup On Port: " + port);
		} catch (Exception e) {
			logger.error("transport service startup error, port: " + port, e);
			// A startup failure ends the JVM with status 0.
			System.exit(0);
		}
	}

	public void shutdown() {
		acceptor.dispose(true);
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setIdleTime(int idleTime) {
		this.idleTime = idleTime;
	}

	public void setIoHandler(IoHandler ioHandler) {
		this.ioHandler = ioHandler;
	}

	public void setSerializer(ISerializer serializer) {
		this.serializer = serializer;
	}

	public void setRegisterMXBean(boolean registerMXBean) {
		this.registerMXBean = registerMXBean;
	}

	public static int getSessionCount() {
		return instance.acceptor.getManagedSessionCount();
	}
}
