/*
 * Checks the "get deviceinfo" command on a phone built from key=value lines: the app writes a CRLF
 * devinfo file and a mounts file, copies its helper binaries, turns airplane mode on, places a
 * check file by Android version and finishes without starting an erase. Each test builds the phone
 * with phone(...), runs one am command, then reads the app's files through file(...).
 */
package com.zenbetro.android.Eraser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;

import org.junit.Test;

import standin.Phone;

public class DeviceInfoTest extends PhoneTest {
	/**
	 * The app's own folder on the card; listing .nomedia under it in CARD.files makes the folder
	 * exist before the command runs.
	 */
	static final String APP_FOLDER = CARD + "/Android/data/com.zenbetro.android.Eraser";

	@Test
	public void deviceInfoDescribesThePhoneAndCopiesTheHelpers() throws Exception {
		// file.params puts the ERASE_ALL parameters in the app's files folder, as an earlier run
		// would have left them, to show that get deviceinfo ignores them.
		phone("deviceId=356938035643809", "userApps=com.example.notes,com.example.game", "cards=" + CARD,
				"prop.ro.build.version.release=4.4.2", CARD + ".files=Android/data/com.zenbetro.android.Eraser/.nomedia",
				"file.params=" + ERASE_ALL);
		phone.run("start -e get deviceinfo");
		assertTrue(phone.activity.isFinishing());
		// The parameters saved by an earlier run start no erase.
		assertFalse(Phone.erasing());
		assertFalse(new File(phone.app.getFilesDir(), "state").exists());
		String devinfo = file("devinfo");
		assertTrue(devinfo.startsWith("apk_version:1.0\r\n"));
		// phs is the size of /data: the default 2048 blocks of 4096 bytes give 8388608; sd0 is the
		// card's default 1024 blocks, 4194304 bytes.
		assertTrue(devinfo.contains("rev:Android OS, 4.4.2\r\nime:356938035643809\r\ntyp:GSM\r\nphs:8388608\r\nsd0:4194304\r\n"));
		assertTrue(devinfo.contains("pt0:" + CARD + "\r\nremovable0:true\r\n"));
		assertTrue(devinfo.endsWith("APP_END\r\n"));
		assertEquals(CARD, file("mounts"));
		// Phone.APP_FILES is a symbolic link to getFilesDir(), so the helpers are checked at the
		// absolute path the app itself uses.
		assertTrue(new File(Phone.APP_FILES, "exeqt").length() > 0);
		assertTrue(new File(Phone.APP_FILES, "neutroni2").length() > 0);
		assertFalse(Files.getPosixFilePermissions(Paths.get(Phone.APP_FILES, "exeqt")).contains(PosixFilePermission.OTHERS_WRITE));
		assertEquals(1, Settings.System.getInt(phone.app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON));
		// Android 4.4 and later: the check file goes to the app's folder on the card.
		assertTrue(new File(APP_FOLDER, "essadicheck").exists());
		assertFalse(new File(CARD, "essadicheck").exists());
	}

	@Test
	public void deviceWithoutDeviceIdIsNamedByItsWifiAddress() throws Exception {
		phone("cards=" + CARD, "prop.ro.build.version.release=10", CARD + ".files=Android/data/com.zenbetro.android.Eraser/.nomedia");
		phone.run("start -e get deviceinfo");
		String devinfo = file("devinfo");
		// With no device ID the devinfo holds no null IMEI line and names the phone by its Wi-Fi
		// address.
		assertFalse(devinfo.contains("ime:null"));
		assertTrue(devinfo.contains("typ:WiFiMAC"));
		// Android 10 is later than 4.4 too.
		assertTrue(new File(APP_FOLDER, "essadicheck").exists());
	}
}
