package com.zenbetro.android.Eraser.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.Browser;
import android.util.Log;

public class RemoveFavorites implements Content {
    // Favorites
    private static final String NAME = "RemoveFavorites";
    private static final String VERSION = "1.0";
    
    private ContentResolver mContentResolver;
    private int mTarget = 0;
    private int mProgress = 0;

    public RemoveFavorites(Context context) {
    	mContentResolver = context.getContentResolver();
    }
 
    
    /**
     * Count the browser bookmark entries to be erased
     * @return int number of entries to wipe
     */
    public int scan() {
    	int items = 0;
    	Cursor cur;
    	
    	try {
    		// mTarget is set only when the query succeeds. On an exception, scan returns the
    		// previous value, which is 0 before any successful scan.
    		cur = mContentResolver.query(Browser.BOOKMARKS_URI, null, null, null, null);
    		items += cur.getCount();
    		cur.close();	// close at end of scan
    		mTarget = items;
    	} catch (Exception e) {
    		Log.d("ERASER", e.toString());		
    	}
    	
    	return mTarget;
    }
    
    
    /**
     * Erase all browser bookmark entries
     * @return int number of rows deleted
     */ 
	public int erase() {
		try {
			// This count comes from the provider's delete result, not from a prior query. On
			// failure, erase returns the last stored mProgress.
			int deleted = mContentResolver.delete(Browser.BOOKMARKS_URI, null, null);
			mProgress = deleted;
		} catch (Exception e) {
			Log.d("ERASER", e.toString());
		}

		return mProgress;
	}
    
	 @Override
	 public int id() {
		 return Content.EerAceEraseItemIdUndefined;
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
	public String report() {
		return "";
	}
}
