package com.galsarex.moudle;

import java.util.PriorityQueue;

/**
 * Queue of screens (activities or dialogs) waiting to be shown over the app. CheckScreen shows
 * the first one, highest priority first. Events made without a priority take a number from
 * getNumCard, which falls with each call, so they come in the order they were made and after any
 * event with a priority of 0 or more.
 */
public class ScreenAdmin {
	private static final PriorityQueue<ScreenEvent> queue = new PriorityQueue<ScreenEvent>();
	private static int numCard = 0;

	public static synchronized void addEvent(ScreenEvent event) {
		if (event != null) {
			queue.add(event);
		}
	}

	public static synchronized int getNumCard() {
		return --numCard;
	}

	/**
	 * Shows the next waiting screen, if any. Events whose activity is finishing are dropped.
	 */
	public static synchronized void CheckScreen() {
		ScreenEvent event;
		while ((event = queue.poll()) != null) {
			if (event.m_activity != null && event.m_activity.isFinishing()) {
				continue;
			}
			if (event.show()) {
				return;
			}
		}
	}
}
