package com.zenbetro.android.Eraser.content;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;
import android.util.Log;

public class RemoveContacts implements Content{
	private ContentResolver mContentResolver;
	private static final String NAME = "Contacts";
    private static final String VERSION = "1.0";  
	private int mTarget = 0;
	private int mProgress = 0;

	public RemoveContacts(Context context) {
		mContentResolver = context.getContentResolver();
	}

	@Override
	public int scan() {
		int items = 0;
		
		// The four legacy queries share one try block, so an exception on one skips the remaining
		// legacy counts; for example, a failure on Phones keeps only the People and Organizations
		// counts.
		try {
			Cursor cur = mContentResolver.query(Contacts.People.CONTENT_URI, null, null, null, null);	
			items += cur.getCount();
			cur.close();
			Log.d("ERASER", "scanContent (RemoveContacts) items after People " + items );

			cur = mContentResolver.query(Contacts.Organizations.CONTENT_URI, null, null, null, null);	
			items += cur.getCount();
			cur.close();
			Log.d("ERASER", "scanContent (RemoveContacts) items after Organizations " + items );
			
			cur = mContentResolver.query(Contacts.Phones.CONTENT_URI, null, null, null, null);	
			items += cur.getCount();
			cur.close();
			Log.d("ERASER", "scanContent (RemoveContacts) items after Phones " + items );

			cur = mContentResolver.query(Contacts.Photos.CONTENT_URI, null, null, null, null);	
			items += cur.getCount();
			cur.close();
			Log.d("ERASER", "scanContent (RemoveContacts) items after Photos " + items );
		} catch (Exception e) {
			Log.d("ERASER", e.toString());
		}	

		// The newer table is counted in its own try block, so it is still added when a legacy
		// query fails.
		try {
			Cursor cur = mContentResolver.query(Uri.parse("content://com.android.contacts/contacts"), null, null, null, null);	
			items += cur.getCount();
			cur.close();
			Log.d("ERASER", "scanContent (RemoveContacts) items after content://com.android.contacts/contacts " + items );
		} catch (Exception e) {
			Log.d("ERASER", e.toString());
		}	

		Log.d("ERASER", "scanContent (RemoveContacts) " + items);
		mTarget = items;

		return mTarget;
	}


	@Override
	public int erase() {
		int deleted = 0;

		// Each table delete has its own try block, so a failure on one table still lets the others
		// run, and the total keeps the counts of those that succeeded.
		try {
			deleted = mContentResolver.delete( Contacts.People.CONTENT_URI, null, null);
		} catch (Exception e) {
			Log.d("ERASER", e.toString());
		}
		Log.d("ERASER", "android.provider.Contacts.People.CONTENT_URI done, deleted=" + deleted );

		try {
			deleted += mContentResolver.delete( Contacts.Organizations.CONTENT_URI, null, null);
		} catch (Exception e) {
			Log.d("ERASER", e.toString());
		}
		Log.d("ERASER", "android.provider.Contacts.Organizations.CONTENT_URI done, deleted=" + deleted );

		try {
			deleted += mContentResolver.delete( Contacts.Phones.CONTENT_URI, null, null);
		} catch (Exception e) {
			Log.d("ERASER", e.toString());
		}
		Log.d("ERASER", "android.provider.Contacts.Phones.CONTENT_URI done, deleted=" + deleted );

		try {
			deleted += mContentResolver.delete( Contacts.Photos.CONTENT_URI, null, null);
		} catch (Exception e) {
			Log.d("ERASER", e.toString());
		}
		Log.d("ERASER", "android.provider.Contacts.Photos.CONTENT_URI done, deleted=" + deleted );
		
		try {
			Cursor cur = mContentResolver.query(Uri.parse("content://com.android.contacts/contacts"), null, null, null, null);	
			int count =cur.getCount();
			// count only sets how many delete rounds run. Each round re-queries and deletes the
			// current first row, so earlier deletes shrinking the table do not disturb the loop.
			if( count > 0 ) {
				cur.close();
				
				for(int i=0; i < count ; i++ ) {
					cur = mContentResolver.query(Uri.parse("content://com.android.contacts/contacts"), null, null, null, null);	
					// An empty result means no contact is left, so the loop ends before using all
					// count rounds.
					if ( cur.moveToFirst() ) {
						// The row id and the name are read by column name from the provider's
						// default projection, because no projection is passed.
						String id = cur.getString(cur.getColumnIndex("_id"));
						Log.d("ERASER", "Contact id" + id + " Name:" + cur.getString(cur.getColumnIndex("display_name")) );
						String u = "content://com.android.contacts/contacts/" + id;
						// A failed delete is logged and the loop goes on; because the loop is
						// bounded by count, a row that keeps failing still cannot make it run
						// endlessly.
						try {
							deleted += mContentResolver.delete( Uri.parse(u), null, null);
							Log.d("ERASER", "Contact deleted: " + id);
						} catch (Exception e) {
							Log.d("ERASER", "Delete " + u + " ex:" + e.toString());
                        }
                        cur.close();
					} else {
						cur.close();
						break;
					}
				}
			} else {
				cur.close();
			}
		} catch (Exception e) {
			Log.d("ERASER", e.toString());
		}

		Log.d("ERASER", "content://com.android.contacts/contacts done, deleted=" + deleted );
		
		// The result combines legacy rows and newer contacts, so it can differ from what scan()
		// reported.
		mProgress = deleted;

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
		return Content.EerAceEraseItemIdPhoneBook;
	}


}
