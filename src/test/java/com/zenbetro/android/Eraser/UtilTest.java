/*
 * Checks MountChecker against the cards the phone lists as mounted, and the root checks against
 * build tags and su files.
 */
package com.zenbetro.android.Eraser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenbetro.android.Eraser.util.MountChecker;
import com.zenbetro.android.Eraser.util.Root;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

public class UtilTest extends PhoneTest {
	@Test
	public void mountCheckerMatchesTheListedCardsWithTheMountedOnes() throws Exception {
		phone("cards=" + CARD);
		assertTrue(MountChecker.mounted(new ArrayList<>(Arrays.asList(CARD))));
		assertFalse(MountChecker.mounted(new ArrayList<>(Arrays.asList("/storage/other"))));
		// An empty list counts as not mounted.
		assertFalse(MountChecker.mounted(new ArrayList<>()));
	}

	@Test
	public void rootChecksListTheMethodsThatHold() throws Exception {
		phone();
		assertEquals("", Root.isDeviceRooted());
		phone.undo();
		// test-keys tags plus Superuser.apk and xbin/su make three methods hold.
		phone("tags=test-keys", "system.files=app/Superuser.apk,xbin/su");
		assertEquals("ROOTMETHOD:1,2,3", Root.isDeviceRooted());
	}
}
