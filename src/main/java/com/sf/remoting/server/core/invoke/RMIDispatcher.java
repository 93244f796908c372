/*
 * Runs a Request against a registered bean. The bean is looked up by name, then the first public
 * method whose name and parameter count match is called reflectively. The result is wrapped in a
 * Response carrying the request's id, so the caller can pair answer and call. Beans must be
 * registered before their requests arrive.
 */
package com.sf.remoting.server.core.invoke;

import com.sf.remoting.server.core.rmi.domain.Request;
import com.sf.remoting.server.core.rmi.domain.Response;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 按 bean 名和方法名(参数个数)执行请求
 * 
 */
public class RMIDispatcher implements IRMIDispatcher {

	private Map<String, Object> beans = new ConcurrentHashMap<String, Object>();

	public void register(String beanName, Object bean) {
		beans.put(beanName, bean);
	}

	public Response invoke(Request request) throws Exception {
		String invokeName = request.getBeanName() + "." + request.getMethod();
		Object bean = beans.get(request.getBeanName());
		if (bean == null) {
			throw new IllegalArgumentException("unknown bean: " + invokeName);
		}
		// A null argument array counts as zero arguments, so only no-argument methods can match
		// it.
		Object[] args = request.getArgs() == null ? new Object[0] : request.getArgs();
		for (Method method : bean.getClass().getMethods()) {
			// Matching uses only name and count, so among overloads of equal arity the order
			// returned by getMethods decides which one runs.
			if (method.getName().equals(request.getMethod()) && method.getParameterTypes().length == args.length) {
				return new Response(request.getRequestId(), method.invoke(bean, args));
			}
		}
		throw new NoSuchMethodException("unknown method: " + invokeName);
	}
}
