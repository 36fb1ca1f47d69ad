/*
 * Counts and deletes the device call log through CallLog.Calls.CONTENT_URI. scan() stores the row
 * count in mTarget and returns it. erase() removes all rows with one unfiltered delete and returns
 * the count the provider reports. Exceptions are logged, and the result falls back to the last
 * stored value.
 */
package com.zenbetro.android.Eraser.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.util.Log;

public class RemoveCallLogs implements Content{

	private ContentResolver mContentResolver;
	private static final String NAME = "RemoveCallLogs";
	private static final String VERSION = "1.0";  
	private int mTarget = 0;
	private int mProgress = 0;

	public RemoveCallLogs(Context context) {
		mContentResolver = context.getContentResolver();
	}

	/**
	 * Scan device for CallLogs
	 */
	public int scan(){
		int items = 0;
		
		try {
			Cursor cur = mContentResolver.query(CallLog.Calls.CONTENT_URI, null, null, null, null);	
			items += cur.getCount();
			cur.close();

			mTarget = items;
		} catch (Exception e) {
			Log.d("ERASER", e.toString());
		}	
		// After a failed query this returns the previous scan's count, or 0 if no scan has
		// succeeded.
		return mTarget;

	}

	@Override
	public int erase() {
		int deleted = 0;

		try {
			// A null selection and null arguments ask the provider to delete every row.
			deleted = mContentResolver.delete( CallLog.Calls.CONTENT_URI, null, null);
			mProgress = deleted;
		} catch (Exception e) {
			Log.d("ERASER", e.toString());
		}	
		// If the delete throws, this returns the count from an earlier successful erase(), or 0.
		return mProgress;
	}

	@Override
	public String report() {
		return "";
	}

	@Override
	public String name() {
		return NAME;
	}

	@Override
	public String version() {
		return VERSION;
	}

	@Override
	public int id() {
		return Content.EerAceEraseItemIdUndefined;
	}

}
