/*
 * Formats every storage path given to the constructor through the platform mount service, then
 * checks the result. In each round, erase() creates a marker file on each path, unmounts the path
 * and formats it, and then waits for external storage to report mounted. A path counts as done
 * when its marker is gone and its directory still exists. Rounds repeat until every path passes or
 * six rounds have failed. erase() returns mProgress, which rises once per half-second wait and
 * once per fully verified round, while scan() only reports how many paths were given.
 */
package com.zenbetro.android.Eraser.content;

import android.os.Environment;
import android.os.IMountService;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;

public class FormatMemoryCard  implements Content{
 
	private static final String NAME = "FormatMemoryCard";
	private static final String VERSION = "1.0";  
	/**
	 * This is a copy of the caller's list, so later changes to that list do not alter which paths
	 * are formatted.
	 */
	private ArrayList<String> mSdCardList;
	/**
	 * This is the value erase() returns: one count per wait poll plus one for the round that
	 * verified all paths, so it is not a count of formatted cards.
	 */
	private int mProgress = 0;
	private int mReleaseVersion = 0;
    /**
     * Bit i is set once the path at index i has passed the check. For example, with two paths
     * where only index 1 passed, the value is 2.
     */
    private int mSucces  = 0;

	public FormatMemoryCard(ArrayList<String> sdcardList,
			Integer releaseVersion) {
		mSdCardList = (ArrayList<String>) sdcardList.clone();
		mReleaseVersion = releaseVersion;
	}
    
	@Override
	public int scan() {
		return mSdCardList.size();
	}

	@Override
	public int erase() {
        boolean formatStart;
        
		Log.d("ERASER", "eraseContent (FormatMemoryCard)");

    	int trycount = 0; 
    	boolean success = false;
        try
        {
        	// Each pass is one round of format, wait, then verify.
        	while ((!success)) 
        	{
        		formatStart = false;
                // The service is looked up again every round, so a missing service only makes that
                // round count toward the try limit.
                IMountService service = IMountService.Stub.asInterface (ServiceManager.getService ("mount"));
                if (service != null) 
                {
                	Log.d("ERASER", "service != null");
                	try {
                        int loop = mSdCardList.size();
                    	Log.d("ERASER", "loop:" + loop + " trycount:" + trycount);
                        // Paths are handled from the last index down to 0. A RemoteException stops
                        // the rest of this round, and formatStart stays false only if the
                        // exception came on the first path handled.
                        while(loop > 0){
                            loop--;
                        	Log.d("ERASER", "loop" + loop);
                            String sdPath = mSdCardList.get(loop);
                            Log.d("ERASER", "Format memorycard: " + sdPath);

                            // marker file; it must be gone after a successful format
                            String filepath = sdPath + "/format_test";
                            File file = new File( filepath );
                            // An existing marker is reused, so one left over from an earlier
                            // failed round still serves as the check.
                            if( !file.exists() ) {
                            	file.createNewFile();
                            	Log.d("ERASER", "check file created " + sdPath);
                            }
                            
                            // The fixed pauses are the only sequencing between the unmount, the
                            // format request and the next path.
                            service.unmountMedia(sdPath);
                            Thread.sleep(8000);
                            
                            service.formatMedia(sdPath);
                            Thread.sleep(1500);
                            
                            Log.d("ERASER", "Format memorycard started: " + sdPath + " " + mReleaseVersion); 
                            formatStart = true;
                        }
                    } catch (RemoteException e) {
                    	Log.d("ERASER", "Unable to invoke IMountService.formatMedia()");
                    }

    			} 
                else 
    			{
    				Log.d("ERASER", "Unable to locate IMountService");
    			}
            
                if( formatStart ) {
    				String status;
    				// The card gets 30 s to be mounted again.
    				int waitcount = 0;
    				// Each poll adds one to mProgress, so a card that reports mounted on the third
    				// poll adds 3.
    				do {
    					mProgress++;
    					status = Environment.getExternalStorageState();
    					Log.d("ERASER", status); 
    					try {
    							Thread.sleep(500);
    						} catch (InterruptedException e) {
    					}
    					waitcount++;
    				} while (!status.matches(Environment.MEDIA_MOUNTED) && waitcount < 60);
    				int loop = mSdCardList.size();
    				Log.d("ERASER", "check formatting");
    				// success starts true and any failing path clears it, so a single failing card
    				// forces another round.
    				success = true;

    				while(loop > 0) {
    					loop--;
    					Log.d("ERASER", "loop" + loop);
    					// Only this check loop skips verified paths; the format loop above formats
    					// them again.
    					if ((mSucces & (1<<loop)) > 0 ) {
                            Log.d("ERASER_FORMAT22", "already done, continue" + loop);
                            continue;
    					}
    					
    					String sdPath = mSdCardList.get(loop);
                        Log.d("ERASER", "Format memorycard: " + sdPath);

                        String filepath = sdPath + "/format_test";
                        File directory = new File( sdPath );
                        File file = new File( filepath );
                        // A remaining marker means the format did not clear it, and a missing
                        // directory means the path is absent after the wait; either case fails the
                        // round.
                        if( file.exists() ) {
                            Log.d("ERASER", "test file exist");
                        	success = false;
                        } else if( !directory.exists() ) {
                            Log.d("ERASER", "sd card directory does not exist");
                        	success = false;
                        } else {
                            mSucces |= (1<<loop);
                            Log.d("ERASER_FORMAT", "mSucces:" + mSucces + " loop:" + loop);
                        }
                    }
                    if( success ) {
                        mProgress++;
                        Log.d("ERASER", "sdcard formatted, " + "mediaState: " + status + " trycount:" + trycount );
                    }
                }
			// trycount counts rounds: with failures it reaches 6 after the sixth round and the
			// loop breaks, while a passing round ends it through the while condition.
			trycount++;
        	if (trycount > 5 && !success ) 
        	{
        		break;
        	}
        }

		}catch( Exception e ){
			Log.d("ERASER", e.toString());
		}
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
		return Content.EerAceEraseItemIdFiles;
	}

}
