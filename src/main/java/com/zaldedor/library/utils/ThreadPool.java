/*
 * Hands each Runnable passed to execute to one shared static scheduled executor with five core
 * threads.
 */
package com.zaldedor.library.utils;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public class ThreadPool {

	private static ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(
			5);

	public static void execute(Runnable runnable) {
		executor.execute(runnable);
	}
}
