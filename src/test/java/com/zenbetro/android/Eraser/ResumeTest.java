/*
 * Covers a restart during an erase: the boot broadcast reads the files an earlier run left
 * (params, mounts, result.txt, report, state) and either resumes the overwrite, keeps waiting for
 * the report, or only turns airplane mode on. It also checks the per-card flags saved for the
 * resume, and that losing window focus brings the erase screen back only while an erase runs.
 */
package com.zenbetro.android.Eraser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.zenbetro.android.Eraser.util.FileHandler;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

import standin.Phone;
import standin.Providers;

public class ResumeTest extends PhoneTest {
	/**
	 * Files left by an earlier run: result.txt says the script ran, and report is empty.
	 */
	static final String[] REBOOTED = { "deviceId=356938035643809", "cards=" + CARD, "file.params=" + ERASE_ALL,
			"file.mounts=" + CARD, "file.result.txt=script done\\n", "file.report=" };

	int airplaneMode() throws Exception {
		return Settings.System.getInt(phone.app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON);
	}

	@Test
	public void bootAfterTheScriptResumesTheOverwriteOnly() throws Exception {
		// state records the overwrite under way on /data and the card; the sms row and the card
		// file show which steps run again.
		phone(String.join("\n", REBOOTED), "file.state=wiping /data:50 " + CARD + ":40", "rows.sms=hello", CARD + ".files=notes.txt");
		phone.run("boot");
		assertEquals(1, airplaneMode());
		assertEquals(Arrays.asList(".erAceME (launched)"), phone.started);
		assertEquals("booted", file("booted"));
		assertTrue(file("report").startsWith("/data:OK\r\nSTORAGE_COUNT:1\r\n" + CARD + ":OK\r\n"));
		assertEquals("erased", file("state"));
		// The sms row survives, so only the overwrite resumed and not the provider erase; the card
		// is emptied.
		assertEquals(1, Providers.ROWS.get("content://sms").size());
		assertEquals(0, new File(CARD).list().length);
	}

	@Test
	public void bootAfterTheEraseKeepsTheReportAndWaitsForIt() throws Exception {
		// State erased with a finished report means the erase only waits for the report to be
		// read.
		phone(String.join("\n", REBOOTED), "file.state=erased", "file.report=/data:OK\\r\\nREPORT_END\\r\\n");
		phone.run("boot");
		assertTrue(Phone.erasing());
		assertEquals("/data:OK\r\nREPORT_END\r\n", file("report"));
		// Started again while it waits: still one erase.
		phone.run("start -e params " + ERASE_ALL);
		assertEquals(1, Phone.erasures());
		phone.run("start -e params reportread");
		assertTrue(phone.started.contains("com.android.settings/.MasterClear"));
	}

	@Test
	public void cardFlagsForTheResumeReadBackAsSaved() throws Exception {
		phone();
		// The third argument reads back through GetDeleted and the fourth through GetFormatted.
		FileHandler.SaveMI(phone.app, CARD, false, true);
		assertFalse(FileHandler.GetDeleted(phone.app, CARD));
		assertTrue(FileHandler.GetFormatted(phone.app, CARD));
		FileHandler.SaveMI(phone.app, CARD, true, false);
		assertTrue(FileHandler.GetDeleted(phone.app, CARD));
		assertFalse(FileHandler.GetFormatted(phone.app, CARD));
	}

	@Test
	public void bootWithoutTheScriptDoneOnlyTurnsAirplaneModeOn() throws Exception {
		phone();
		phone.run("boot");
		assertEquals(1, airplaneMode());
		assertTrue(phone.started.isEmpty());
		// Removes the host mounts and files before the second phone is built.
		phone.undo();

		// A result.txt without "script done" starts nothing and writes no booted file.
		phone("file.result.txt=rm failed\\n");
		phone.run("boot");
		assertTrue(phone.started.isEmpty());
		assertFalse(new File(phone.app.getFilesDir(), "booted").exists());
	}

	@Test
	public void focusLostDuringAnEraseBringsTheScreenBack() throws Exception {
		phone("file.params=" + REPORT_ONLY);
		phone.run("start -e firststart 1");
		phone.activity.onWindowFocusChanged(false);
		// With firststart no erase runs, so losing focus starts no activity.
		assertNull(shadowOf(phone.app).getNextStartedActivity());

		phone.run("start -e params " + REPORT_ONLY);
		phone.activity.onWindowFocusChanged(false);
		Intent front = shadowOf(phone.app).getNextStartedActivity();
		assertEquals(erAceME.class.getName(), front.getComponent().getClassName());
		// While the erase runs, focus loss restarts erAceME with NEW_TASK and BROUGHT_TO_FRONT.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT, front.getFlags());
	}
}
