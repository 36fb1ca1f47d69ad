/*
 * On any broadcast it receives, switches airplane mode on and announces the change; then, if
 * FileHandler.OkToContinue allows, it waits seven seconds, records the boot through
 * FileHandler.SetBoot and launches the erAceME activity.
 */
package com.zenbetro.android.Eraser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;

import com.zenbetro.android.Eraser.util.FileHandler;

public class bootReceiver extends BroadcastReceiver {

			@Override
			public void onReceive(Context context, Intent intent) {
				try
				{
					// A failure writing the system setting or sending the broadcast is swallowed,
					// so the relaunch check below still runs.
					Settings.System.putInt(context.getContentResolver(),
                            Settings.System.AIRPLANE_MODE_ON, 1);
					Log.d("ERASER", "Airplanemode on");
					Intent intentAir = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
					intentAir.putExtra("state", 1);
					context.sendBroadcast(intentAir);
					Log.d("ERASER", "Airplanemode broadcast ");

				}
				catch (Exception e)
				{
					
				}
				if (FileHandler.OkToContinue() == true)
				{
					try {
						Thread.sleep(7000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Log.d("ERASER", "BOOT UP");
					Log.d("ERASER_PROGRESS", "0");
					FileHandler.SetBoot(context);
					Intent mainIntent = new Intent(Intent.ACTION_MAIN);
					mainIntent.setClassName("com.zenbetro.android.Eraser", "com.zenbetro.android.Eraser.erAceME");
					
					// FLAG_ACTIVITY_NEW_TASK is required because a receiver's context has no
					// activity task to start into.
					mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					context.startActivity(mainIntent);
				}
		     }

		}
