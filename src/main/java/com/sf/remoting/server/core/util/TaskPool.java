/*
 * One shared cached thread pool for background tasks. Its threads are daemons named task_pool, so
 * running tasks do not keep the JVM from exiting.
 */
package com.sf.remoting.server.core.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 共享任务线程池, 守护线程
 * 
 */
public class TaskPool {

	private static TaskPool instance = new TaskPool();

	private ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, "task_pool");
			thread.setDaemon(true);
			return thread;
		}
	});

	public static TaskPool getInstance() {
		return instance;
	}

	public void execute(Runnable task) {
		executor.execute(task);
	}
}
