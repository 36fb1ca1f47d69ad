/*
 * Runs three independent root checks: a "test-keys" build tag, a Superuser.apk under /system/app
 * in either letter case, and an su entry in a recursive /system listing through ExecShell.
 * isDeviceRooted runs all three in order and joins the numbers of the checks that passed.
 */
package com.zenbetro.android.Eraser.util;

import android.os.Build;
import android.util.Log;

import java.io.File;

public class Root {

	// lists the root checks that succeeded, empty if none
	public static String isDeviceRooted() {
		// For example, if only checks 2 and 3 pass, the result is "ROOTMETHOD:2,3". The prefix is
		// written once, by whichever check passes first.
		String ret = "";
		if (checkRootMethod1()) {ret = "ROOTMETHOD:1";}
		if (checkRootMethod2()) {
			if (ret.length() == 0) {
				ret = "ROOTMETHOD:2";
			} else {
				ret += ",2";
			}
		}
		if (checkRootMethod3()) {
			if (ret.length() == 0) {
				ret = "ROOTMETHOD:3";
			} else {
				ret += ",3";
			}
		}
		return ret;
	}

	// check if /system/app/Superuser.apk is present
	public static boolean checkRootMethod2() {
		try {
			File file = new File("/system/app/Superuser.apk");
			if (file.exists()) {
			    Log.d("Varsta","checkRootMethod2 true");
				return true;
			}
		} catch (Exception e) {
		}

		try {
			// The second spelling is checked because file names there are case-sensitive.
			File file = new File("/system/app/superuser.apk");
			if (file.exists()) {
                Log.d("Varsta","checkRootMethod2 true");
				return true;
			}
		} catch (Exception e) {
		}

		return false;
	}

	// check if test-keys is present
	public static boolean checkRootMethod1() {
		String buildTags = Build.TAGS;
		if (buildTags != null && buildTags.contains("test-keys")) {
            Log.d("Varsta","checkRootMethod1 true");
			return true;
		}
		return false;
	}

	// check for the su program
	public static boolean checkRootMethod3() {
		// Spawns a process and blocks until the listing has been read or su has been found.
		if (new ExecShell().executeCommand(ExecShell.SHELL_CMD.check_su_binary)) {
            Log.d("Varsta","checkRootMethod3 true");
			return true;
		} else {
			return false;
		}
	}

}
