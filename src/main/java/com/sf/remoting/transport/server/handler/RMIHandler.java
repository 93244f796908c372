/*
 * Receives decoded requests and runs each one on the shared TaskPool. The task skips requests
 * whose session has disconnected or whose deadline has passed. Otherwise it marks the session
 * running, exposes it through a thread-local for the dispatcher, invokes the request and writes
 * back any non-null response. Building the handler registers it as the session provider for
 * TransporterSession, so code running inside a dispatched call can find its caller's session.
 */
package com.sf.remoting.transport.server.handler;

import com.sf.remoting.server.core.invoke.IRMIDispatcher;
import com.sf.remoting.server.core.rmi.domain.Request;
import com.sf.remoting.server.core.rmi.domain.Response;
import com.sf.remoting.server.core.transport.ISession;
import com.sf.remoting.server.core.transport.ISessionProvider;
import com.sf.remoting.server.core.transport.TransporterSession;
import com.sf.remoting.server.core.util.TaskPool;
import com.sf.remoting.transport.handler.BaseHandlerAdapter;

import org.apache.mina.core.session.IoSession;

public class RMIHandler extends BaseHandlerAdapter implements ISessionProvider {

	private IRMIDispatcher dispatcher;

	/**
	 * Static, so it is shared by all handler instances; each worker thread sets its own value
	 * before invoking.
	 */
	private static ThreadLocal<ISession> currentSession = new ThreadLocal<ISession>();

	public RMIHandler() {
		TransporterSession.register(this);
	}

	@Override
	public void messageReceived(IoSession mina, Object message) throws Exception {

		final ISession iSession = this.getSession(mina);

		// The cast assumes the decoder produces only Request objects.
		final Request request = (Request) message;

		if (request.getTimeout() > 0) {
			// Turns a relative timeout in seconds into an absolute deadline in epoch milliseconds.
			// For example, 5 received at time T becomes T + 5000. A zero or negative timeout is
			// left unchanged.
			request.setTimeout(System.currentTimeMillis() + request.getTimeout() * 1000);
		}

		if (request != null) {
			TaskPool.getInstance().execute(new Runnable() {
				@Override
				public void run() {

					try {
						// This check runs on the worker thread, so a session that closed while the
						// task was queued is skipped.
						if (iSession.isConnected()) {
							if (request.isTimeout()) {
								logger.warn("timeout, method [" + request.getBeanName() + "." + request.getMethod() + "] not execute.");
							} else {

								iSession.setRunning(true);
								currentSession.set(iSession);
								Response response = dispatcher.invoke(request);

								// Running is cleared before the write, so the flag covers only the
								// dispatch itself.
								iSession.setRunning(false);
								if (response != null) {
									iSession.write(response);
								}
							}
						} else {
							logger.warn("session is closed, method [" + request.getBeanName() + "." + request.getMethod() + "] not execute.");
						}
					} catch (Exception e) {
						// Exceptions are only logged here; nothing is sent back to the client.
						logger.error("execute [" + request.getBeanName() + "." + request.getMethod() + "] error.", e);
					}
				}
			});
		}

	}

	public void setDispatcher(IRMIDispatcher dispatcher) {
		this.dispatcher = dispatcher;
	}

	/**
	 * Returns the session bound to the calling thread, as set before dispatch or through
	 * setSession.
	 */
	public ISession getSession() {
		return currentSession.get();
	}

	public void setSession(ISession session) {
		currentSession.set(session);
	}
}
