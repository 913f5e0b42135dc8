/*
 * Wraps the default greenrobot EventBus so every post reaches it on the main thread.
 */
package com.calreren.driverphase2.events;

import android.os.Handler;
import android.os.Looper;

public class EventBus {
	
	private static final org.greenrobot.eventbus.EventBus bus = org.greenrobot.eventbus.EventBus.getDefault();
	private static final Handler handler = new Handler(Looper.getMainLooper());
	
	public static void register(Object subscriber) {
		bus.register(subscriber);
	}
	
	public static void unregister(Object subscriber) {
		bus.unregister(subscriber);
	}
	
	public static void post(final Event event) {
		// Main-thread posts are delivered at once; others are queued on the main looper.
		if (handler.getLooper().getThread() == Thread.currentThread()) {
			bus.post(event);
		} else {
			handler.post(new Runnable() {
				@Override
				public void run() {
					bus.post(event);
				}
			});
		}
	}

}
