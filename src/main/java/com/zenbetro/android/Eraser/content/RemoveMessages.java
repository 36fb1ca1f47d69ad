/*
 * Counts and deletes SMS and MMS rows through the content resolver. scan() adds the row counts
 * from the sms and mms URIs into mTarget. erase() queries each URI only to log its count, then
 * deletes all of its rows and adds the counts that delete returns into mProgress. Each URI is in
 * its own try block, so a failure on one is logged and the other is still handled.
 */
package com.zenbetro.android.Eraser.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class RemoveMessages implements Content {
	private static final String NAME = "Messages";
	private static final String VERSION = "1.0";
	
	private ContentResolver mContentResolver; 
	private int mTarget = 0;
	private int mProgress = 0;
	
	public RemoveMessages(Context context) {
	   	mContentResolver = context.getContentResolver();   
	}

	public int scan() {
		Log.d("ERASER", "scanContent (EerAceEraseItemIdMessages)");	
	    int count = 0;
	    Cursor c;

	    try {
	    	Uri uriSms = Uri.parse("content://sms");
	        c = mContentResolver.query(uriSms, null, null, null, null);
	        // count is still 0 here, so assigning and adding give the same result.
	        count = c.getCount();
	        Log.d("ERASER", "message count = " + count);
	        c.close();
	    } catch (Exception e) {
	        Log.d("ERASER", e.toString());
	    }

	    try {
	    	Uri uriMms = Uri.parse("content://mms"); 
	        c = mContentResolver.query(uriMms, null, null, null, null);
	        count += c.getCount();
	        // Logs the running total after adding MMS rows, not the MMS count alone; for example,
	        // 5 SMS and 3 MMS rows log 8.
	        Log.d("ERASER", "mms count = " + count);
	        c.close();
	    } catch (Exception e) {
	        Log.d("ERASER", e.toString());
	    }

	    mTarget = count;
	    return mTarget;
	}

	@Override
	public int erase() {
		Log.d("ERASER", "eraseContent (EerAceEraseItemIdMessages)");
		int count = 0;
		Cursor c;
		
		try {
			Uri uriSms = Uri.parse("content://sms");
	        c = mContentResolver.query(uriSms, null, null, null, null);
	        // The erase total is the count that delete returns, so rows the provider refuses to
	        // remove are not counted.
	        Log.d("ERASER", "erase messages count = " + c.getCount());
	        // The cursor is closed before the delete, and its count feeds only the log line above.
	        c.close();
	        count = mContentResolver.delete(uriSms, null, null);
	        Log.d("ERASER", "after erase messages");
	    } catch (Exception e) {
	        Log.d("ERASER", e.toString());
	    }
	    try {
	    	Uri uriMms = Uri.parse("content://mms");
	    	c = mContentResolver.query(uriMms, null, null, null, null);
	        Log.d("ERASER", "erase mms messages count = " + c.getCount());
	        c.close();
	        // Added to the SMS result. If the SMS block threw, count is still 0 and only the MMS
	        // deletions are returned.
	        count += mContentResolver.delete(uriMms, null, null);
	        Log.d("ERASER", "after erase mms messages");
	    } catch (Exception e) {
	        Log.d("ERASER", e.toString());
	    }
		
	    // Overwrites the previous erase result rather than adding to it.
	    mProgress = count;
	    return mProgress;
	}

	@Override
	public int id() {
		return Content.EerAceEraseItemIdMessages;
	}
	
	/** @return String name of this module */
	@Override
	public String name() {
		return NAME;
	}
	
	/** @return String current version */
	@Override
	public String version() {
		return VERSION;
	}
	
	/** @return String report of this modules actions */
	@Override
	public String report() {
		return "";
	}
}
