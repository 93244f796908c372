/*
 * A per-call record shared between the waiting caller and the RequestHolder threads. It holds the
 * Request, which a Response replaces on arrival, plus the status and the start time used for
 * timeouts.
 */
package com.sf.remoting.transport.client.request;

import com.sf.remoting.server.core.rmi.domain.Request;

class RequestWrap{
	static final byte STATUS_INITIAL = 1;//初始化
	static final byte STATUS_WAIT = 2;//等待结果
	static final byte STATUS_RESPONSE = 3;//数据到达
	static final byte STATUS_TIMEOUT = 4;//请求超时
	static final byte STATUS_SESSION_CLOSE = 5;//会话关闭
	
	private Object obj;
	/**
	 * Milliseconds, set at creation and reset after the request is written.
	 */
	private long time;
	private byte status;
	
	public RequestWrap(Object obj){
		this.obj = obj;
		this.time = System.currentTimeMillis();
		this.status = STATUS_INITIAL;
	}
	
	public byte getStatus() {
		return status;
	}
	
	public void setStatus(byte status) {
		this.status = status;
	}
	
	public void setObj(Object obj){
		this.obj = obj;
	}
	
	public Object getObj(){
		return obj;
	}
	
	public long getTime(){
		return time;
	}
	
	public void resetTime(){
		this.time = System.currentTimeMillis();
	}
	
	public boolean isTimeout(long defaultTimeout){
		if(obj instanceof Request){
			long timeout = ((Request)obj).getTimeout();
			// The request timeout is in seconds; for example, 5 becomes 5000 ms. A timeout of 0 or
			// less uses defaultTimeout, which is already in ms (60000 unless set).
			timeout = timeout <= 0 ? defaultTimeout : timeout * 1000;
			return System.currentTimeMillis() > (time + timeout);
		}
		// A wrap that already holds a Response never times out.
		return false;
	}
}
