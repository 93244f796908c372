/*
 * Sends Request objects and blocks each caller until its Response arrives. Every constructor ends
 * in the three-argument one. That constructor wires one RequestHolder into a TransportHandler, a
 * Connector and a RequestSendTask, so the send thread is already running when construction
 * returns. send waits in the holder while the send task writes the request through the connector.
 * The handler passes incoming responses back to the holder. shutdown stops the holder and the send
 * task before closing the connector.
 */
package com.sf.remoting.transport.client;

import com.sf.remoting.server.core.invoke.IRMIDispatcher;
import com.sf.remoting.server.core.rmi.domain.Request;
import com.sf.remoting.server.core.rmi.domain.Response;
import com.sf.remoting.server.core.serial.ISerializer;
import com.sf.remoting.server.core.transport.ITransporter;
import com.sf.remoting.server.core.transport.SessionCloseException;
import com.sf.remoting.server.core.transport.TransportException;
import com.sf.remoting.transport.client.handler.TransportHandler;
import com.sf.remoting.transport.client.request.RequestHolder;
import com.sf.remoting.transport.client.request.RequestSendTask;

public class ClientTransporter implements ITransporter{
	private Connector connector;
	private TransportHandler transportHandler;
	private RequestHolder requestHolder = new RequestHolder();
	private RequestSendTask requestSendTask;
	private int timeout;
	
	public ClientTransporter(){
		this(null,0);
	}
	
	public ClientTransporter(String host,int port){
		this(host,port,null);
	}
	
	public ClientTransporter(String host,int port,ISerializer serializer){
		this.transportHandler = new TransportHandler(requestHolder);
		this.connector = new Connector(transportHandler,host,port,serializer);
		this.requestSendTask = new RequestSendTask(connector,requestHolder);
	}
	
	/**
	 * 
	 * @param timeout      请求超时时间  秒
	 * @param idleTime     接收空闲时间  秒
	 */
	public ClientTransporter(String host,int port,int timeout,int idleTime){
		this(host,port);
		this.setTimeout(timeout);
		this.setIdleTime(idleTime);
	}
	
	public Response send(Request request)  throws TransportException {
		try{
			// A request timeout is in seconds, and zero or below means this transporter's timeout.
			// If that is still 0, RequestWrap falls back to the holder's millisecond default.
			if(request.getTimeout() <= 0){
				request.setTimeout(timeout);
			}
			return trySend(request);
		}catch(Exception e){
			throw new TransportException(e);
		}
	}
	
	private Response trySend(Request request) throws Exception{
		try{
			return requestHolder.waitForResponse(request);
		}catch(SessionCloseException e){
			// After a session close the request is queued once more with the same requestId, 1.5
			// seconds later. A second SessionCloseException is not caught here.
			Thread.sleep(1500);
			return requestHolder.waitForResponse(request);
		}
	}
	
	public void setTimeout(int timeout){
		this.timeout = timeout;
		// The value is in seconds. For example, 30 becomes 30000 ms, and the long multiply keeps
		// large values from overflowing int. Connector.setTimeout also closes the current
		// connection.
		long timeoutMillis = timeout * 1000L;
		this.connector.setTimeout(timeoutMillis);
		this.requestHolder.setTimeout(timeoutMillis);
	}
	
	public void setIdleTime(int idleTime) {
		// The value is in seconds. The connector closes, so the next send reconnects with the new
		// value.
		this.connector.setIdleTime(idleTime);
	}

	public void setHost(String host,int port){
		this.connector.setHost(host, port);
	}
	
	public String getHost(){
		return this.connector.getHost();
	}
	
	public int getPort(){
		return this.connector.getPort();
	}
	
	public void setCloseOnResponse(boolean closeOnResponse){
		this.transportHandler.setCloseOnResponse(closeOnResponse);
	}
	
	public boolean isCloseOnResponse(){
		return this.transportHandler.isCloseOnResponse();
	}
	
	public void setDispatcher(IRMIDispatcher dispatcher){
		this.transportHandler.setDispatcher(dispatcher);
	}

	@Override
	public void shutdown() {
		requestHolder.shutdown();
		requestSendTask.shutdown();
		connector.close();
	}
	
}
