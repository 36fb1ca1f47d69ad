/*
 * Counts and then deletes rows in a fixed list of content providers, reached through the app's
 * ContentResolver: the media scanner, the user dictionary, a labels URI, internal and external
 * image, video and thumbnail tables, audio albums, and two raw media image paths. scan() queries
 * each URI in turn and sums the row counts into mTarget. erase() walks the same list, counting
 * each table and then removing its rows, and stores the sum in mProgress. Each URI sits in its own
 * try block, so a provider that throws or returns no cursor is logged and skipped, and the totals
 * from the other URIs still stand. Neither method reads the other's field, so either may be called
 * first.
 */
package com.zenbetro.android.Eraser.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.UserDictionary;
import android.util.Log;

public class RemoveContents implements Content {
    // Content
    private static final String NAME = "Content";
    private static final String VERSION = "1.0";
    
    /**
     * Taken from the Context in the constructor and used for every query and delete; the class
     * keeps no other reference to the Context.
     */
    private ContentResolver mContentResolver;
    /**
     * Result of the last scan(). Each call replaces it, and it stays 0 until scan() runs.
     */
    private int mTarget = 0;
    /**
     * Result of the last erase(), recomputed from zero on each call rather than added to.
     */
    private int mProgress = 0;

    public RemoveContents(Context context) {
    	mContentResolver = context.getContentResolver();   
    }
	
    /**
     * Returns the summed row count over every URI in the list and deletes nothing. For example, if
     * the image table gives 4 rows, the user dictionary gives 2 and every other query throws, the
     * result is 6.
     */
    public int scan() {
    	Log.d("ERASER", "scanContent (EerAceEraseItemIdContents)");
    	int count = 0;
    	Cursor c;
		
		try {
			Log.d("ERASER", "Scan Content:" + MediaStore.getMediaScannerUri());
			// Null projection, selection and sort order ask for all columns and all rows. Only
			// getCount() is used, so the column set does not change the result.
			c = mContentResolver.query(MediaStore.getMediaScannerUri(), null, null, null, null);
			// ContentResolver.query can return null, for instance for an unknown authority.
			// getCount then throws into the catch below, this URI adds nothing, and the scan moves
			// on to the next block.
			int cc = c.getCount(); 
			count += cc;
			Log.d("ERASER", MediaStore.getMediaScannerUri() + " scan count = " + cc);
			c.close();
		} catch (Exception e) {
			Log.d("ERASER", e.toString());
		}
    	
		try {
			Log.d("ERASER", "Scan Content:" + UserDictionary.CONTENT_URI);
			c = mContentResolver.query(UserDictionary.CONTENT_URI, null, null, null, null);
			int cc = c.getCount(); 
			count += cc;
			Log.d("ERASER", UserDictionary.CONTENT_URI + " scan count = " + cc);
			c.close();
		} catch (Exception e) {
			Log.d("ERASER", e.toString());
		}

		try {
			Log.d("ERASER", "Scan Content:content://gmail_ls/labels");
			// This URI is parsed from a literal string rather than a platform constant. If no
			// provider answers its authority, this block falls to its catch and the total is
			// unchanged.
			c = mContentResolver.query(Uri.parse("content://gmail_ls/labels"), null, null, null, null);
			int cc = c.getCount(); 
			count += cc;
			Log.d("ERASER", "content://gmail_ls/labels" + " scan count = " + cc);
			c.close();
		} catch (Exception e) {
			Log.d("ERASER", e.toString());
		}
		
		try {
			Log.d("ERASER", "Scan Content:" + MediaStore.Images.Media.INTERNAL_CONTENT_URI);
			c = mContentResolver.query(MediaStore.Images.Media.INTERNAL_CONTENT_URI, null, null, null, null);
			int cc = c.getCount(); 
			count += cc;
			Log.d("ERASER", MediaStore.Images.Media.INTERNAL_CONTENT_URI + " scan count = " + cc);
			c.close();
		} catch (Exception e) {
			Log.d("ERASER", e.toString());
		}
		
		try {
			Log.d("ERASER", "Scan Content:" + MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			c = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
			int cc = c.getCount(); 
			count += cc;
			Log.d("ERASER", MediaStore.Images.Media.EXTERNAL_CONTENT_URI + " scan count = " + cc);
			c.close();
		} catch (Exception e) {
			Log.d("ERASER", e.toString());
		}

		try {
			Log.d("ERASER", "Scan Content:" + MediaStore.Video.Media.INTERNAL_CONTENT_URI);
			c = mContentResolver.query(MediaStore.Video.Media.INTERNAL_CONTENT_URI, null, null, null, null);
			int cc = c.getCount(); 
			count += cc;
			Log.d("ERASER", MediaStore.Video.Media.INTERNAL_CONTENT_URI + " scan count = " + cc);
			c.close();
		} catch (Exception e) {
			Log.d("ERASER", e.toString());
		}
		
		try {
			Log.d("ERASER", "Scan Content:" + MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
			c = mContentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
			int cc = c.getCount(); 
			count += cc;
			Log.d("ERASER", MediaStore.Video.Media.EXTERNAL_CONTENT_URI + " scan count = " + cc);
			c.close();
		} catch (Exception e) {
			Log.d("ERASER", e.toString());
		}

		try {
			Log.d("ERASER", "Scan Content:" + MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI);
			c = mContentResolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, null, null, null, null);
			int cc = c.getCount(); 
			count += cc;
			Log.d("ERASER", MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI + " scan count = " + cc);
			c.close();
		} catch (Exception e) {
			Log.d("ERASER", e.toString());
		}
		
		try {
			Log.d("ERASER", "Scan Content:" + MediaStore.Images.Thumbnails.INTERNAL_CONTENT_URI);
			c = mContentResolver.query(MediaStore.Images.Thumbnails.INTERNAL_CONTENT_URI, null, null, null, null);
			int cc = c.getCount(); 
			count += cc;
			Log.d("ERASER", MediaStore.Images.Thumbnails.INTERNAL_CONTENT_URI + " scan count = " + cc);
			c.close();
		} catch (Exception e) {
			Log.d("ERASER", e.toString());
		}

		try {
			Log.d("ERASER", "Scan Content:" + MediaStore.Images.Media.getContentUri("Content"));
			// getContentUri builds an images URI for the volume name it is given, here the literal
			// "Content". The URI is rebuilt on each of its three uses in this block.
			c = mContentResolver.query(MediaStore.Images.Media.getContentUri("Content"), null, null, null, null);
			int cc = c.getCount(); 
			count += cc;
			Log.d("ERASER", MediaStore.Images.Media.getContentUri("Content") + " scan count = " + cc);
			c.close();
		} catch (Exception e) {
			Log.d("ERASER", e.toString());
		}

		try {
			Log.d("ERASER", "Scan Content:" + MediaStore.Audio.Albums.INTERNAL_CONTENT_URI);
			c = mContentResolver.query(MediaStore.Audio.Albums.INTERNAL_CONTENT_URI, null, null, null, null);
			int cc = c.getCount(); 
			count += cc;
			Log.d("ERASER", MediaStore.Audio.Albums.INTERNAL_CONTENT_URI + " scan count = " + cc);
			c.close();
		} catch (Exception e) {
			Log.d("ERASER", e.toString());
		}

		try {
			Log.d("ERASER", "Scan Content: content://media/internal/images/media");
			// These raw internal and external image paths are queried in addition to the constants
			// above, so their rows enter the total as separate terms.
			c = mContentResolver.query(Uri.parse("content://media/internal/images/media"), null, null, null, null);
			int cc = c.getCount(); 
			count += cc;
			Log.d("ERASER", "content://media/internal/images/media" + " scan count = " + cc);
			c.close();
		} catch (Exception e) {
			Log.d("ERASER", e.toString());
		}
		
		try {
			Log.d("ERASER", "Scan Content: content://media/external/images/media");
			c = mContentResolver.query(Uri.parse("content://media/external/images/media"), null, null, null, null);
			int cc = c.getCount(); 
			count += cc;
			Log.d("ERASER", "content://media/external/images/media" + " scan count = " + cc);
			c.close();
		} catch (Exception e) {
			Log.d("ERASER", e.toString());
		}

		Log.d("ERASER", "Scan Content total count:" + count);
		// Overwrites any earlier scan result.
		mTarget = count;
        return mTarget;
    }

	@Override
	public int erase() {
        Log.d("ERASER", "eraseContent (EerAceEraseItemIdContents)");
        int count = 0;
		Cursor c;
		
		try {
			Log.d("ERASER", "Content:" + MediaStore.getMediaScannerUri());
			// The query comes before the delete so that the count reflects the rows present before
			// removal. Swapping the two calls would record the post-delete count instead.
			c = mContentResolver.query(MediaStore.getMediaScannerUri(), null, null, null, null);
			int cc = c.getCount(); 
			count += cc;
			Log.d("ERASER", MediaStore.getMediaScannerUri() + " erase count = " + cc);
			// A null where clause and null arguments ask the provider to delete every row it
			// allows this caller to remove. The number delete returns is not kept.
			mContentResolver.delete(MediaStore.getMediaScannerUri(), null, null);
			Log.d("ERASER", "after delete MediaStore");
			// The cursor is closed after the delete. The count was already taken, so this order
			// does not change the total.
			c.close();
		} catch (Exception e) {
			Log.d("ERASER", e.toString());
		} 

		try {
			Log.d("ERASER", "Content:" + UserDictionary.CONTENT_URI);
			c = mContentResolver.query(UserDictionary.CONTENT_URI, null, null, null, null);
			int cc = c.getCount(); 
			count += cc;
			Log.d("ERASER", UserDictionary.CONTENT_URI + " count = " + cc);
			mContentResolver.delete(UserDictionary.CONTENT_URI, null, null);
			Log.d("ERASER", "after delete UserDictionary");
			c.close();
		} catch (Exception e) {
			Log.d("ERASER", e.toString());
		} 

		try {
			Log.d("ERASER", "Content:content://gmail_ls/labels");
			c = mContentResolver.query(Uri.parse("content://gmail_ls/labels"), null, null, null, null);
			int cc = c.getCount(); 
			count += cc;
			Log.d("ERASER", "content://gmail_ls/labels" + " count = " + cc);
			mContentResolver.delete(Uri.parse("content://gmail_ls/labels"), null, null);
			Log.d("ERASER", "after delete gmail_ls/labels ");
			c.close();
		} catch (Exception e) {
			Log.d("ERASER", e.toString());
		} 
		
		try {
			Log.d("ERASER", "Content:" + MediaStore.Images.Media.INTERNAL_CONTENT_URI);
			c = mContentResolver.query(MediaStore.Images.Media.INTERNAL_CONTENT_URI, null, null, null, null);
			int cc = c.getCount(); 
			count += cc;
			Log.d("ERASER", MediaStore.Images.Media.INTERNAL_CONTENT_URI + " count = " + cc);
			mContentResolver.delete(MediaStore.Images.Media.INTERNAL_CONTENT_URI, null, null);
			Log.d("ERASER", "after erase internal mediastore");
			c.close();
		} catch (Exception e) {
			Log.d("ERASER", e.toString());
		} 
		
		try {
			Log.d("ERASER", "Content:" + MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			c = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
			int cc = c.getCount(); 
			count += cc;
			Log.d("ERASER", MediaStore.Images.Media.EXTERNAL_CONTENT_URI + " count = " + cc);
			mContentResolver.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null);
			Log.d("ERASER", "after erase external mediastore");
			c.close();
		} catch (Exception e) {
			Log.d("ERASER", e.toString());
		} 
		
		try {
			Log.d("ERASER", "Content:" + MediaStore.Video.Media.INTERNAL_CONTENT_URI);
			c = mContentResolver.query(MediaStore.Video.Media.INTERNAL_CONTENT_URI, null, null, null, null);
			int cc = c.getCount(); 
			count += cc;
			Log.d("ERASER", MediaStore.Video.Media.INTERNAL_CONTENT_URI + " count = " + cc);
			mContentResolver.delete(MediaStore.Video.Media.INTERNAL_CONTENT_URI, null, null);
			Log.d("ERASER", "after erase internal video mediastore");
			c.close();
		} catch (Exception e) {
			Log.d("ERASER", e.toString());
		} 
		
		try {
			Log.d("ERASER", "Content:" + MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
			c = mContentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
			int cc = c.getCount(); 
			count += cc;
			Log.d("ERASER", MediaStore.Video.Media.EXTERNAL_CONTENT_URI + " count = " + cc);
			mContentResolver.delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, null);
			Log.d("ERASER", "after erase external video mediastore");
			c.close();
		} catch (Exception e) {
			Log.d("ERASER", e.toString());
		} 
		
		try {
			Log.d("ERASER", "Content:" + MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI);
			c = mContentResolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, null, null, null, null);
			int cc = c.getCount(); 
			count += cc;
			Log.d("ERASER", MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI + " count = " + cc);
			mContentResolver.delete(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, null, null);
			Log.d("ERASER", "after erase external video mediastore");
			c.close();
		} catch (Exception e) {
			Log.d("ERASER", e.toString());
		} 

		try {
			Log.d("ERASER", "Content:" + MediaStore.Images.Thumbnails.INTERNAL_CONTENT_URI);
			c = mContentResolver.query(MediaStore.Images.Thumbnails.INTERNAL_CONTENT_URI, null, null, null, null);
			int cc = c.getCount(); 
			count += cc;
			Log.d("ERASER", MediaStore.Images.Thumbnails.INTERNAL_CONTENT_URI + " count = " + cc);
			mContentResolver.delete(MediaStore.Images.Thumbnails.INTERNAL_CONTENT_URI, null, null);
			Log.d("ERASER", "after erase internal video mediastore");
			c.close();
		} catch (Exception e) {
			Log.d("ERASER", e.toString());
		} 
 
		try {
			Log.d("ERASER", "Content:" + MediaStore.Images.Media.getContentUri("Content"));
			c = mContentResolver.query(MediaStore.Images.Media.getContentUri("Content"), null, null, null, null);
			int cc = c.getCount(); 
			count += cc;
			Log.d("ERASER", MediaStore.Images.Media.getContentUri("Content") + " count = " + cc);
			mContentResolver.delete(MediaStore.Images.Media.getContentUri("Content"), null, null);
			Log.d("ERASER", "after erase getContentUri ");
			c.close();
		} catch (Exception e) {
			Log.d("ERASER", e.toString());
		} 
		
		try {
			Log.d("ERASER", "Content:" + MediaStore.Audio.Albums.INTERNAL_CONTENT_URI);
			c = mContentResolver.query(MediaStore.Audio.Albums.INTERNAL_CONTENT_URI, null, null, null, null);
			int cc = c.getCount(); 
			count += cc;
			Log.d("ERASER", MediaStore.Audio.Albums.INTERNAL_CONTENT_URI + " count = " + cc);
			mContentResolver.delete(MediaStore.Audio.Albums.INTERNAL_CONTENT_URI, null, null);
			Log.d("ERASER", "after erase audio albums ");
			c.close();
		} catch (Exception e) {
			Log.d("ERASER", e.toString());
		} 
	
		try {
			Log.d("ERASER", "Content: content://media/internal/images/media");
			c = mContentResolver.query(Uri.parse("content://media/internal/images/media"), null, null, null, null);
			int cc = c.getCount(); 
			count += cc;
			Log.d("ERASER", "content://media/internal/images/media" + " count = " + cc);
			// The raw image paths are bulk-deleted here and then queried again in the last two
			// blocks, whose counts are also added. A row left by this delete is therefore counted
			// twice in the result.
			mContentResolver.delete(Uri.parse("content://media/internal/images/media"), null, null);
			Log.d("ERASER", "after erase content://media/internal/images/media ");
			c.close();
		} catch (Exception e) {
			Log.d("ERASER", e.toString());
		}
    	
		try {
			Log.d("ERASER", "Content: content://media/external/images/media");
			c = mContentResolver.query(Uri.parse("content://media/external/images/media"), null, null, null, null);
			int cc = c.getCount(); 
			count += cc;
			Log.d("ERASER", "content://media/external/images/media" + " count = " + cc);
			// moveToFirst returns false for an empty cursor, which skips the loop. Otherwise the
			// loop runs cc times, once per row.
			if (c.moveToFirst()) {
				 for (int j = 1; j <= cc; j++) {
					 Log.d("ERASER", "before erase content://media/external/images/media/" + c.getInt(0));
					 // Builds a per-row URI by appending the int in the row's first column to the
					 // path and deletes that single item. For example, a row whose first column
					 // holds 12 gives ".../images/media/12".
					 mContentResolver.delete(Uri.parse("content://media/external/images/media/"+ c.getInt(0)), null, null);
					 Log.d("ERASER", "after erase content://media/external/images/media/" + c.getInt(0));
					 // Advances after the delete so the next pass reads the following row. The
					 // loop bound ends the iteration; the return value of moveToNext is not
					 // checked.
					 c.moveToNext();
				 }
			}
			c.close();
		} catch (Exception e) {
			Log.d("ERASER", e.toString());
		}

		try {
			Log.d("ERASER", "Content: content://media/internal/images/media");
			c = mContentResolver.query(Uri.parse("content://media/internal/images/media"), null, null, null, null);
			int cc = c.getCount(); 
			count += cc;
			Log.d("ERASER", "content://media/internal/images/media" + " count = " + cc);
			if (c.moveToFirst()) {
				 for (int j = 1; j <= cc; j++) {
					 Log.d("ERASER", "before erase content://media/internal/images/media/" + c.getInt(0));
					 mContentResolver.delete(Uri.parse("content://media/internal/images/media/"+ c.getInt(0)), null, null);
					 Log.d("ERASER", "after erase content://media/internal/images/media/" + c.getInt(0));
					 c.moveToNext();
				 }
			}
			c.close();
		} catch (Exception e) {
			Log.d("ERASER", e.toString());
		}
		
		Log.d("ERASER", "Content total count:" + count);
		// Overwrites mProgress with this call's total.
		mProgress = count;
		return mProgress;
	}

	@Override
	public int id() { 
		// Returns the undefined item id, whereas the messages module returns its own id.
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
		// No report text is built; the per-URI details go only to the debug log.
		return "";
	}
}
