/*
 * Pairs blocking callers with responses by requestId. waitForResponse stores a RequestWrap in
 * waitingObjs, queues its id and waits on the wrap's monitor. The send thread takes ids through
 * getRequest. receiveResponse, clearTimeoutWaiter or sessionClosed then remove the wrap, set its
 * final status and notify. The caller moves the status from INITIAL to WAIT before waiting, and
 * getRequest hands out only WAIT requests. Timeout sweeps run inside pollRequestId.
 */
package com.sf.remoting.transport.client.request;

import com.sf.remoting.server.core.rmi.domain.Request;
import com.sf.remoting.server.core.rmi.domain.Response;
import com.sf.remoting.server.core.transport.SessionCloseException;
import com.sf.remoting.server.core.transport.TimeoutException;
import com.sf.remoting.server.core.transport.TransportException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestHolder {
	private static Logger logger = LoggerFactory.getLogger(RequestHolder.class);
	private long timeout = 60 * 1000L;
	private Map<Integer, RequestWrap> waitingObjs;
	private BlockingQueue<Integer> requestQueue;
	private boolean shutdown = false;
	
	private long nextClearTime;
	
	public RequestHolder() {
		waitingObjs = new ConcurrentHashMap<Integer, RequestWrap>();
		// The capacity is 1024, and put blocks callers while the queue is full.
		requestQueue = new ArrayBlockingQueue<Integer>(1024);
	}
	
	public void setTimeout(long timeout){
		this.timeout = timeout;
	}

	private void clearTimeoutWaiter() {
		Set<Map.Entry<Integer, RequestWrap>> entries = waitingObjs.entrySet();
		for(Map.Entry<Integer, RequestWrap> m : entries){
			RequestWrap requestWrap = m.getValue();
			if(requestWrap.isTimeout(timeout)){
				// Iterating a ConcurrentHashMap tolerates removal during the loop. The wrap is
				// removed before notify, so a late response finds nothing.
				waitingObjs.remove(m.getKey());
				synchronized (requestWrap) {
					requestWrap.setStatus(RequestWrap.STATUS_TIMEOUT);
					requestWrap.notify();
				}
			}
		}
	}
	
	public Response waitForResponse(Request request) throws Exception {
		RequestWrap requestWrap = new RequestWrap(request);
		// A duplicate requestId replaces the earlier entry in waitingObjs.
		waitingObjs.put(request.getRequestId(), requestWrap);
		requestQueue.put(request.getRequestId());
		Response response = null;
		synchronized (requestWrap) {
			// The check runs under the monitor. A response or close that already arrived leaves
			// the status past INITIAL, so the wait is skipped.
			if(requestWrap.getStatus() == RequestWrap.STATUS_INITIAL){
				requestWrap.setStatus(RequestWrap.STATUS_WAIT);
				requestWrap.wait();
			}
		}
		// For example, sessionClosed yields STATUS_SESSION_CLOSE, which throws
		// SessionCloseException. ClientTransporter retries that exception once. Unknown statuses
		// become TransportException.
		if(requestWrap.getStatus() == RequestWrap.STATUS_RESPONSE){
			response = (Response)requestWrap.getObj();
		}else{
			String invokeName = request.getBeanName()+"."+request.getMethod();
			switch (requestWrap.getStatus()) {
			case RequestWrap.STATUS_TIMEOUT:
				throw new TimeoutException("invoke " + invokeName + " timeout.");
			case RequestWrap.STATUS_SESSION_CLOSE:
				throw new SessionCloseException("invoke " + invokeName + " session close.");
			default:
				throw new TransportException("invoke " + invokeName + " error.");
			}
		}
		return response;
	}
	
	public void receiveResponse(Response response) {
		RequestWrap requestWrap = waitingObjs.remove(response.getRequestId());
		if(requestWrap != null){
			// obj now holds the Response, so isTimeout returns false for this wrap from here on.
			requestWrap.setObj(response);
			synchronized (requestWrap) {
				requestWrap.setStatus(RequestWrap.STATUS_RESPONSE);
				requestWrap.notify();
			}
		}else{
			logger.warn("remove response, id: " + response.getRequestId());
		}
	}
	
	public Request getRequest(){
		// This returns null only after shutdown.
		while(!shutdown){
			try {
				Integer requestId = pollRequestId();
				while(!shutdown && requestId == null){
					requestId = pollRequestId();
				}
				if(shutdown || requestId == null){
					continue;
				}
				RequestWrap requestWrap = waitingObjs.get(requestId);
				// It spins in 10 ms steps until the caller is waiting. An id whose wrap was
				// already removed, answered or timed out is skipped.
				while(requestWrap != null && requestWrap.getStatus() == RequestWrap.STATUS_INITIAL && !shutdown){
					Thread.sleep(10L);
				}
				if(requestWrap != null && requestWrap.getStatus() == RequestWrap.STATUS_WAIT){
					return (Request)requestWrap.getObj();
				}
			} catch (Exception e) {
				logger.warn("get request error", e);
			}
		}
		return null;
	}
	
	private Integer pollRequestId() throws InterruptedException{
		// nextClearTime starts at 0, so the first poll sweeps. The 2-second poll timeout keeps
		// sweeps running even while the queue is empty.
		if(System.currentTimeMillis() > nextClearTime){
			clearTimeoutWaiter();
			this.nextClearTime = System.currentTimeMillis() + 2000L;
		}
		return requestQueue.poll(2, TimeUnit.SECONDS);
	}
	
	public boolean isEmpty(){
		return waitingObjs.size() == 0;
	}
	
	public void resetRequestTime(int requestId){
		RequestWrap requestWrap = waitingObjs.get(requestId);
		if(requestWrap != null){
			// This is called after the write, so the timeout counts from the send rather than from
			// the enqueue.
			requestWrap.resetTime();
		}
	}
	
	public void sessionClosed() {
		// Queued ids are dropped. The wraps are copied before removal, so each one is notified
		// exactly once here.
		requestQueue.clear();
		Collection<RequestWrap> requestWraps = new ArrayList<RequestWrap>(waitingObjs.values());
		waitingObjs.values().removeAll(requestWraps);
		for(RequestWrap requestWrap : requestWraps){
			try {
				synchronized (requestWrap) {
					requestWrap.setStatus(RequestWrap.STATUS_SESSION_CLOSE);
					requestWrap.notify();
				}
			} catch (Exception e) {
				logger.error("notify request error.",e);
			}
		}
	}

	public void shutdown(){
		shutdown = true;
	}
}
