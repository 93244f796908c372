/*
 * Serializable result of one call, carrying the requestId of the Request it answers so the caller
 * can match them.
 */
package com.sf.remoting.server.core.rmi.domain;

import java.io.Serializable;

/**
 * 调用结果, 以 requestId 对应请求
 * 
 */
public class Response implements Serializable {

	private static final long serialVersionUID = 1L;

	private int requestId;

	private Object result;

	public Response(int requestId, Object result) {
		this.requestId = requestId;
		this.result = result;
	}

	public int getRequestId() {
		return requestId;
	}

	public Object getResult() {
		return result;
	}
}
