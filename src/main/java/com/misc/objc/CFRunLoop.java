package com.misc.objc;

import com.dorvivel.log.MyLog;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The process's one run loop: a daemon thread that runs, one at a time and in posting order,
 * posted Runnables, timer firings and stream events.
 */
public class CFRunLoop {
	private static final String TAG = "CFRunLoop";

	public static final String kCFRunLoopDefaultMode = "kCFRunLoopDefaultMode";

	private static final CFRunLoop current = new CFRunLoop();

	private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread thread = new Thread(r, "CFRunLoop");
		thread.setDaemon(true);
		return thread;
	});

	private CFRunLoop() {
	}

	public static CFRunLoop CFRunLoopGetCurrent() {
		return current;
	}

	/** Runs task on the loop thread after what is already posted. */
	public void post(Runnable task) {
		executor.execute(() -> runSafely(task));
	}

	/** Runs task on the loop thread after delay ms, then every interval ms until cancelled. */
	ScheduledFuture<?> schedule(Runnable task, long delay, long interval) {
		return executor.scheduleAtFixedRate(() -> runSafely(task), delay, interval, TimeUnit.MILLISECONDS);
	}

	// An exception must neither vanish silently nor cancel a repeating timer.
	private static void runSafely(Runnable task) {
		try {
			task.run();
		} catch (RuntimeException e) {
			MyLog.e(TAG, "task failed: " + e);
			e.printStackTrace();
		}
	}
}
