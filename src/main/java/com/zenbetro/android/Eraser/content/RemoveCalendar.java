package com.zenbetro.android.Eraser.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class RemoveCalendar implements Content{
	private ContentResolver mContentResolver;
	private static final String NAME = "Calendar";
	private static final String VERSION = "1.0";  
	/**
	 * The same authority and path serve for the table query and for the per-row URIs built in
	 * erase().
	 */
	private String PROVIDER_URI = "calendar/events";

	private Uri CONTENT_URI = Uri.parse("content://" + PROVIDER_URI);
	private int mTarget = 0;
	private int mProgress = 0;

	public RemoveCalendar(Context context) {
		mContentResolver = context.getContentResolver();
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
		return Content.EerAceEraseItemIdCalendar;
	}

	@Override
	public String report() {
		return "";
	}

	@Override
	public int scan() {
		int count = 0;
		
		try {
			Cursor cur = mContentResolver.query(CONTENT_URI, null, null, null, null);
			Log.d("ERASER", "scanContent (RemoveCalendar) " + cur.getCount());
			count = cur.getCount();
			mTarget = cur.getCount();
			cur.close();
		} catch (Exception e) {
			Log.d("ERASER", e.toString());
		}	
		
		return count;
	}

	@Override
	public int erase() {
		int deleted = 0;

		try {
			// Rows are deleted one by one. The item URI is built from each row's _id.
			Cursor cur = mContentResolver.query(CONTENT_URI, null, null, null, null);
			Log.d("ERASER", "eraseContent (RemoveCalendar) " + cur.getCount());
			cur.moveToFirst();
			// The cursor advances after each delete, so each iteration reads the next row's _id.
			for( int i = 0; i < cur.getCount(); i++ ) {

				Uri uri = Uri.parse("content://" + PROVIDER_URI + "/" + cur.getString(cur.getColumnIndex("_id")) );
				deleted += mContentResolver.delete( uri, null, null );
            	cur.moveToNext();
            	// mProgress follows the running total once anything has been deleted; for example,
            	// after deletes returning 1, 1 and 0 it holds 2.
            	if( deleted > 0 ) {
            		mProgress = deleted;
            	}
			}
			cur.close();

		} catch (Exception e) {
			Log.d("ERASER", e.toString());
		}	
		
		return deleted;
	}

}
