/*
 * Bound service exposing IEraseService: a client registers an IEraseServiceCallback, then calls
 * doStart, which launches one eraseThread. That thread is fed with parameters from the caller or,
 * after a recorded boot, with parameters read through FileHandler. The binder methods share mState
 * and mErasing. mCb holds the last registered callback, which the thread uses for progress, so
 * registerCallback must come before doStart.
 */
package com.zenbetro.android.Eraser;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import com.zenbetro.android.Eraser.util.EraceParams;
import com.zenbetro.android.Eraser.util.FileHandler;

public class eraseService extends Service {
	/**
	 * Returned by doStart; set to EerAceErasing once a thread is started and not changed again in
	 * this class.
	 */
	private int mState = EraseState.EerAceInitialising;
	private boolean mErasing = false;
	private boolean mWaitReport = false;
	private boolean mMMCExists = false;
	private Context mContext = this;
	PowerManager.WakeLock mWl;
    ComponentName mComponentName;
    private String mReleaseVersion;
    private int mReleaseVersionInt;

	
	

      
    /**
     * This is a list of callbacks that have been registered with the
     * service.  Note that this is package scoped (instead of private) so
     * that it can be accessed more efficiently from inner classes.
     */
    final RemoteCallbackList<IEraseServiceCallback> mCallbacks
            = new RemoteCallbackList<IEraseServiceCallback>();
	

    
    
	IEraseServiceCallback mCb;
	
    
	@Override
	public void onCreate() {
		Log.d("ERASER", "onCreate (service)");
		Log.d("ERASER", "state:" + FileHandler.GetState(getApplicationContext()));
	}

	@Override
	public void onDestroy() {
		mCallbacks.kill();
		Log.d("ERASER", "onDestroy (service)");
	}

	
	public IBinder onBind(Intent intent) {
		// Select the interface to return.  If your service only implements
		// a single interface, you can just return it here without checking
		// the Intent.
		Log.d("ERASER", "onBind");
        Log.d("ERASER", android.os.Process.myPid() + " " + Thread.currentThread().getId());
        Log.d("ERASER", getApplicationContext().toString());
		
		
		IBinder ret = null;
		// Only a bind intent whose action is the IEraseService class name gets the interface; any
		// other action gets null.
		if (IEraseService.class.getName().equals(intent.getAction())) {
			Log.d("ERASER", "return mBinder");
			ret = mBinder;
		}
		else
		{
			Log.d("ERASER", "return null");	
		}
		
		return ret;

	}

	/**
	 * The IEraseService interface is defined through IDL
	 */
	private final IEraseService.Stub mBinder = new IEraseService.Stub() {

		public void registerCallback(IEraseServiceCallback cb) {
			Log.d("ERASER", "registerCallback");
			if (cb != null) {
				mCallbacks.register(cb);
				// Only the latest callback is kept in mCb; that one receives progress and is
				// handed to the erase thread.
				mCb = cb;
			}
		}

		public void unregisterCallback(IEraseServiceCallback cb) {
			Log.d("ERASER", "unregisterCallback");
			if (cb != null)
			{
				mCallbacks.unregister(cb);
				mCb = null;

			}

		}

		public int doStart(String params) {
			Log.d("ERASER", "doStart mErasing=" + mErasing);
			Log.d("ERASER", "doStart params=" + params);

			if (params != null) {
				// Index 22 of the parameter string is a flag: any character other than '0' sets
				// mWaitReport, while strings of 23 characters or fewer leave it unchanged.
				if (params.length() > 23) {
					if (params.charAt(22) != '0') {
						Log.d("ERASER", "waitreport");
						mWaitReport = true;
					}
				}
			}
			try {
				// Sends a zeroed progress and the current state before deciding whether to start;
				// a RemoteException is only logged.
				mCb.setProgress(0, 0, "", "");
				mCb.setState(mState);

			} catch (RemoteException e) {
				Log.d("ERASER", "valueChanged failed");
			}
			// mErasing prevents a second thread: only the first call with non-null params starts
			// erasing, and later calls just return mState.
			if (mErasing == false && params != null) 
			{
				mErasing = true;
				Log.d("ERASER", "start erasing");

				EraceParams.readParameterFile(params);
				eraseThread eraser = new eraseThread(mCb, mContext);
				eraser.start();
				mState = EraseState.EerAceErasing;
		    }
			else
			{
	  			boolean b = FileHandler.IsBooted(getApplicationContext());
	  			Log.d("ERASER", "IsBooted:" + b);
	  			// With null params, a run starts only if FileHandler records a boot, and it uses
	  			// the parameters saved in its file.
	  			if (b == true && mErasing == false)
	  			{
	  			mErasing = true;
	   	        Log.d("ERASER", "Erased state read from file");
	   	   		String fileParams = FileHandler.GetParams(getApplicationContext());
				Log.d("ERASER", "Params from file: " + fileParams);
				EraceParams.readParameterFile(fileParams);
				eraseThread eraser = new eraseThread(mCb, mContext);
				eraser.start();
				mState = EraseState.EerAceErasing;
	  			}
			}
			return mState;

		}

		public void focus(boolean focus) {
           Log.d("ERASER", "focus(" + focus + ")");
           
		    // Losing focus while erasing brings erAceME back to the front, so the erasing screen
		    // stays shown.
		    if(focus == false && mState == EraseState.EerAceErasing)
		    {

	      		Intent mainIntent = new Intent(Intent.ACTION_MAIN);
	    		mainIntent.setClassName("com.zenbetro.android.Eraser", "com.zenbetro.android.Eraser.erAceME");
	    		mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
	    		startActivity(mainIntent);

				
				
			}
					
		}
	};
	



}
