/*
 * Two small helpers: one runs a command and waits for it, and one reads the app's own version
 * name.
 */
package com.zenbetro.android.Eraser.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.util.Log;

public class Util {

    public static boolean executeCommand(String command) {
        // Returns false only when starting or waiting for the process fails; the exit code is not
        // read.
        try {
             Process process = Runtime.getRuntime().exec (command);
             process.waitFor();
             process.destroy();
        }
        catch (Exception e) {
            Log.d ("ERASER_WIPE", "ERROR : to ececute command :" + command + " ,Error = "+e.getMessage() );
            return false;
        }
        return true;
    }

    public static String buildNumber(Context context) {
        String ret = "";
        try {
            // Any lookup failure is swallowed and leaves the result as "".
            PackageInfo pInfo = context.getPackageManager().getPackageInfo("com.zenbetro.android.Eraser", 0);
            ret = pInfo.versionName;
        } catch (Exception e) {
        }
        return ret;
    }
}
