/*
 * Integration tests that start one TransportService on a free loopback port for the whole class,
 * with a map served as "store" and a Bean as "bean". Each test builds its clients through client,
 * which records them. closeClients shuts them down and waits until the server reports zero
 * sessions, so session counts do not leak between tests. awaitSessions polls
 * TransportService.getSessionCount for about five seconds. The race test on RequestHolder needs no
 * server at all.
 */
package com.sf.remoting.transport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sf.remoting.server.core.invoke.RMIDispatcher;
import com.sf.remoting.server.core.rmi.domain.Request;
import com.sf.remoting.server.core.transport.ISession;
import com.sf.remoting.server.core.transport.SessionCloseException;
import com.sf.remoting.server.core.transport.TimeoutException;
import com.sf.remoting.server.core.transport.TransportException;
import com.sf.remoting.server.core.transport.TransporterSession;
import com.sf.remoting.server.core.transport.event.ISessionEvent;
import com.sf.remoting.server.core.transport.event.SessionEventMgr;
import com.sf.remoting.transport.client.ClientTransporter;
import com.sf.remoting.transport.client.Connector;
import com.sf.remoting.transport.client.request.RequestHolder;
import com.sf.remoting.transport.server.TransportService;
import com.sf.remoting.transport.server.handler.RMIHandler;

import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.management.ObjectName;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * The jobs of the transport, through a real server and client on 127.0.0.1.
 */
public class TransportTest {

	private static TransportService service;

	private static int port;

	/**
	 * Bounds each test at 30 seconds, so a lost response or a stuck wait fails the test instead of
	 * hanging it.
	 */
	@Rule
	public Timeout timeout = Timeout.seconds(30);

	/**
	 * JUnit creates a new instance for each test, so this list holds only the clients of the
	 * current test.
	 */
	private List<ClientTransporter> clients = new ArrayList<ClientTransporter>();

	/** Bean served as "bean". */
	public static class Bean {

		/**
		 * Answers after the given delay, used to make a call slower than the client timeout or to
		 * overlap two calls.
		 */
		public Integer sleep(Integer millis) throws InterruptedException {
			Thread.sleep(millis);
			return millis;
		}

		/** Pushes a request to the caller, for its bean "received". */
		public String push(String value) {
			// Writes back over the session of the call being served, so the client's own
			// dispatcher runs received.offer(value).
			TransporterSession.getSession().write(new Request("received", "offer", value));
			return value;
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		RMIDispatcher dispatcher = new RMIDispatcher();
		dispatcher.register("store", new ConcurrentHashMap<String, String>());
		dispatcher.register("bean", new Bean());
		RMIHandler handler = new RMIHandler();
		handler.setDispatcher(dispatcher);
		service = new TransportService();
		// Kept in static fields so every test and client() reach the same server.
		service.setPort(port = freePort());
		service.setIoHandler(handler);
		service.start();
	}

	@AfterClass
	public static void stopServer() {
		service.shutdown();
	}

	@After
	public void closeClients() throws Exception {
		for (ClientTransporter client : clients) {
			client.shutdown();
		}
		// Waiting for zero keeps exact counts in later tests such as jmxCountsActiveSessions.
		awaitSessions(0);
	}

	@Test
	public void remoteCallsGetTheirOwnAnswers() throws Exception {
		final ClientTransporter client = client(5, 60);
		client.send(new Request("store", "put", "key", "value"));
		assertEquals("value", client.send(new Request("store", "get", "key")).getResult());

		// A one-element array lets the anonymous thread hand its result to the test thread; join
		// makes the write visible.
		final Object[] slow = new Object[1];
		Thread thread = new Thread(new Runnable() {
			public void run() {
				slow[0] = client.send(new Request("bean", "sleep", 600)).getResult();
			}
		});
		thread.start();
		// The 100 ms call is sent while the 600 ms call is still pending on the same client, so
		// each answer must be matched by request id, not by arrival order.
		assertEquals(100, client.send(new Request("bean", "sleep", 100)).getResult());
		thread.join();
		assertEquals(600, slow[0]);
	}

	@Test
	public void slowOrUnknownCallTimesOut() {
		// Timeout of 1 second: a 4000 ms sleep is too slow, and for an unknown bean the test
		// expects no answer either, so both end as a TransportException caused by
		// TimeoutException.
		ClientTransporter client = client(1, 60);
		for (Request request : Arrays.asList(new Request("bean", "sleep", 4000), new Request("nobody", "get", "key"))) {
			try {
				client.send(request);
				fail("no timeout");
			} catch (TransportException e) {
				assertTrue(e.getCause() instanceof TimeoutException);
			}
		}
	}

	@Test
	public void unreachableServerFails() throws Exception {
		// freePort returns a port that was just closed, so nothing listens there and connecting
		// fails.
		ClientTransporter client = new ClientTransporter("127.0.0.1", freePort(), 5, 60);
		clients.add(client);
		try {
			client.send(new Request("store", "get", "key"));
			fail("sent to a closed port");
		} catch (TransportException e) {
			assertTrue(e.getCause() instanceof SessionCloseException);
		}
	}

	@Test
	public void serverRefusesClassOutsideJavaAndRemoting() throws Exception {
		try {
			// javax.management.ObjectName lies outside java. and com.sf.remoting., the prefixes
			// Serializer.deSerial admits; the client sees the rejection as a closed session.
			client(5, 60).send(new Request("store", "put", "name", new ObjectName("jmx.remoting:type=Manager")));
			fail("read a javax class");
		} catch (TransportException e) {
			assertTrue(e.getCause() instanceof SessionCloseException);
		}
	}

	/** A close that races each wait must still end it. */
	@Test
	public void sessionCloseEndsEveryWait() throws Exception {
		// Runs without the server. One thread calls sessionClosed nonstop while this thread starts
		// 20000 waits, so closes landing just before and during a wait are both exercised. Every
		// wait must throw SessionCloseException, and a hang trips the 30 second rule.
		final RequestHolder holder = new RequestHolder();
		Thread closer = new Thread() {
			public void run() {
				while (!isInterrupted()) {
					holder.sessionClosed();
				}
			}
		};
		closer.start();
		try {
			for (int i = 0; i < 20000; i++) {
				try {
					holder.waitForResponse(new Request("store", "get", "key"));
					fail("answered without a server");
				} catch (SessionCloseException e) {
				}
			}
		} finally {
			// The closer loops until interrupted, so this stops it even when an assertion fails.
			closer.interrupt();
		}
	}

	@Test
	public void ping() throws Exception {
		assertTrue(Connector.ping("127.0.0.1", port));
		// A port with no listener makes ping return false instead of throwing.
		assertFalse(Connector.ping("127.0.0.1", freePort()));
	}

	@Test
	public void closeOnResponseReconnects() throws Exception {
		ClientTransporter client = client(5, 60);
		// With closeOnResponse each session ends after its answer, so the second send must open a
		// new one; awaitSessions(0) checks that the server saw each close.
		client.setCloseOnResponse(true);
		client.send(new Request("store", "put", "closing", "value"));
		awaitSessions(0);
		assertEquals("value", client.send(new Request("store", "get", "closing")).getResult());
		awaitSessions(0);
	}

	@Test
	public void serverPushesRequestToClient() throws Exception {
		BlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
		RMIDispatcher clientDispatcher = new RMIDispatcher();
		// The client serves its own bean, and the queue's offer method is what the pushed request
		// names.
		clientDispatcher.register("received", received);
		ClientTransporter client = client(5, 60);
		client.setDispatcher(clientDispatcher);
		assertEquals("pushed", client.send(new Request("bean", "push", "pushed")).getResult());
		// The push arrives asynchronously, so poll waits up to 5 seconds instead of checking at
		// once.
		assertEquals("pushed", received.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void sessionEventsReachListener() throws Exception {
		final BlockingQueue<Integer> types = new LinkedBlockingQueue<Integer>();
		ISessionEvent listener = new ISessionEvent() {
			public void onSessionEvent(ISession session, int type) {
				types.add(type);
			}
		};
		SessionEventMgr.getInstance().addSessionEvent(listener);
		try {
			client(5, 1).send(new Request("store", "put", "idle", "value"));
			// idle after 1 s: the client closes the session
			awaitSessions(0);
			// Types follow ISessionEvent (1 created, 2 opened, 3 closed, 4 idle); containsAll
			// ignores their order and any repeats.
			assertTrue(types.toString(), types.containsAll(Arrays.asList(1, 2, 3, 4)));
		} finally {
			// Removing from the live list keeps this listener from seeing the sessions of later
			// tests.
			SessionEventMgr.getInstance().getSessionEvents().remove(listener);
		}
	}

	@Test
	public void jmxCountsActiveSessions() throws Exception {
		client(5, 60).send(new Request("store", "put", "a", "1"));
		client(5, 60).send(new Request("store", "put", "b", "2"));
		// Two clients give two sessions; activeSessions can read exactly 2 only because
		// closeClients drained the earlier sessions.
		awaitSessions(2);
		Object active = ManagementFactory.getPlatformMBeanServer().getAttribute(new ObjectName("jmx.remoting:type=Manager"), "activeSessions");
		assertEquals(2, active);
	}

	private ClientTransporter client(int timeout, int idleTime) {
		ClientTransporter client = new ClientTransporter("127.0.0.1", port, timeout, idleTime);
		clients.add(client);
		return client;
	}

	private static void awaitSessions(int count) throws InterruptedException {
		// At most 50 polls of 100 ms, about five seconds, then the assert reports the expected and
		// the actual count.
		for (int i = 0; i < 50 && TransportService.getSessionCount() != count; i++) {
			Thread.sleep(100);
		}
		assertEquals(count, TransportService.getSessionCount());
	}

	private static int freePort() throws Exception {
		// Port 0 asks the OS for an unused port; closing the socket releases it for the caller.
		ServerSocket socket = new ServerSocket(0);
		int free = socket.getLocalPort();
		socket.close();
		return free;
	}
}
