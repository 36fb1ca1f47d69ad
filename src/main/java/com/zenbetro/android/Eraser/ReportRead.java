/*
 * Activity that only logs its creation and calls the base onCreate, setting no layout or content.
 */
package com.zenbetro.android.Eraser;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class ReportRead extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d("ESS_RECEIVER", "onCreate");
		super.onCreate(savedInstanceState);
	 }
}
