/*
 * One atomic counter from 1000 gives each call, on any thread, the next number.
 */
package com.renvafen.maqarit19;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out distinct ids for notifications and PendingIntent request codes.
 */
final class NotificationIds
{
	private static final AtomicInteger next = new AtomicInteger(1000);

	static int nextId()
	{
		return next.getAndIncrement();
	}
}
