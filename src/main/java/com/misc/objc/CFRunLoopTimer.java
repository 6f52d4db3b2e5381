package com.misc.objc;

import java.util.concurrent.ScheduledFuture;

/**
 * A repeating timer that fires its callback on a run loop: first after the first delay, then
 * every interval (both in ms), until it is removed.
 */
public class CFRunLoopTimer {

	public interface CFRunLoopTimerCallBack {
		void timeout(CFRunLoopTimer timer, Object info);
	}

	private final long delay;
	private final long interval;
	private final CFRunLoopTimerCallBack callback;
	private final Object info;
	private ScheduledFuture<?> future;

	private CFRunLoopTimer(long delay, long interval, CFRunLoopTimerCallBack callback, Object info) {
		this.delay = delay;
		this.interval = interval;
		this.callback = callback;
		this.info = info;
	}

	/** flags is unused, as in CoreFoundation. */
	public static CFRunLoopTimer CFRunLoopTimerCreate(long delay, long interval, int flags,
			CFRunLoopTimerCallBack callback, Object info) {
		return new CFRunLoopTimer(delay, interval, callback, info);
	}

	/** Starts the timer firing on loop; adding a running timer again does nothing. */
	public static void CFRunLoopAddTimer(CFRunLoop loop, CFRunLoopTimer timer, String mode) {
		synchronized (timer) {
			if (timer.future == null) {
				timer.future = loop.schedule(() -> timer.callback.timeout(timer, timer.info), timer.delay,
						timer.interval);
			}
		}
	}

	/** Stops the timer; a firing already running on the loop completes. */
	public static void CFRunLoopRemoveTimer(CFRunLoop loop, CFRunLoopTimer timer, String mode) {
		synchronized (timer) {
			if (timer.future != null) {
				timer.future.cancel(false);
				timer.future = null;
			}
		}
	}
}
