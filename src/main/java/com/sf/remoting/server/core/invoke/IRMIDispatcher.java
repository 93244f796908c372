/*
 * Contract for turning a Request into a Response; RMIDispatcher implements it by reflection.
 */
package com.sf.remoting.server.core.invoke;

import com.sf.remoting.server.core.rmi.domain.Request;
import com.sf.remoting.server.core.rmi.domain.Response;

public interface IRMIDispatcher {

	Response invoke(Request request) throws Exception;
}
