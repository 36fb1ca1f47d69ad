/*
 * Keeps small pieces of app state in files in the app's private storage. There are fixed-name
 * files for state, report, params and mounts, a boot marker, and one flag byte per path for
 * deleted and formatted status. Each save deletes its file and reopens it in append mode, which
 * amounts to overwriting it. Each get does one read into a fixed buffer and returns an empty
 * string or false when the file is missing. OkToContinue instead scans a result file for a
 * completion line.
 */
package com.zenbetro.android.Eraser.util;

import android.content.Context;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Scanner;

public class FileHandler {

    /**
     * Deleting first and then appending means the file holds only this state; a missing file just
     * makes deleteFile return false. Errors are logged and swallowed, so the caller cannot tell
     * that a save failed.
     */
    public static void SaveState(Context context, String state) {
        // overwrites and clears out previous state
        context.deleteFile("state");

        try {
            FileOutputStream fos = context.openFileOutput("state", Context.MODE_APPEND);
            fos.write(state.getBytes());
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            Log.d("ERASER", "SaveState: FileNotFoundException");
        } catch (IOException e) {
            Log.d("ERASER", "SaveState: IOException");
        }
    }

    /**
     * Does one read of at most 64 bytes, so longer state is cut off. A missing or empty file gives
     * "".
     */
    public static String GetState(Context context) {
        FileInputStream fis;
        String ret = "";

        byte[] buffer = new byte[64];
        int size;

        try {
            fis = context.openFileInput("state");
            size = fis.read(buffer);
            if (size > 0) {
                // The whole buffer is decoded, so the zero bytes after size become characters, and
                // the substring below cuts them off.
                String bufStr = new String(buffer);
                if (bufStr.length() > size) {
                    bufStr = bufStr.substring(0, size);
                }
                Log.d("ERASER", "GetState, buffer:" + bufStr);
                ret = bufStr;
            }
            fis.close();
        } catch (IOException e) {
            Log.d("ERASER", "GetState: IOException");
        }

        return ret;
    }

    public static void SaveReport(Context context, String report) {
        // overwrites and clears out previous report
        context.deleteFile("report");

        try {
            FileOutputStream fos = context.openFileOutput("report", Context.MODE_APPEND);
            fos.write(report.getBytes());
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            Log.d("ERASER", "SaveReport: FileNotFoundException");
        } catch (IOException e) {
            Log.d("ERASER", "SaveReport: IOException");
        }
    }

    /**
     * Unlike the other getters, this one does not check size first. An empty file makes read
     * return -1, the substring then throws, and the broad catch returns "". At most 512 bytes are
     * read.
     */
    public static String GetReport(Context context) {
        FileInputStream fis;
        String ret = "";

        byte[] buffer = new byte[512];
        int size;

        try {
            fis = context.openFileInput("report");
            size = fis.read(buffer);
            String bufStr = new String(buffer);
            if (bufStr.length() > size) {
                bufStr = bufStr.substring(0, size);
            }
            Log.d("ERASER", "GetReport, buffer:" + bufStr);
            ret = bufStr;
            fis.close();
        } catch (Exception e) {
            Log.d("ERASER", "GetReport: IOException");
        }

        return ret;
    }

    public static void SaveParams(Context context, String params) {
        // overwrites and clears out previous params
        context.deleteFile("params");

        try {
            FileOutputStream fos = context.openFileOutput("params", Context.MODE_APPEND);
            fos.write(params.getBytes());
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            Log.d("ERASER", "SaveParams: FileNotFoundException");
        } catch (IOException e) {
            Log.d("ERASER", "SaveParams: IOException");
        }
    }

    /**
     * The 32-byte buffer holds the whole 28-character layout that EraceParams parses.
     */
    public static String GetParams(Context context) {
        FileInputStream fis;
        String ret = "";

        byte[] buffer = new byte[32];
        int size;

        try {
            fis = context.openFileInput("params");
            size = fis.read(buffer);
            if (size > 0) {
                String bufStr = new String(buffer);
                if (bufStr.length() > size) {
                    bufStr = bufStr.substring(0, size);
                }
                ret = bufStr;
            }
            fis.close();
        } catch (IOException e) {
            Log.d("ERASER", "GetParams: IOException");
        }

        return ret;
    }

    /**
     * Creates the marker file that IsBooted consumes. IsBooted looks only at whether the file
     * exists, so the appended content does not matter.
     */
    public static void SetBoot(Context context) {
        try {
            FileOutputStream fos = context.openFileOutput("booted", Context.MODE_APPEND);
            fos.write("booted".getBytes());
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            Log.d("ERASER", "SaveParams: FileNotFoundException");
        } catch (IOException e) {
            Log.d("ERASER", "SaveParams: IOException");
        }
    }

    /**
     * Deleting the marker doubles as the test. It returns true only if the marker existed and
     * removes it, so a second call returns false until SetBoot runs again.
     */
    public static boolean IsBooted(Context context) {
        return context.deleteFile("booted");
    }

    /**
     * Stores two flags for a path in a file named after the path with slashes removed, so
     * "/mnt/sdcard" becomes "mntsdcard". Bit 1 means deleted and bit 2 means formatted, so when
     * both are true the byte 3 is written.
     */
    public static void SaveMI(Context context, String filename, boolean deleted, boolean formatted) {
        int state = 0;

        String fn = filename.replaceAll("/","");
        if (deleted) { state |= 0x01; }
        if (formatted) { state |= 0x02; }
        Log.d("ERASER", "SaveMI filename:" + fn + " state:" + state);
        // overwrites and clears out previous state
        context.deleteFile(fn);

        try {
            FileOutputStream fos = context.openFileOutput(fn, Context.MODE_APPEND);
            // write(int) writes only the low 8 bits, which is all the two flags need.
            fos.write(state);
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            Log.d("ERASER", "SaveMI: FileNotFoundException");
        } catch (IOException e) {
            Log.d("ERASER", "SaveMI: IOException");
        }
    }

    /**
     * Reads the first byte and tests bit 1. A missing file raises FileNotFoundException, which is
     * an IOException, so the result is false.
     */
    public static boolean GetDeleted(Context context, String filename) {
        FileInputStream fis;
        boolean ret = false;
        int state;

        String fn = filename.replaceAll("/","");
        Log.d("ERASER", "GetDeleted: fn" + fn);

        try {
            fis = context.openFileInput(fn);
            state = fis.read();
            Log.d("ERASER", "GetDeleted filename:" + fn + " state:" + state);
            if ((state & 0x01) > 0) { ret = true; }
            fis.close();
        } catch (IOException e) {
            Log.d("ERASER", "GetDeleted: IOException");
        }

        return ret;
    }

    /**
     * Works like GetDeleted but tests bit 2 of the byte written by SaveMI.
     */
    public static boolean GetFormatted(Context context, String filename) {
        FileInputStream fis;
        boolean ret = false;
        int state;

        String fn = filename.replaceAll("/","");
        Log.d("ERASER", "GetFormatted: fn" + fn);

        try {
            fis = context.openFileInput(fn);
            state = fis.read();
            Log.d("ERASER", "GetFormatted filename:" + fn + " state:" + state);
            if ((state & 0x02) > 0) { ret = true; }
            fis.close();
        } catch (IOException e) {
            Log.d("ERASER", "GetFormatted: IOException");
        }

        return ret;
    }

    public static void SaveMounts(Context context, String mounts) {
        // overwrites and clears out previous mounts
        context.deleteFile("mounts");

        try {
            FileOutputStream fos = context.openFileOutput("mounts", Context.MODE_APPEND);
            fos.write(mounts.getBytes());
            fos.flush();
            fos.close();
        } catch (FileNotFoundException e) {
            Log.d("ERASER", "SaveMounts: FileNotFoundException");
        } catch (IOException e) {
            Log.d("ERASER", "SaveMounts: IOException");
        }
    }

    /**
     * Reads up to 256 bytes; a missing or empty file gives "".
     */
    public static String GetMounts(Context context) {
        FileInputStream fis;
        String ret = "";

        byte[] buffer = new byte[256];
        int size;

        try {
            fis = context.openFileInput("mounts");
            size = fis.read(buffer);
            if (size > 0) {
                String bufStr = new String(buffer);
                if (bufStr.length() > size) {
                    bufStr = bufStr.substring(0, size);
                }
                ret = bufStr;
            }
            fis.close();
        } catch (IOException e) {
            Log.d("ERASER", "GetMounts: IOException");
        }

        return ret;
    }

    /**
     * Returns true only if some line of result.txt in the app's files directory contains "script
     * done". A missing file or a read error is logged and gives false.
     */
    public static boolean OkToContinue() {
        boolean ret = false;
        try {
             FileInputStream fis = new FileInputStream("/data/data/com.zenbetro.android.Eraser/files/result.txt");
             Scanner scanner = new Scanner(fis);
             while (scanner.hasNextLine()) {
                 if (scanner.nextLine().contains("script done")) {
                     ret = true;
                     break;
                 }
             }
             scanner.close();
        } catch (Exception ioe) {
            Log.e("ERASER", "OkToContinue:" + ioe.toString());
        }
        Log.e("ERASER", "OkToContinue:" + ret);
        return ret;
    }
}
