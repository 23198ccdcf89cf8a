/*
 * Supplies non-daemon threads with a fixed name that lower themselves to Android background
 * priority before running the task.
 */
package com.midaria.baseplatform.lib.async;

import java.util.concurrent.ThreadFactory;

public class AsyncTaskThreadFactory implements ThreadFactory {
	@Override
	public Thread newThread(final Runnable r) {
		// 创建一个处理优先级的线程
		Runnable realRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
				} catch (Throwable t) {
					t.printStackTrace();
				}

				// A failed priority change is only printed, so the task still runs.
				r.run();
			}
		};

		Thread thread = new Thread(realRunnable, "GeoBOS AsyncTaskExecutor");
		if (thread.isDaemon())
			thread.setDaemon(false);
		return thread;
	}
}
