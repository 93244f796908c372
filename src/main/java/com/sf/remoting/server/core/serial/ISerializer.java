/*
 * Converts objects to bytes and back; Serializer is the default implementation.
 */
package com.sf.remoting.server.core.serial;

public interface ISerializer {

	byte[] serial(Object obj) throws Exception;

	Object deSerial(byte[] bytes) throws Exception;
}
