/*
 * Handles messages that arrive on a client session. A Response completes its pending call in the
 * shared RequestHolder. A Request goes to the optional dispatcher on TaskPool, so the remote side
 * can call into this client. Any other message closes the session. Closing a session fails every
 * pending call in the holder.
 */
package com.sf.remoting.transport.client.handler;

import com.sf.remoting.server.core.context.UserContext;
import com.sf.remoting.server.core.invoke.IRMIDispatcher;
import com.sf.remoting.server.core.rmi.domain.Request;
import com.sf.remoting.server.core.rmi.domain.Response;
import com.sf.remoting.server.core.util.TaskPool;
import com.sf.remoting.transport.client.request.RequestHolder;
import com.sf.remoting.transport.handler.BaseHandlerAdapter;

import org.apache.mina.core.session.IoSession;

public class TransportHandler extends BaseHandlerAdapter{
	private RequestHolder requestHolder;
	private IRMIDispatcher dispatcher;
	private boolean closeOnResponse = false;
	
	public TransportHandler(RequestHolder requestHolder){
		this.requestHolder = requestHolder;
	}
	
	@Override
	public void messageReceived(IoSession session, Object message) throws Exception {
		if(message instanceof Response){
			requestHolder.receiveResponse((Response)message);
			// isEmpty also counts requests that are queued but not yet sent. The session closes
			// only when nothing at all is outstanding.
			if(closeOnResponse && requestHolder.isEmpty()){
				session.close(true);
			}
		}else if(message instanceof Request && dispatcher != null){
			invoke((Request)message);
		}else{
			logger.warn("receive unknown message, session will be close.");
			session.close(true);
		}
	}
	
	private void invoke(final Request request){
		// The call runs on a pool thread instead of the session's I/O thread. Errors are only
		// logged, and no reply is written.
		TaskPool.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    request.setSession(UserContext.getSession());
                    dispatcher.invoke(request);
                } catch (Exception e) {
                    logger.error("execute [" + request.getBeanName()+ "." + request.getMethod() + "] error.", e);
                }
            }
        });
	}
	
	@Override
	public void sessionClosed(IoSession session) throws Exception {
		super.sessionClosed(session);
		// Callers that are waiting get STATUS_SESSION_CLOSE, and through it a
		// SessionCloseException.
		requestHolder.sessionClosed();
	}

	public void setDispatcher(IRMIDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}
	
	public void setCloseOnResponse(boolean closeOnResponse){
		this.closeOnResponse = closeOnResponse;
	}
	
	public boolean isCloseOnResponse(){
		return closeOnResponse;
	}
}
