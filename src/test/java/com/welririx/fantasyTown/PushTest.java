/*
 * Checks FantasyTownService, which MainActivity starts, and GameUtil's date-range check for push
 * entries. The service ticks through message 100 on its handler. The test moves the system clock
 * across noon between two ticks and expects the lunch push to appear. It then checks that
 * destroying the service clears its notifications and stops the ticks.
 */
package com.welririx.fantasyTown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;

import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

public class PushTest extends GameTestBase {
	@Test
	public void theServiceMainActivityStartsPostsAnEntryAtItsTime() throws Exception {
		// Noon today in the device's time zone, in epoch milliseconds.
		long noon = LocalDate.now().atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
		SystemClock.setCurrentTimeMillis(noon - 1000);
		// Built from the very intent that MainActivity started.
		ServiceController<FantasyTownService> service = Robolectric.buildService(FantasyTownService.class,
				shadowOf(activity).getNextStartedService()).create();
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// a tick at 11:59:59, then the next at 12:00:01: the skipped second still gets its push
		waitForTick(service.get());
		idle();
		// At 11:59:59 nothing is due yet.
		assertEquals(0, shadowOf(nm).size());
		SystemClock.setCurrentTimeMillis(noon + 1000);
		// Up to 150 rounds of 20 ms, about 3 s, for the tick at or after 12:00:01 to post the
		// push.
		for (int i = 0; i < 150 && shadowOf(nm).size() == 0; i++) {
			Thread.sleep(20);
			idle();
		}
		// The push is posted under id 1.
		Notification posted = shadowOf(nm).getNotification(1);
		assertEquals("午餐时间到，快来小镇领取体力吧！", shadowOf(posted).getContentText());
		assertEquals("梦幻小镇", shadowOf(posted).getContentTitle());
		assertTrue((posted.flags & Notification.FLAG_AUTO_CANCEL) != 0);
		assertEquals(MainActivity.class.getName(),
				shadowOf(posted.contentIntent).getSavedIntent().getComponent().getClassName());

		assertTrue(service.get().onBind(null) instanceof FantasyTownService.LocalBinder);
		service.destroy();
		// Destroying the service cancels what it posted.
		assertEquals(0, shadowOf(nm).size());
		// once destroyed, the service ticks no more (after a tick that was already on its way)
		Thread.sleep(1100);
		idle();
		Thread.sleep(1100);
		// Two waits of 1.1 s, with an idle between them, let a tick that was already queued run
		// once; after that, no tick may be queued.
		assertFalse(service.get().handler.hasMessages(100));
	}

	/** Waits, for up to 3 s, until the service's next tick (MSG_TYPE_COUNT_DOWN) is queued. */
	private static void waitForTick(FantasyTownService service) throws InterruptedException {
		// Returns quietly once 3 s pass without a tick; the caller's assertions then fail instead.
		for (int i = 0; i < 150 && !service.handler.hasMessages(100); i++) {
			Thread.sleep(20);
		}
	}

	@Test
	public void anEntryHoldsOnlyFromItsBeginToItsEndDay() {
		String today = GameUtil.getStringDateShort();
		// Both ends count, so an entry that begins and ends today holds today.
		assertTrue(GameUtil.isBetweenDate(today, today));
		assertTrue(GameUtil.isBetweenDate("2020-01-01", "2099-12-31"));
		assertFalse(GameUtil.isBetweenDate("2020-01-01", "2020-12-31"));
		assertFalse(GameUtil.isBetweenDate("2099-01-01", "2099-12-31"));
		// A range that ends before it begins, or a date that can't be parsed, never holds.
		assertFalse(GameUtil.isBetweenDate("2099-12-31", "2020-01-01"));
		assertFalse(GameUtil.isBetweenDate("not a date", "2099-12-31"));
	}
}
