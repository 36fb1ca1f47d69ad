/*
 * Checks the shell script that the script command writes to s.sh: user apps are uninstalled, each
 * card named in the mounts file and /sdcard are cleared, and app data folders are emptied. The
 * script ends by echoing "script done" and making result.txt readable. The reboot extra changes
 * which data folders get cleared.
 */
package com.zenbetro.android.Eraser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;

import org.junit.Test;

import standin.Phone;

public class ScriptTest extends PhoneTest {
	@Test
	public void scriptUninstallsUserAppsAndClearsCardsAndAppData() throws Exception {
		phone("userApps=com.example.notes", "systemApps=com.android.settings", "file.mounts=" + CARD);
		phone.run("start -e script 1");
		assertTrue(phone.activity.isFinishing());
		String script = file("s.sh");
		// The card path from the mounts file is quoted, while the glob stays outside the quotes so
		// the shell expands it.
		assertTrue(script.startsWith("#! /system/bin/sh\npm uninstall com.example.notes\nrm -r '" + CARD + "'/*\nrm -r /sdcard/*\n"));
		assertTrue(script.contains("rm -r /data/data/com.example.notes/*\n"));
		assertTrue(script.contains("rm -r /data/data/com.android.settings/*\n"));
		// System apps have their data cleared but are never uninstalled.
		assertFalse(script.contains("pm uninstall com.android.settings"));
		assertTrue(script.endsWith("echo script done\nchmod 777 /data/data/com.zenbetro.android.Eraser/files/result.txt\n"));
		// The script command writes an empty progress file.
		assertEquals("", file("progress"));
		// Others can neither change the script nor put another in its place.
		assertFalse(Files.getPosixFilePermissions(Paths.get(Phone.APP_FILES)).contains(PosixFilePermission.OTHERS_WRITE));
		assertFalse(Files.getPosixFilePermissions(Paths.get(Phone.APP_FILES, "s.sh")).contains(PosixFilePermission.OTHERS_WRITE));

		// With the reboot disabled the apps that the phone needs to keep running stay.
		phone.run("start -e script 1 -e reboot disable");
		assertTrue(file("s.sh").contains("rm -r /data/data/com.example.notes/*\n"));
		assertFalse(file("s.sh").contains("com.android.settings"));
	}
}
