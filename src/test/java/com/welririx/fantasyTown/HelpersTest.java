/*
 * Checks the UniIdUtil, GameUtil and SDCardUtil helpers inside a started game: the device id, the
 * day count between two dates and writing files on the SD card.
 */
package com.welririx.fantasyTown;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.example.hellojni.UniIdUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;

import org.junit.Test;

public class HelpersTest extends GameTestBase {
	@Test
	public void theDeviceIdIsOneUuidForOneDevice() {
		String id = UniIdUtil.getAndroidDeviceId(activity);
		// The round trip through UUID checks that the id is a UUID in canonical form; a second
		// call must give the same id.
		assertEquals(id, UUID.fromString(id).toString());
		assertEquals(id, UniIdUtil.getAndroidDeviceId(activity));
	}

	@Test
	public void daysBetweenTwoDatesEitherWayRound() {
		// 2024 is a leap year, so 27 February to 1 March is 3 days (the 28th, the 29th and the
		// 1st). The order of the two dates doesn't change the count, and an unparseable date gives
		// an empty string.
		assertEquals("3", GameUtil.getTwoDay("2024-03-01", "2024-02-27"));
		assertEquals("3", GameUtil.getTwoDay("2024-02-27", "2024-03-01"));
		assertEquals("", GameUtil.getTwoDay("2024-02-27", "tomorrow"));
	}

	@Test
	public void filesAreWrittenOnTheSdCard() throws Exception {
		File folder = SDCardUtil.createFolder(Environment.getExternalStorageDirectory() + "/saves/slot1");
		assertTrue(folder.isDirectory());
		assertTrue(SDCardUtil.writeSDCardFile(folder + "/game.sav", new byte[] { 1, 2, 3 }));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(new File(folder, "game.sav").toPath()));
		// slot2 was never created, so writing into it fails rather than creating the folder.
		assertFalse(SDCardUtil.writeSDCardFile(folder + "/slot2/game.sav", new byte[] { 1, 2, 3 }));
	}
}
