/*
 * Remembers recently seen request keys to tell first sightings from repeats, keeping at most
 * 500,000. A bounded queue keeps insertion order for eviction, and a concurrent map answers
 * membership. When the queue is full, the oldest entries are dropped until about half capacity
 * remains.
 */
package com.sf.remoting.transport.server.handler;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 请求方法日志, 记录集合请求信息
 * 
 */
public class RequestLog {

	private static RequestLog instance;
	
	private static int LOG_SIZE = 500000;

	private BlockingQueue<String> logQueue = new ArrayBlockingQueue<String>(LOG_SIZE);

	private Map<String, Object> logMap = new ConcurrentHashMap<String, Object>();

	private static Object OBJ = new Object();

	private boolean cleaning = false;

	/**
	 * Creates the single shared instance on first use.
	 */
	public static RequestLog getInstance() {
		if (instance == null) {
			synchronized (RequestLog.class) {
				if (instance == null) {
					instance = new RequestLog();
				}
			}
		}
		return instance;
	}

	/**
	 * 记录Request 记录方式: 采用双集合模式,队列和Map 并行操作
	 * 
	 * @param key
	 * @return 未记录过该key时返回true
	 */
	public boolean addRequest(String key) {

		// offer returns false without blocking when the queue is full.
		if (!logQueue.offer(key)) {
			// 清除旧的log, 保留一半
			clearOldLog();
			// 清除后再次加入末尾
			if (!logQueue.offer(key)) {
				// 添加失败,不视为重复
				return true;
			}
		}

		// True when the map held no entry for the key. A repeated key is queued again, so it takes
		// one queue slot per call.
		return logMap.put(key, OBJ) == null;
	}

	/**
	 * Only one thread trims at a time, and a thread that sees cleaning already set returns at once
	 * without waiting. For example, with 500,000 keys queued, l is 250,000, so the 250,000 oldest
	 * keys are polled and removed from the map.
	 */
	private void clearOldLog() {
		if (!cleaning) {
			synchronized (this) {
				if (!cleaning) {
					try {
						this.cleaning = true;
						int l = this.logQueue.size() - LOG_SIZE / 2;
						for (int i = 0; i < l; i++) {
							String key = logQueue.poll();
							if (key != null) {
								logMap.remove(key);
							}
						}
					} finally {
						cleaning = false;
					}
				}
			}
		}
	}
}
