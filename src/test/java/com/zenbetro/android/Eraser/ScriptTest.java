package com.zenbetro.android.Eraser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;

import org.junit.Test;

import standin.Phone;

public class ScriptTest extends PhoneTest {
	String script() throws Exception {
		return new String(Files.readAllBytes(new File(Phone.APP_FILES, "s.sh").toPath()));
	}

	@Test
	public void scriptUninstallsUserAppsAndClearsCardsAndAppData() throws Exception {
		phone("userApps=com.example.notes", "systemApps=com.android.settings", "file.mounts=" + CARD);
		phone.run("start -e script 1");
		assertTrue(phone.activity.isFinishing());
		String script = script();
		assertTrue(script.startsWith("#! /system/bin/sh\npm uninstall com.example.notes\nrm -r '" + CARD + "'/*\nrm -r /sdcard/*\n"));
		assertTrue(script.contains("rm -r /data/data/com.example.notes/*\n"));
		assertTrue(script.contains("rm -r /data/data/com.android.settings/*\n"));
		assertFalse(script.contains("pm uninstall com.android.settings"));
		assertTrue(script.endsWith("echo script done\nchmod 777 /data/data/com.zenbetro.android.Eraser/files/result.txt\n"));
		assertEquals("", file("progress"));
		// Others can neither change the script nor put another in its place.
		assertFalse(Files.getPosixFilePermissions(Paths.get(Phone.APP_FILES)).contains(PosixFilePermission.OTHERS_WRITE));
		assertFalse(Files.getPosixFilePermissions(Paths.get(Phone.APP_FILES, "s.sh")).contains(PosixFilePermission.OTHERS_WRITE));

		// With the reboot disabled the apps that the phone needs to keep running stay.
		phone.run("start -e script 1 -e reboot disable");
		assertTrue(script().contains("rm -r /data/data/com.example.notes/*\n"));
		assertFalse(script().contains("com.android.settings"));
	}
}
