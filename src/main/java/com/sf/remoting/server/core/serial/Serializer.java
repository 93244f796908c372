/*
 * Default ISerializer built on JDK object streams, shared through one static instance. Writing has
 * no restriction. Reading resolves a class only when its name, after array prefixes are removed,
 * starts with java. or com.sf.remoting.; any other class fails with InvalidClassException.
 */
package com.sf.remoting.server.core.serial;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

/**
 * 默认序列化: JDK 对象序列化, 只读入 java.* 和 com.sf.remoting.* 的类(及其数组), 其他类用自己的 ISerializer
 * 
 */
public class Serializer implements ISerializer {

	private static ISerializer instance = new Serializer();

	public static ISerializer getSerializer() {
		return instance;
	}

	public byte[] serial(Object obj) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(obj);
		out.close();
		return bytes.toByteArray();
	}

	public Object deSerial(byte[] bytes) throws Exception {
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				// Strips leading brackets and one L, so "[Ljava.lang.String;" becomes
				// "java.lang.String;" and "[[I" becomes "I".
				String name = desc.getName().replaceFirst("^\\[+L?", "");
				// A length of one lets primitive array element codes such as "I" through.
				if (name.length() > 1 && !name.startsWith("java.") && !name.startsWith("com.sf.remoting.")) {
					throw new InvalidClassException(desc.getName(), "class not allowed");
				}
				return super.resolveClass(desc);
			}
		};
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}
}
