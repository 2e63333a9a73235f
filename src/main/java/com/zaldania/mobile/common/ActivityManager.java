/*
 * Tracks open activities in two bounded FIFO queues, an active stack and a temp stack, which share
 * state only through static fields. Every method is static synchronized, so all calls run one at a
 * time on the class lock. Adding to either queue first finishes everything in the other, so
 * normally only one of them holds activities. When a queue grows past 20 entries, its oldest entry
 * is taken and finished.
 */
package com.zaldania.mobile.common;

import android.app.Activity;

import com.zaldania.mobile.util.ExceptionUtil;
import com.zaldania.mobile.util.Logger;

import java.util.concurrent.LinkedBlockingQueue;

public class ActivityManager {
	final static String CNAME = ActivityManager.class.getSimpleName();
	/**
	 * Capacity is one above size, so the 21st add() succeeds instead of throwing, and only then is
	 * the oldest entry trimmed.
	 */
	final static int max = 21;
	final static int size = 20;
	static LinkedBlockingQueue<Activity> queue = new LinkedBlockingQueue<Activity>(
			max);
	static LinkedBlockingQueue<Activity> temp = new LinkedBlockingQueue<Activity>(
			max);

	public synchronized static void add(Activity a) {
		if (a != null) {
			if (temp.size() > 0) {
				// check temp queue when add activity first
				clearTemp();
			}
			queue.add(a);

			if (queue.size() > size) {
				// if queue ( active stack ) overflow
				try {
					// The head is the oldest entry, so the queue keeps the 20 most recently added
					// activities.
					queue.take().finish();
				} catch (Exception e) {
					if (Constants.DEBUG) {
						Logger.e(CNAME, ExceptionUtil.exception(e));
					}
				}
			}
		}
	}

	public synchronized static Activity peek() {
		return queue.size() > 0 ? queue.peek() : null;
	}

	public synchronized static void remove() {
		if (queue.size() > 0) {
			Activity a = queue.poll();
			a.finish();
		}
	}

	public synchronized static boolean isRoot(Activity a) {
		boolean res = false;
		if (a != null) {
			try {
				if (a == queue.peek()) {
					res = true;
				}
			} catch (Exception e) {
				if (Constants.DEBUG) {
					Logger.e(CNAME, ExceptionUtil.exception(e));
				}
			}
		}
		return res;
	}

	public synchronized static void setRoot() throws InterruptedException {
		// Finishes from the head and keeps only the newest entry: a queue of A, B, C finishes A
		// and B and leaves C.
		while (queue.size() > 1) {
			queue.take().finish();
		}
	}

	public synchronized static void clear() {
		try {
			while (queue.size() > 0) {
				queue.take().finish();
			}
		} catch (Exception e) {
			if (Constants.DEBUG) {
				Logger.e(CNAME, ExceptionUtil.exception(e));
			}
		}
	}

	public synchronized static void addTemp(Activity a) {
		if (a != null) {

			// clear active stack
			if (queue.size() > 0) {
				clear();
			}

			temp.add(a);

			if (temp.size() > size) {
				// if queue ( temp stack ) overflow
				try {
					temp.take().finish();
				} catch (Exception e) {
					if (Constants.DEBUG) {
						Logger.e(CNAME, ExceptionUtil.exception(e));
					}
				}
			}
		}
	}

	public synchronized static void clearTemp() {
		if (temp.size() != 0) {
			try {
				while (temp.size() > 0) {
					temp.take().finish();
				}
			} catch (Exception e) {
				if (Constants.DEBUG) {
					Logger.e(CNAME, ExceptionUtil.exception(e));
				}
			}
		}
	}
}
