/*
 * Describes one call: bean name, method name and arguments, plus an id drawn from a static counter
 * when the object is built, which the Response echoes back. The session is transient, so it is not
 * serialized.
 */
package com.sf.remoting.server.core.rmi.domain;

import com.sf.remoting.server.core.transport.ISession;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 调用请求: bean 名, 方法名, 参数
 * 
 */
public class Request implements Serializable {

	private static final long serialVersionUID = 1L;

	private static AtomicInteger ID = new AtomicInteger();

	private int requestId = ID.incrementAndGet();

	private String beanName;

	private String method;

	private Object[] args;

	/**
	 * 客户端: 超时秒数; 服务端收到后: 超时的绝对时间 毫秒
	 */
	private long timeout;

	private transient ISession session;

	public Request(String beanName, String method, Object... args) {
		this.beanName = beanName;
		this.method = method;
		this.args = args;
	}

	public int getRequestId() {
		return requestId;
	}

	public String getBeanName() {
		return beanName;
	}

	public String getMethod() {
		return method;
	}

	public Object[] getArgs() {
		return args;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	public boolean isTimeout() {
		// Zero or less means no deadline; otherwise the value is read as an absolute
		// epoch-millisecond deadline, the server-side meaning of the field.
		return timeout > 0 && System.currentTimeMillis() > timeout;
	}

	public void setSession(ISession session) {
		this.session = session;
	}
}
