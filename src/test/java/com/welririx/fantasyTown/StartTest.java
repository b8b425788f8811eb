/*
 * Checks what MainActivity's start sets up before any game call: the update helper's first line,
 * the started service, the splash, the handler and the held wake lock. It then initializes the
 * game and prints every line the game was told.
 */
package com.welririx.fantasyTown;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

/** The start: README's start command runs this test and prints what the game was told. */
public class StartTest extends GameTestBase {
	@Test
	public void mainActivityStartsWholeAndTheGameIsInitialized() throws Exception {
		assertEquals("loadDynamic origin", ShadowLog.getLogsForTag("UpdateHelper").get(0).msg);
		assertEquals(FantasyTownService.class.getName(),
				shadowOf(activity).getNextStartedService().getComponent().getClassName());
		assertNotNull(activity.bgView.getParent());
		assertNotNull(MainActivity.GetHandler());
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		unpackData();
		// The version line and gen id 51 are the init lines every start must give.
		assertTrue(nativeLog().contains("nativeGetVersion(1.0, 1, com.brinorio.android)"));
		assertTrue(nativeLog().contains("nativeUpdateGenId(51)"));
		for (String line : nativeLog()) {
			System.out.println("game: " + line);
		}
	}
}
