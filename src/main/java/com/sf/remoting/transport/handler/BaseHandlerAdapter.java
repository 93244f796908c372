/*
 * Base MINA handler that wraps each new connection in a MinaSession stored as a session attribute.
 * It forwards lifecycle changes to every listener registered with SessionEventMgr, using the codes
 * 1 created, 2 opened, 3 closed and 4 idle. Subclasses fetch the wrapper with getSession. The
 * wrapper is set in sessionCreated and removed in sessionClosed, so it exists only between those
 * calls. Both errors and idle timeouts close the connection at once.
 */
package com.sf.remoting.transport.handler;

import com.sf.remoting.server.core.transport.ISession;
import com.sf.remoting.server.core.transport.event.ISessionEvent;
import com.sf.remoting.server.core.transport.event.SessionEventMgr;
import com.sf.remoting.transport.server.handler.MinaSession;

import java.util.Collection;

import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.transport.socket.SocketSessionConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * handler adapter
 * 
 */
public abstract class BaseHandlerAdapter extends IoHandlerAdapter {

	protected Logger logger = LoggerFactory.getLogger(getClass());

	private static String SESSION_KEY = "SESSION";

	@Override
	public void exceptionCaught(IoSession session, Throwable cause) throws Exception {
		// Only the message is logged, not the stack trace.
		logger.warn(cause.getMessage() + "[host:" + session.getRemoteAddress() + "]");
		session.close(true);
	}

	@Override
	public void sessionCreated(IoSession session) throws Exception {
		// The cast assumes a socket transport. setSoLinger(0) makes close reset the connection
		// instead of lingering.
		SocketSessionConfig config = (SocketSessionConfig) session.getConfig();
		config.setSendBufferSize(1024);
		config.setSoLinger(0);
		config.setTcpNoDelay(true);
		config.setReuseAddress(true);
		config.setKeepAlive(true);
		// The wrapper must be stored before the event fires, because listeners receive it through
		// getSession.
		MinaSession sess = new MinaSession(session);
		session.setAttribute(SESSION_KEY, sess);
		this.onSessionEvent(session, 1);

	}

	@Override
	public void sessionOpened(IoSession session) throws Exception {
		this.onSessionEvent(session, 2);
	}

	@Override
	public void sessionClosed(IoSession session) throws Exception {
		logger.info("session closed: " + session.getRemoteAddress());
		try {
			// Listeners run before the attribute is removed, so they still see the wrapper, and
			// the finally block removes it even if a listener throws.
			this.onSessionEvent(session, 3);
		} finally {
			session.removeAttribute(SESSION_KEY);
		}
	}

	@Override
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception {

		try {
			// The close is in finally, so an idle session is closed even when a listener fails.
			this.onSessionEvent(session, 4);
		} finally {
			logger.info("session idle, will be close: " + session.getRemoteAddress());
			session.close(true);
		}
	}

	/**
	 * transmit onSessionEvent
	 * 
	 * @param mina
	 * @param type 1 created, 2 opened, 3 closed, 4 idle
	 */
	private void onSessionEvent(IoSession mina, int type) {

		Collection<ISessionEvent> collection = SessionEventMgr.getInstance().getSessionEvents();

		// With no listeners, the wrapper lookup is skipped.
		if (collection.size() > 0) {
			ISession session = getSession(mina);
			for (ISessionEvent event : collection) {
				event.onSessionEvent(session, type);
			}
		}
	}

	protected ISession getSession(IoSession mina) {
		return (ISession) mina.getAttribute(SESSION_KEY);
	}

}
