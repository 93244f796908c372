/*
 * Demo that starts a server with a concurrent map registered as bean "store" and pings it. A
 * client then puts two entries and reads them back by remote calls, and finally both ends are shut
 * down.
 */
package com.sf.remoting.transport;

import com.sf.remoting.server.core.invoke.RMIDispatcher;
import com.sf.remoting.server.core.rmi.domain.Request;
import com.sf.remoting.transport.client.ClientTransporter;
import com.sf.remoting.transport.client.Connector;
import com.sf.remoting.transport.server.TransportService;
import com.sf.remoting.transport.server.handler.RMIHandler;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Example: a server that serves a map as bean "store", and a client that writes to it and reads back.
 * Argument: the port, default 9123.
 */
public class Example {

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9123;

		RMIDispatcher dispatcher = new RMIDispatcher();
		dispatcher.register("store", new ConcurrentHashMap<String, String>());
		RMIHandler handler = new RMIHandler();
		handler.setDispatcher(dispatcher);
		TransportService service = new TransportService();
		service.setPort(port);
		service.setIoHandler(handler);
		service.start();

		System.out.println("ping: " + Connector.ping("127.0.0.1", port));

		// The two trailing numbers are the call timeout and the idle time, both in seconds, as the
		// tests use them.
		ClientTransporter client = new ClientTransporter("127.0.0.1", port, 5, 60);
		// put and get are found on the map by name and argument count through RMIDispatcher, so
		// the map itself needs no remote interface.
		client.send(new Request("store", "put", "language", "Java"));
		client.send(new Request("store", "put", "transport", "MINA"));
		System.out.println("language = " + client.send(new Request("store", "get", "language")).getResult());
		System.out.println("transport = " + client.send(new Request("store", "get", "transport")).getResult());

		client.shutdown();
		service.shutdown();
	}
}
