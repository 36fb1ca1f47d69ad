/*
 * Reads the mounts table and collects the mount points of block devices that lie under the
 * external storage directory and whose line contains "rw". It then reports whether that list
 * equals the caller's list, element by element in the same order. If the file cannot be opened,
 * the collected list stays empty, so the result is true only when the caller's list is also empty.
 */
package com.zenbetro.android.Eraser.util;

import android.os.Environment;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Scanner;

public class MountChecker {
	public static boolean mounted(ArrayList<String> sdcardList) {
		boolean matched = false;

		ArrayList<String> sdcardMounts = new ArrayList<String>();
		ArrayList<String> devblocks;

		FileInputStream fis;
		Scanner scanner;
		String curDevblock;
		String path;
		String line;
		int pathstart;
		int pathend;
		boolean found;
		try {
			fis = new FileInputStream("proc/mounts");
			scanner = new Scanner(fis);
			devblocks = new ArrayList<String>();
			while (scanner.hasNextLine()) {
				line = scanner.nextLine();
				Log.d("MOUNT_CHECKER", "mount waiter next line: " + line);
				// Only /dev/block device lines count; all other entries are skipped.
				if (!line.startsWith("/dev/block"))
					continue;
				Log.d("MOUNT_CHECKER", "line starts with devblock");
				curDevblock = line.substring(0, line.indexOf(" "));
				found = false;
				// Each device is considered once. A later line for a device already seen, compared
				// case-insensitively, is skipped even if it has a different mount point.
				for (int i = 0; i < devblocks.size(); i++) {
					if (curDevblock.equalsIgnoreCase(devblocks.get(i))) {
						Log.d("MOUNT_CHECKER", "curdevblock found");
						found = true;
						break;
					}
				}
				if (found)
					continue;
				Log.d("MOUNT_CHECKER", "curdevblock not found");
				// The mount point is the second field, between the first and second spaces. For
				// "/dev/block/vold/179:1 /mnt/sdcard vfat rw", pathstart is 21, pathend is 33, and
				// path is "/mnt/sdcard" after trimming.
				pathstart = line.indexOf(" ");
				Log.d("MOUNT_CHECKER", "pathstart: " + pathstart);
				pathend = line.indexOf(" ", pathstart + 1);
				Log.d("MOUNT_CHECKER", "pathend: " + pathend);
				path = line.substring(pathstart, pathend);
				path = path.trim();
				Log.d("MOUNT_CHECKER", "path: " + path);
				if (path.contains(Environment.getExternalStorageDirectory().toString())) {
					Log.d("MOUNT_CHECKER", "contains: " + Environment.getExternalStorageDirectory().toString());
					// The "rw" test searches the whole line, not just the options field.
					if (line.contains("rw")) {
						Log.d("MOUNT_CHECKER", "!!!new sdcard found!!");
						sdcardMounts.add(path);
					}
				}
				// The device is recorded whether or not it matched, so its later lines are
				// skipped.
				devblocks.add(curDevblock);
				Log.d("MOUNT_CHECKER", "curdevblock added: " + curDevblock);
			}
			scanner.close();
			try {
				fis.close();
			} catch (IOException e) {}
		} catch (FileNotFoundException e) {
			Log.d("MOUNT_CHECKER", "/proc/mounts not found");
		}

		Log.d("MOUNT_CHECKER", "sdcardMounts.size()" + sdcardMounts.size());
		Log.d("MOUNT_CHECKER", "sdcardList.size()" + sdcardList.size());

		// Order matters: the two lists must have the same length and be equal at each index.
		if (sdcardMounts.size() == sdcardList.size()) {
			matched = true;
			for (int i = 0; i < sdcardMounts.size(); i++) {
				Log.d("MOUNT_CHECKER", "sdcardMounts.get(i)) = " + sdcardMounts.get(i));
				Log.d("MOUNT_CHECKER", "sdcardList.get(i)) = " + sdcardList.get(i));

				if (!sdcardMounts.get(i).equals(sdcardList.get(i))) {
					Log.d("MOUNT_CHECKER", "does not equal");
					matched = false;
					break;
				}
			}
		}
		Log.d("MOUNT_CHECKER", "return " + matched);
		return matched;
	}

}
