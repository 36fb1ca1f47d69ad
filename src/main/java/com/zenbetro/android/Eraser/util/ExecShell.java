/*
 * Runs a fixed command from the SHELL_CMD enum and reports whether any output line, once trimmed,
 * equals "su". The only command lists /system recursively, so true means an entry named su appears
 * in that listing.
 */
package com.zenbetro.android.Eraser.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class ExecShell {

	public enum SHELL_CMD {
		check_su_binary(new String[] { "ls", "-R", "/system/" });

		String[] command;

		SHELL_CMD(String[] command) {
			this.command = command;
		}
	}

	public boolean executeCommand(SHELL_CMD shellCmd) {
		String line = null;
		boolean retval = false;

		Process localProcess;
		try {
			localProcess = Runtime.getRuntime().exec(shellCmd.command);
		} catch (Exception e) {
			return false;
		}

		BufferedReader in = new BufferedReader(new InputStreamReader(
				localProcess.getInputStream()));

		try {
			// Stops at the first match and then destroys the process, so the rest of a long
			// listing is not read.
			while ((line = in.readLine()) != null) {
				if (line.trim().equals("su")) {
					Log.d("Varsta","--> Line received: " + line.trim());
					retval = true;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		localProcess.destroy();

		return retval;
	}
}
