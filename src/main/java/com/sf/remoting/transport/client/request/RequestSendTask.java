/*
 * A background thread, started by its constructor, that takes waiting requests from the
 * RequestHolder. It writes each one on the connector's session, then restarts that request's
 * timeout clock. Any exception closes the connector and fails all pending requests with session
 * close. The loop then resumes, and the next request reconnects.
 */
package com.sf.remoting.transport.client.request;

import com.sf.remoting.server.core.rmi.domain.Request;
import com.sf.remoting.transport.client.Connector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestSendTask extends Thread {
	private static Logger logger = LoggerFactory.getLogger(RequestSendTask.class);
	private Connector connector;
	private RequestHolder requestHolder;
	private boolean shutdown = false;
	
	public RequestSendTask(Connector connector,RequestHolder requestHolder){
		super("request_send_task");
		this.connector = connector;
		this.requestHolder = requestHolder;
		// The thread starts here, so it runs as soon as ClientTransporter is constructed.
		start();
	}
	
	@Override
	public void run() {
		while(!shutdown){
			try {
				execute();
			} catch (Exception e) {
				logger.error(String.format("send request to [%s:%d] error.", connector.getHost(),connector.getPort()),e);
				closeAndClear();
			}
		}
	}
	
	private void execute() throws Exception{
		while(!shutdown){
			Request request = requestHolder.getRequest();
			// getRequest returns null only once the holder is shut down.
			if(request != null){
				// getSession may connect here, and a failed connect lands in closeAndClear.
				connector.getSession().write(request);
				this.requestHolder.resetRequestTime(request.getRequestId());
			}
		}
	}

	private void closeAndClear(){
		try {
			this.connector.close();
			this.requestHolder.sessionClosed();
		} catch (Exception e) {
			logger.error("clear waiting request error.",e);
		}
	}
	
	public void shutdown(){
		shutdown = true;
	}
}
