package com.galsarex.moudle;

import com.galsarex.record.Error_log;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs background jobs and keeps each one under an id until it ends, so it can be stopped.
 * The level lowers the thread's priority: 1 runs at normal priority, each step above one less.
 */
public class ThreadCenter {
	private static final ExecutorService pool = Executors.newCachedThreadPool();
	private static final HashMap<Integer, Future<?>> running = new HashMap<Integer, Future<?>>();
	private static int next_id = 0;

	public static int addThread(Runnable job) {
		return addThread(1, job);
	}

	public static synchronized int addThread(int level, final Runnable job) {
		final int id = next_id++;
		final int priority = Math.max(Thread.MIN_PRIORITY, Math.min(Thread.MAX_PRIORITY, Thread.NORM_PRIORITY + 1 - level));
		running.put(id, pool.submit(new Runnable() {
			@Override
			public void run() {
				Thread t = Thread.currentThread();
				t.setPriority(priority);
				try {
					job.run();
				} catch (Throwable e) {
					Error_log.ipart_ErrProcess(e, "job " + id);
				} finally {
					t.setPriority(Thread.NORM_PRIORITY);
					synchronized (ThreadCenter.class) {
						running.remove(id);
					}
				}
			}
		}));
		return id;
	}

	/** Interrupts the job; false when it has already ended or never was. */
	public static synchronized boolean stopThread(int id) {
		Future<?> f = running.remove(id);
		return f != null && f.cancel(true);
	}

	public static synchronized void stopAllThread() {
		for (Future<?> f : running.values())
			f.cancel(true);
		running.clear();
	}
}
