/*
 * Keeps one MINA NIO connection that has logging and RMI codec filters. The connector is built
 * lazily, and getSession reconnects whenever the session is absent or disconnected. The setters
 * for handler, timeout, idle time and a changed address call close. close drops both session and
 * connector, so the next getSession rebuilds them with the new settings. ping is a separate
 * reachability check that uses a throwaway connector.
 */
package com.sf.remoting.transport.client;

import com.sf.remoting.server.core.serial.ISerializer;
import com.sf.remoting.server.core.transport.TransportException;
import com.sf.remoting.transport.codec.RMICodecFactory;

import java.net.InetSocketAddress;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoConnector;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.nio.NioSocketConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Connector {
	private static Logger logger = LoggerFactory.getLogger(Connector.class);
	/**
	 * The defaults are a 60000 ms connect timeout and 120 seconds of idle time.
	 */
	private static long TIMEOUT_MILLIS = 60 * 1000L;
	private static int IDLE_TIME = 120;
	private IoConnector connector;
	private IoHandlerAdapter ioHandler;
	private long timeout;
	private int idleTime;
	private String host;
	private int port;
	private IoSession session;
	private ISerializer serializer;
	
	public Connector(IoHandlerAdapter ioHandler,String host,int port,ISerializer serializer){
		this.ioHandler = ioHandler;
		this.host = host;
		this.port = port;
		this.timeout = TIMEOUT_MILLIS;
		this.idleTime = IDLE_TIME;
		this.serializer = serializer;
	}
	
	public IoSession getSession() throws Exception{
		// Within these files only RequestSendTask calls this, from its single thread.
		if(session == null || !session.isConnected()){
			ConnectFuture future = getConnector().connect(new InetSocketAddress(host,port));
			// The wait is bounded by the connect timeout set on the connector. If the connect
			// fails, getSession rethrows that failure as a runtime exception.
			future.awaitUninterruptibly();
			this.session = future.getSession();
			if(!session.isConnected()){
				throw new TransportException(String.format("connect %s: %d error.",host,port));
			}
		}
		return session;
	}
	
	public static boolean ping(String host,int port){
		IoSession session = null;
		IoConnector connect = null;
		boolean connected = false;
		try {
			connect = new NioSocketConnector();
			// The handler does nothing and there is no codec, because nothing is sent. connected
			// becomes true only if getSession returned without throwing.
			connect.setHandler(new IoHandlerAdapter());
			ConnectFuture future = connect.connect(new InetSocketAddress(host,port));
			future.awaitUninterruptibly();
			session = future.getSession();
			connected = true;
		} catch (Exception e) {
			logger.warn("ping " + host + " " + port + " error.",e);
		}finally{
			if(session != null){
				try {
					session.close(true);
				} catch (Exception e) {
					logger.warn("close session error.",e);
				}
			}
			if(connect != null){
				try {
					connect.dispose();
				} catch (Exception e) {
					logger.warn("close connection error.",e);
				}
			}
		}
		return connected;
	}
	
	private IoConnector getConnector(){
		if(connector == null){
			NioSocketConnector conn = new NioSocketConnector();
			// These values are read only when the connector is built. That is why each setter
			// calls close.
			conn.setConnectTimeoutMillis(timeout);
			conn.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, idleTime);
			conn.getFilterChain().addLast("logger", new LoggingFilter());
			conn.getFilterChain().addLast("codec", new ProtocolCodecFilter(new RMICodecFactory(serializer)));
			conn.setHandler(ioHandler);
			this.connector = conn;
		}
		return connector;
	}
	
	public void setIoHandler(IoHandlerAdapter ioHandler){
		this.ioHandler = ioHandler;
		close();
	}
	
	public void setTimeout(long timeout) {
		this.timeout = timeout;
		close();
	}

	public long getTimeout() {
		return timeout;
	}

	public void setIdleTime(int idleTime) {
		this.idleTime = idleTime;
		close();
	}

	public int getIdleTime() {
		return idleTime;
	}

	public void setHost(String host,int port){
		// A null host throws here. When the host and port are unchanged, the live connection is
		// kept.
		if(!host.equals(this.host) || port != this.port){
			this.host = host;
			this.port = port;
			close();
		}
	}
	
	public String getHost(){
		return host;
	}
	
	public int getPort(){
		return port;
	}
	
	public void close(){
		// Both fields are cleared first, so a later getSession builds fresh objects even if
		// dispose fails. With TransportHandler as the handler, the resulting sessionClosed event
		// fails all waiting requests.
		IoSession s = session;
		this.session = null;
		if(s != null){
			s.close(true);
		}
		IoConnector c = connector;
		this.connector = null;
		if(c != null){
			try {
				c.dispose();
			} catch (Exception e) {
				logger.error("close connector error.",e);
			}
		}
	}
}
