/*
 * Runs a device-erasure session from an activity, in one of three modes chosen by intent extras.
 * One mode copies bundled binaries and saves device info. Another writes a shell script of
 * uninstall and delete commands. The third shows per-volume progress while a bound erase service
 * does the wiping. Parameters and the mount list from the launching intent are saved through
 * FileHandler, so a later launch without extras reuses them. In progress mode, onCreate builds one
 * row per volume in getMems and then binds the service. On connection the callback is registered
 * and doStart is called. The service reports back through setProgress, setState and waitReport,
 * and once it reports the erased state the system factory-reset screen is opened.
 */
package com.zenbetro.android.Eraser;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenbetro.android.Eraser.util.DeviceInfo;
import com.zenbetro.android.Eraser.util.FileHandler;
import com.zenbetro.android.Eraser.util.Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class erAceME extends Activity 
{
	public static final String ERASING = "erAceErasingTag";
	
	/**
	 * Remote erase service proxy. It is set in onServiceConnected and cleared on disconnect, so
	 * onWindowFocusChanged checks it for null before forwarding focus.
	 */
	IEraseService mService = null;

	private String mImei;
	private EraseClickListener mClickListener;
	private ImageView mImageViewTop;
	private Bitmap mBackgroundImageTop;
	private Handler mHandler;
	/**
	 * Set by the callback's setState when the service reports the erased state; onResume then
	 * opens the reset screen instead of binding again.
	 */
	private boolean mErased = false;
	private boolean mFocus = false;
	private boolean mErasing = false;
	/**
	 * Becomes true when the "Reset now" button is pressed or when the saved params contain
	 * "reportread"; waitReport returns it to the service.
	 */
	private boolean mReportRead;
	private int mContentInt;
	private int mTotalInt;
	
	/**
	 * Parallel per-volume arrays, all sized in getMems: slot 0 is /data and slot i+1 is the i-th
	 * sd mount. Each row's text starts with the mount path followed by a space, and setProgress
	 * parses that path back out.
	 */
	private TextView mTextView[];
	private TextView mTextImei;
	private ProgressBar mProgressBar[];
	/**
	 * Per-volume score: each finished pass adds 100 for a rewrite pass or 80 otherwise, plus the
	 * current pass's share. The minimum over all rows is the overall progress.
	 */
	private int mProgArray[];
	private boolean mWipeStarted[];
	private ProgressDialog mProgressDialog = null;
	/**
	 * Parameter string from the intent or its saved copy; when empty, doStart is not called.
	 */
	public String mParams = "";
	/**
	 * Used megabytes on /data at the first progress report. It is the baseline, because /data
	 * already holds data before the wipe starts filling it.
	 */
	private long mUsedDataBegin = 0;
	/**
	 * Set when the "reboot" extra equals "disable"; RmScript then skips packages whose names match
	 * its list of substrings.
	 */
	public boolean mLimited = false;
	boolean mOktoend = false;
	
	String mPkg = "";
	
	/**
	 * Script text that ScriptGenerate appends to before writing it to s.sh.
	 */
	String mScript = "";
	/**
	 * Set by the deviceinfo, script and firststart modes; it suppresses the progress screen and
	 * the doStart call.
	 */
	public boolean mFirstStart;
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Full-screen window so the progress rows fill the display.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.main);
                
        try 
        {
	        // Keyguard is disabled so the progress screen is shown without unlocking; any
	        // exception is swallowed so setup continues.
	        KeyguardManager keyguardManager =
	        (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
	        KeyguardManager.KeyguardLock lock =      keyguardManager.newKeyguardLock("keyguard");      
	        lock.disableKeyguard();
        }
        catch (Exception e) 
        {}
		
		Log.d("ERASER" , "Version Sample Eraser 9.5.2016 "  + Util.buildNumber(this.getApplicationContext()));
		Log.d("ERASER" , "onCreate threadid " + Thread.currentThread().getId() + " erasing:" + mErasing);
		Log.d("ERASER" , "getIntent tostring " + getIntent().toString());
		
		// A params extra replaces the saved copy; without it the saved copy is restored, so a
		// relaunch with no extras carries on with the same parameters.
		if (getIntent().hasExtra("params"))
		{
			mParams = getIntent().getStringExtra("params");
			FileHandler.SaveParams(this.getApplicationContext(), mParams);
		}
		else
		{
			mParams = FileHandler.GetParams(this);
		}
		Log.d("ERASER","mParams " + mParams);
		
		// The mount list is only persisted here; getMems and DeleteMountsScript read it back with
		// FileHandler.GetMounts.
		if (getIntent().hasExtra("sdmounts"))
		{
			String mounts = getIntent().getStringExtra("sdmounts");
			Log.d("ERASER","sdmounts " + mounts);
			FileHandler.SaveMounts(this.getApplicationContext(), mounts);
		}


		if (getIntent().hasExtra("get"))
		{
			String p = getIntent().getStringExtra("get");
			// Device-info mode: copy two raw resources into the app files directory, set
			// permissions, write device info, then finish.
			if( p.equals("deviceinfo") )
			{
				Log.d("ERASER","get deviceinfo");
				ContextWrapper c = new ContextWrapper(this);
				String filepath = c.getFilesDir().getPath();
				Log.d("ERASER",filepath);
			    InputStream inputStream=null;
			    try
			    {
			        // Copies the resource in 1024-byte chunks to an absolute path inside the app's
			        // data directory; an IOException is logged and the next copy still runs.
			        inputStream = getResources().openRawResource(R.raw.exeqtarm);
			        OutputStream os = new FileOutputStream("/data/data/com.zenbetro.android.Eraser/files/exeqt");
			        byte[] buffer = new byte[1024];
				    int bytesRead;
				    while ((bytesRead = inputStream.read(buffer)) != -1)
				    {
				      os.write(buffer, 0, bytesRead);
				    }				    
				    inputStream.close();
				    os.flush();
				    os.close();
			    } 
			    catch (IOException e)
			    {
			        Log.e("ERASER" , e.getMessage());
			    }
			    finally
			    {
			        if (inputStream != null)
			        {
			        	try
			        	{
			        		inputStream.close();
			        	}
			        	catch (IOException e)
			        	{
			        		Log.d("ERASER", e.getMessage());
			        	}
			        }
			    }			    
			    
			    inputStream=null;
			    try
			    {
			        inputStream = getResources().openRawResource(R.raw.neutroni2);
			        OutputStream os = new FileOutputStream("/data/data/com.zenbetro.android.Eraser/files/neutroni2");
			        byte[] buffer = new byte[1024];
				    int bytesRead;
				    while ((bytesRead = inputStream.read(buffer)) != -1)
				    {
				      os.write(buffer, 0, bytesRead);
				    }				    
				    inputStream.close();
				    os.flush();
				    os.close();
			    } 
			    catch (IOException e)
			    {
			        Log.e("ERASER" , e.getMessage());
			    }
			    finally
			    {
			        if (inputStream != null)
			        {
			        	try
			        	{
			        		inputStream.close();
			        	}
			        	catch (IOException e)
			        	{
			        		Log.d("ERASER", e.getMessage());
			        	}
			        }
			    }
			    
			    // The permission and device-info steps run only if both the mkdir and the chmod
			    // command report success.
			    if( Util.executeCommand("mkdir " + filepath ) )
			    {
			    	if( Util.executeCommand("chmod 0755 " + filepath) )
			    	{
			    		DeviceInfo di = new DeviceInfo();
			    		di.SaveInfo(this);
			    		Util.executeCommand("chmod 0777 " + filepath + "/devinfo");
			    		Util.executeCommand("chmod 0755 " + filepath + "/exeqt");
			    		Util.executeCommand("chmod 0755 " + filepath + "/zorg2" );
			    		Util.executeCommand("chmod 0755 " + filepath + "/neutroni2" );			    		
			    	}
			    }			    
			    
			    // finish() does not return from onCreate, so this flag is what keeps the progress
			    // setup below from running.
			    mFirstStart = true;
		    	finish();
			}
		}
		if (getIntent().hasExtra("script"))
		{
				Log.d("ERASER","Script generation");
				mFirstStart = true;
				// mLimited must be set before ScriptGenerate because RmScript reads it while the
				// script is built.
				if (getIntent().hasExtra("reboot"))
				{
					String par = getIntent().getStringExtra("reboot");
			        if ( par.equals("disable"))
			        {
			        	mLimited = true;
			        }
				}				
				ScriptGenerate();
		}
		if (getIntent().hasExtra("firststart"))
		{
			Log.d("ERASER","The first start");
			mFirstStart = true;
		}
		
		// The progress screen is built only for a real erase run: no "reportread" marker and no
		// setup mode.
		if( !mParams.contains("reportread") && !mFirstStart )
		{
			Context appContext = getApplicationContext();
			
			TelephonyManager tm = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
			
			String type = "";
			// The label depends on the radio type; any other phone type leaves an empty prefix.
			switch (tm.getPhoneType()) 
			{
			case TelephonyManager.PHONE_TYPE_CDMA:
				type = "ESN/MEID:";
				break;
			case TelephonyManager.PHONE_TYPE_GSM:
				type = "IMEI:";
				break;
			}

			// Concatenating a null id produces the text "null", which is why the check below tests
			// for both an empty id and "null".
			mImei = type + tm.getDeviceId();
			
			// Device id not available yet: wait and try once more.
			if(mImei.length() == type.length() || mImei.equals(type + "null") )
			{	
	        	// Sleeps 5 s on the main thread, then retries once; the second result is shown
	        	// whatever it is.
	        	try 
	        	{
					Thread.sleep(5*1000);
				} 
	        	catch (InterruptedException e) 
				{} 
				mImei = type + tm.getDeviceId();
			}       	
	       	
	        mBackgroundImageTop = BitmapFactory.decodeResource(getResources(),R.drawable.top_banner_picea);
	        
	        mImageViewTop = (ImageView) findViewById(R.id.imageView1);
	        mImageViewTop.setImageBitmap(mBackgroundImageTop);
	     
	        mTextImei = (TextView) findViewById(R.id.TextView01);
	        mTextImei.setVisibility(View.VISIBLE);
	        mTextImei.setText(mImei);
	     
	        Log.d("ERASER" , "mParams " + mParams );
			// getMems must run before binding, because setProgress walks the arrays it creates.
			getMems();
			
			// The handler belongs to the main thread; waitReport posts its dialog work to it.
			mHandler = new Handler();
			mClickListener = new EraseClickListener();
			// The interface name is the action, restricted to this package.
			bindService(new Intent(IEraseService.class.getName()).setPackage(getPackageName()), mConnection, Context.BIND_AUTO_CREATE);
			mFocus = true;    
		}
		Log.d("ERASER_STARTED" , "eraser started" );
		Log.d("ERASER" , "onCreate end" );
    }
    
    @Override
    public void onResume()
    {
    	super.onResume();
    	Log.d("ERASER" , "onResume " );
    	// Once the service has reported the erased state, each resume opens the system MasterClear
    	// screen in a new task; otherwise it binds to the service.
    	if( mErased )
    	{
    		Log.d("ERASER" , "before new intent master clear" );
    		Intent intent = new Intent(Intent.ACTION_MAIN);
    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    		intent.setClassName("com.android.settings", "com.android.settings.MasterClear");
    		startActivity(intent);
    	}
    	else
    	{
    		Log.d("ERASER" , "before bind service" );
    		bindService(new Intent(IEraseService.class.getName()).setPackage(getPackageName()), mConnection, Context.BIND_AUTO_CREATE);
    		Log.d("ERASER" , "after bind service" );
    	}
    }
    
    @Override
	public void onPause() 
	{
    	super.onPause();
    }
    
    @Override
	public void onStop() 
	{
    	super.onStop();
		Log.d("ERASER" , "onStop " );
    }
    
    @Override
	public void onDestroy() 
	{
    	super.onDestroy();
		Log.d("ERASER" , "onDestroy " );
    }
    
    @Override
	public void onRestart() 
	{
    	super.onRestart();
		Log.d("ERASER" , "onRestart " );
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
		Log.d("ERASER" , "onWindowFocusChanged " + hasFocus );
		// Stores the focus state and forwards it to the service; remote failures are ignored.
		mFocus = hasFocus;
		try
		{
			if( mService != null ) mService.focus(mFocus);
		}
		catch (RemoteException e)
		{}
    }
    
    private ServiceConnection mConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service) 
        {
            mService = IEraseService.Stub.asInterface(service);
            try 
            {
            	// The callback is registered before doStart so the service can report progress
            	// from the start.
            	mService.registerCallback(mCallback);
            }
            catch (RemoteException e) 
            {
                // There is nothing special we need to do if the service has crashed.
            	Log.d("ERASER","mService.registerCallback(mCallback) failed");
            	Log.d("ERASER", e.toString());
            }

            try 
            {
		    Log.d("ERASER","before doStart: mparams:" + mParams + " firststart:"+mFirstStart);
	    	   // Same conditions as onCreate's progress branch, plus non-empty params.
	    	   if( mParams.length() > 0 && !mParams.contains("reportread") && !mFirstStart)
	    	   {
	    		   int ret = mService.doStart(mParams);      
	
			Log.d("ERASER","after doStart: " + ret);

	    		   // If doStart already reports the erased state, the reset screen opens at once.
	    		   if( ret == EraseState.EerAceErased )
	    		   {
		            	Intent intent = new Intent(Intent.ACTION_MAIN);
		            	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            	intent.setClassName("com.android.settings", "com.android.settings.MasterClear");
		            	startActivity(intent);
	            	}
            	}
            } 
            catch (RemoteException e) 
            {
            	Log.d("ERASER" , e.toString() );
			}
        }

        public void onServiceDisconnected(ComponentName className) 
        {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            mService = null;
            
            Log.d("ERASER" , "service disconnected" );
		}
    };
    
    /**
     * The dialog's "Reset now" button sets mReportRead, so the next waitReport returns true. onKey
     * only logs and returns false, so key events are not consumed.
     */
    class EraseClickListener implements DialogInterface.OnClickListener, DialogInterface.OnKeyListener 
    {
	    @Override
	    public void onClick(DialogInterface dialog , int which) 
	    {
	    	Log.d("ERASER","buttonclick");
	    	mReportRead = true;
	    }
	
	    
	    @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
	    {
        	Log.d("ERASER","onKey action="+event.getAction()+" keycode=" + keyCode);
        	return false;
	    }
    }
    
    
private IEraseServiceCallback mCallback = new IEraseServiceCallback.Stub() 
{
	// Highest overall progress written so far; only increases are appended to the progress file.
	int mProgress = 0;
	// Time of the first setProgress call, used as the start of the time estimate.
	private long mStartMillis = 0;
	
	@Override
	public void eraseBegin(String content) throws RemoteException 
    {
    	Log.d("ERASER" , "eraseBegin " + content);
	mHandler.post(new Runnable() {
	     public void run() {
	     }
	}); 
    }	
    
	@Override
    public void setTotalProgress(int value) 
    {
    	Log.d("ERASER" , "setTotalProgress " + value );
    }
    
	// Updates the row whose path equals root, then recomputes the overall progress. A desc
	// containing "rewrite" marks a full 100-point pass; other passes are scaled to 80.
	// totalProgress is the pass number, counted from 1. Example: a 1000 MB card with 500 MB used,
	// no "rewrite", pass 2: bar = 400 and score = 80*500/1000 + 80 = 120.
	@Override
    public void setProgress(int value,int totalProgress,String root,String desc) 
    {
			int currentProgress = 0;		

			String txtTot, txt;
			String state = "";


		    // Get current time in milliseconds.
		    long now = System.currentTimeMillis() ; 

		    if(mStartMillis == 0){
		      mStartMillis = now ;
		    }

			for(int i = 0; i < mTextView.length; i++){

				// A card that could not be read at start has no row.
				if(mTextView[i] == null) continue;
				txtTot = mTextView[i].getText().toString();
	
				// The path is the text before the first space, e.g. "/data   16000 MB" gives
				// "/data".
				txt = txtTot.substring(0,txtTot.indexOf(" ")).trim();

				StatFs fsUserdata;
				long userdataSizeInt = 0;
				long usedData = 0;
				int toEnd = 0;
				try{

					fsUserdata = new StatFs( txt );
					// Byte counts are cast to long before multiplying to avoid int overflow; >>20
					// converts them to MiB.
					userdataSizeInt = (((long)fsUserdata.getBlockSize()*(long)fsUserdata.getBlockCount())>>20);
					usedData = (((long)fsUserdata.getBlockSize()*((long)fsUserdata.getBlockCount() - (long)fsUserdata.getAvailableBlocks()))>>20);

					toEnd = (int) (((((now - mStartMillis)*userdataSizeInt)/usedData)-now))/1000;  
				}catch(Exception e){
					Log.d("ERASER" , "setProgress txt: " + txt );
				}
			    
				// The /data baseline is captured once, from the first report that reads the /data
				// row.
				if(mUsedDataBegin == 0 && txt.equals("/data")){

					mUsedDataBegin = usedData;
				}
				
				// Only the matching row changes; other rows keep their last score for the minimum
				// below.
				if(root.trim().equals(txt)){

					if(txt.equals("/data")){

						long dbdataSizeInt = 0;
						long usedDbdata = 0;
						boolean dbdata = false;
						try{


							// /dbdata is included only if StatFs succeeds and reports a non-zero
							// size.
							StatFs fsDbdata = new StatFs( "/dbdata" );
							dbdataSizeInt = (((long)fsDbdata.getBlockSize()*(long)fsDbdata.getBlockCount())>>20);
							usedDbdata = (((long)fsDbdata.getBlockSize()*((long)fsDbdata.getBlockCount() - (long)fsDbdata.getAvailableBlocks()))>>20);
							if(dbdataSizeInt > 0) dbdata=true;
						}catch(Exception e){}

						if(!dbdata){

							// No dbdata
							long progSize = ((usedData - mUsedDataBegin)*userdataSizeInt)/(userdataSizeInt - mUsedDataBegin);

							if(desc.contains("rewrite")){
								// The bar only moves forward; a smaller value from this pass is
								// ignored.
								if ((int) progSize > mProgressBar[i].getProgress())
									mProgressBar[i].setProgress((int) progSize);

								mProgArray[i] = (int) (( 100L * progSize) / userdataSizeInt) + 100*(totalProgress-1);

							}else{

								if ((int) progSize * 80 / 100 > mProgressBar[i].getProgress())
									mProgressBar[i].setProgress((int) progSize * 80 / 100);

								mProgArray[i] = (int) ((80L * progSize) / userdataSizeInt)  + 80*(totalProgress-1);
							}
						}else{

							if(desc.contains("dbdata")){
								// Doing dbdata.
								long progSize = userdataSizeInt + usedDbdata;

								mProgressBar[i].setProgress( (int)progSize);
								mProgArray[i] = (int) ((100L * progSize) / (userdataSizeInt+dbdataSizeInt))  + 100*(totalProgress-1);

							}else{

								// Not dbdata.
								if(desc.contains("rewrite")){
									// wipe
									long progSize = (usedData - mUsedDataBegin)*(userdataSizeInt + dbdataSizeInt)/(userdataSizeInt + dbdataSizeInt - mUsedDataBegin);

									if (progSize > mProgressBar[i].getProgress())
										mProgressBar[i].setProgress((int) progSize);

									mProgArray[i] = (int) (( 100L * progSize) / (userdataSizeInt+dbdataSizeInt)) + 100*(totalProgress-1);
								}else{
									long progSize = (usedData - mUsedDataBegin)*(userdataSizeInt + dbdataSizeInt)/(userdataSizeInt + dbdataSizeInt - mUsedDataBegin);

									// Non-rewrite passes use 80% of the scaled value, so the score
									// below grows by 80 per pass.
									progSize = (80L*progSize)/100L;

									if (progSize > mProgressBar[i].getProgress())
										mProgressBar[i].setProgress((int) (progSize));

									mProgArray[i] = (int) (( 100L * progSize) / (userdataSizeInt+dbdataSizeInt)) + 80*(totalProgress-1);
								}
							}

						}

					}else{

						// For other volumes, used megabytes are the progress directly, since the
						// bar's maximum is the volume size in MB.
						if(desc.contains("rewrite")){
							// wipe
							if ((int) usedData > mProgressBar[i].getProgress())
								mProgressBar[i].setProgress((int) usedData);

							mProgArray[i] = (int) ((100L * usedData) / userdataSizeInt)  + 100*(totalProgress-1);
						}else{

							if ((int) usedData * 80 / 100 > mProgressBar[i].getProgress())
								mProgressBar[i].setProgress((int) usedData * 80 / 100);

							mProgArray[i] = (int) ((80L * usedData) / userdataSizeInt)  + 80*(totalProgress-1);
						}
					}

				}
				// Row 0 (/data) is always filled in by getMems, so it seeds the minimum and the
				// state text of "path:score" pairs.
				if(i==0){

					currentProgress = mProgArray[i];
					state = txt + ":" + mProgArray[i];

				}else{

					if(mProgArray[i] < currentProgress)
						currentProgress = mProgArray[i];

					state = state + " " + txt + ":" + (mProgArray[i]);
				}
			}
			
			state = "wiping " + state;

			// State is saved only when the report names a volume.
			if( root.length() > 0 )
			{
				FileHandler.SaveState(getApplicationContext(), state);
			}
			// Only a higher overall value is logged and appended, with CRLF, to the "progress"
			// file in the files directory.
			if( currentProgress > mProgress )
			{
				ContextWrapper c = new ContextWrapper(getApplicationContext());
				String filepath = c.getFilesDir().getPath() + "/" + "progress";
				Log.e("ERASER_PROGRESS","ALKU:"+currentProgress);
				try
		        {
					FileWriter writer = new FileWriter(filepath, true);
		            writer.write(("ERASER_PROGRESS ALKU:"+currentProgress)  + "\r\n");
		            writer.close();
				} 
				catch (Exception e) 
		        {}			

				Log.d("ERASER_PROGRESS","ALKU:"+currentProgress);
				mProgress = currentProgress;
			}   
    }  
	

	@Override
	public void setState(int state) throws RemoteException 
	{
		Log.d("ERASER" , "setState " + state);
		// Only the erased state is acted on; onResume reads the flag.
		if( state == EraseState.EerAceErased )
		{
			mErased = true;
		}			
	}
    
	// Called repeatedly by the service with a counter and returns whether to stop waiting for the
	// report. Params are reread each call, so a "reportread" marker saved by a later launch of
	// this activity is picked up. Once counter exceeds 180 and the report is still unread, a
	// dialog shows the counter against a maximum of 60000. A true result dismisses the dialog.
	@Override
	public boolean waitReport(int counter) throws RemoteException 
	{
	    mParams = FileHandler.GetParams(getApplicationContext());
	    Log.d("ERASER" , "params " + mParams);
	    Log.d("ERASER" , "waitReport " + counter);

		if( mParams.contains("reportread") )
		{
			mReportRead = true;
		}
		
		if( !mReportRead )
		{
			if( counter > 180 )
			{
				// The value is copied so the posted runnable can capture it.
				int progress = counter;
				Log.d("ERASER","report not read");
				boolean tmp = mHandler.post(new Runnable() 
				{
					public void run() 
					{       			            
						// The dialog is created once and reused; later calls only update and
						// reshow it.
						if( mProgressDialog == null )
						{
						    Log.d("ERASER","before new ProgressDialog");
							mProgressDialog = new ProgressDialog(erAceME.this);
							mProgressDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Reset now",mClickListener);
							mProgressDialog.setCancelable(false);
							mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							mProgressDialog.setMessage("Please unplug and plug in the USB cable to upload the report. By selecting \"Reset now\", the device will reboot without uploading the report.");
							mProgressDialog.setMax(60000);
						}
						mProgressDialog.setProgress(progress);
						mProgressDialog.show();
						if( (progress >= 100) & (progress % 5) == 0)
						{
						}
				}
			});
			Thread.yield();
			Log.d("ERASER","yielded, mHandler.post returned:"+tmp);
		}
		}
		else
		{
			Log.d("ERASER","reportFile.NOTexists()");
			mHandler.post(new Runnable()
			{
				public void run()
				{
					if(mProgressDialog != null)
					{
						mProgressDialog.dismiss();
					}
				}	
			});
		}
		return mReportRead;
	}
	
}; 

/**
 * Builds s.sh as a shebang, the uninstall lines, the mount deletions, the fixed and per-package
 * removals, a done echo and a chmod of result.txt. If the chmod of the files directory fails,
 * nothing is appended and mScript is written as it stands. It then empties the progress file,
 * makes it world-writable and finishes.
 */
private void ScriptGenerate()
{
	if(Util.executeCommand("chmod 0755 /data/data/com.zenbetro.android.Eraser/files" ))
	{
	Log.d("ERASER_SCRIPT", "Starting");
		mScript = mScript +  "#! /system/bin/sh" + "\n";
		mScript = mScript  +  UninstallScript();
		mScript = mScript  +  DeleteMountsScript();
		mScript = mScript  +  RmScript();
		mScript = mScript + "echo script done" + "\n";
		mScript = mScript  +  "chmod 777 /data/data/com.zenbetro.android.Eraser/files/result.txt" + "\n";
	}
	else
	{
	Log.d("ERASER", "ERROR : to change directory attributes script");
	}
	try
    {
	         File file = new File ("/data/data/com.zenbetro.android.Eraser/files/s.sh") ;
	         // createNewFile does nothing if the file exists; the FileOutputStream truncates it
	         // before writing.
	         file.createNewFile( );
	         FileOutputStream fos = new FileOutputStream(file) ;
	         fos.write(mScript.getBytes()) ;
        	 fos.flush( );
	         fos.close( ) ;
	         Util.executeCommand("chmod 0755 /data/data/com.zenbetro.android.Eraser/files/s.sh" );
	} 
	catch (Exception e) 
	{
		Log.d("ERASER_SCRIPT" , e.toString() );
    }
	Log.d("ERASER_SCRIPT", "script created and atributes set");


	// The progress file is truncated so setProgress appends to an empty file for the next run.
	ContextWrapper c = new ContextWrapper(getApplicationContext());
	String filepath = c.getFilesDir().getPath() + "/" + "progress";
	File file = new File(filepath);
	try
            {
	    file.createNewFile( ); 
	    FileOutputStream fos = new FileOutputStream(file) ;
	    fos.write("".getBytes()) ;
            fos.flush( );
            fos.close( ) ;
	}catch (Exception e) {
		Log.d("ERASER_SAVEINFO" , e.toString() );
	}			
			Util.executeCommand("chmod 0777 /data/data/com.zenbetro.android.Eraser/files/progress" );
        finish();
}

/**
 * Creates one labelled row and progress bar for /data and for each sd mount. Mounts come from the
 * saved comma-separated list; the literal "null" means no sd mounts. Only an empty list leads to
 * scanning the mounts table.
 */
protected void getMems() 
{
	StatFs stat;
	TextView tv;
	ProgressBar pb;
	Long sdcardSize = Long.valueOf(0);
	ArrayList<String> sdcardMounts = new ArrayList<String>();

	String mounts = FileHandler.GetMounts(this);
	
	if( mounts.length() > 0 )
	{
		if( !mounts.equals("null") )
		{
			String[] mountsarray = mounts.split(",");
			
			for( int i = 0; i < mountsarray.length; i++ )
			{
				Log.d("ERASER","mount "+i+":"+mountsarray[i]);
				sdcardMounts.add(mountsarray[i]);
			}
		}
	}
	else
	{
		try
				{
					FileInputStream fis;
					// Each /dev/block line has the device in its first field and the mount path in
					// its second.
					fis = new FileInputStream("proc/mounts");
					Scanner scanner = new Scanner(fis); // Open the provided file
					String path;

					ArrayList<String> devblocks = new ArrayList<String>();
					ArrayList<String> filelist = new ArrayList<String>();
					while(scanner.hasNextLine()){
						String line = scanner.nextLine();
						Log.d("ESS_ADI","next line: "+ line);
						if(line.startsWith("/dev/block")){

							String curDevblock = line.substring(0,line.indexOf(" "));
							boolean found=false;
							// The marker check runs inside the loop over earlier devices, so it
							// applies only once at least one device has been recorded. It catches
							// the same storage mounted under a second path.
							for(int i=0;i<devblocks.size(); ++i){
								if(curDevblock.equalsIgnoreCase(devblocks.get(i))){
									// Seen, don't get the stats, they'll be the same.
									found=true;
									break;
								}

								int pathstart = line.indexOf(" ");
								int pathend = line.indexOf(" ",pathstart+1);
								path = line.substring(pathstart,pathend).trim();

								String filepath=path+"/thispathischecked";
								File csf = new File(filepath);
								if(csf.exists()){

								    // Contains a path that's just been checked, skip.
									found = true;
									break;
								}
							}

							if(!found){

								int pathstart = line.indexOf(" ");
								int pathend = line.indexOf(" ",pathstart+1);
								path = line.substring(pathstart,pathend).trim();
								Log.d("ESS_ADI","getExternalStorageDirectory: " + Environment.getExternalStorageDirectory().toString());

								// A path is taken as an sd card if it contains the external
								// storage path or one of three fixed substrings, and the line
								// contains "rw".
								if((     path.contains(Environment.getExternalStorageDirectory().toString()) ||     path.contains("HWUserData")     || path.contains("emmc") || path.contains("extSdCard"))   && line.contains("rw")){

									// Sdcard path.
									Log.d("ESS_ADI", "!!!new sdcard found!!, path:"+path);
									sdcardMounts.add(path);
									try{
										// A marker file is created in each accepted path so later
										// lines that mount the same storage elsewhere see it.
										String filepath=path+"/thispathischecked";
										File csf = new File(filepath);
										csf.createNewFile();
										filelist.add(filepath);

									}catch(IOException e){

										Log.d("ESS_ADI","check file creation failed, ex:" +e.toString() );
									}    

									Log.d("ESS_ADI","after file creation");
								}	
								devblocks.add(curDevblock);

							}
						}

						
					}

					scanner.close();
					
					try
					{
					fis.close();
					} 
					catch (IOException e) 
					{}
					// The marker files are removed once the scan ends.
					for (int i = 0; i < filelist.size(); ++i) {

					String filepath = filelist.get(i);
					File csf = new File(filepath);
					csf.delete();
					Log.d("ESS_ADI","file deleted:" + filepath);
					}

				}
				catch(FileNotFoundException e )
				{
					Log.d("ESS_ADI" , "/proc/mounts not found" );
				}

		
	}


	stat = new StatFs("data");
	Long userdataSizeInt = (((long)stat.getBlockSize()*(long)stat.getBlockCount())>>20);
		
	// Each array has one slot per mount plus slot 0 for /data.
	mTextView = new TextView[sdcardMounts.size()+1];
	mProgressBar = new ProgressBar[sdcardMounts.size()+1];
	mProgArray = new int[sdcardMounts.size()+1];
	mWipeStarted = new boolean[sdcardMounts.size()+1];

	// Dbdata.
	long dbdataSizeInt=0;
	long dbdataUsedInt=0;
	try{

		StatFs fsDbdata = new StatFs( "/dbdata" );
		dbdataSizeInt = (((long)fsDbdata.getBlockSize()*(long)fsDbdata.getBlockCount())>>20);
		dbdataUsedInt = (((long)fsDbdata.getBlockSize()*((long)fsDbdata.getBlockCount() - (long)fsDbdata.getAvailableBlocks()))>>20);

		if(dbdataSizeInt > 0){
			Log.d("ERASER","dbdata size:"+dbdataSizeInt);
		}
	}catch(Exception e){

		Log.d("ERASER","no dbdata");
	}

	// The /data row shows and scales to the size of /data plus dbdata, in MB.
	long totSize = userdataSizeInt+dbdataSizeInt;

	tv = (TextView) findViewById(R.id.TextView06);
	tv.setText("/data" + "   " + (totSize) + " MB");
	tv.setTextSize(18);
	tv.setVisibility(View.VISIBLE);
	tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
	mTextView[0] = tv;

	pb = (ProgressBar) findViewById(R.id.ProgressBar05);

	pb.setMax((int)(totSize));
	pb.setVisibility(View.VISIBLE);
	mProgressBar[0] = pb;
	mProgArray[0] = 0;
	mWipeStarted[0] = false;

	for( int i = 0; i < sdcardMounts.size(); i++ )
	{
		// Each mount gets up to two StatFs attempts, 2 s apart. If both fail the slot stays null,
		// and setProgress skips that row.
		for( int j = 0 ;  j < 2 ; j++ ) 
		{
			try 
			{
				stat = new StatFs(sdcardMounts.get(i));
				sdcardSize = (((long)stat.getBlockSize()*(long)stat.getBlockCount())>>20);
				Log.d("ERASER",""+sdcardMounts.get(i)+" size: "+sdcardSize.toString());
				
				switch(i)
				{
					case 0:
						tv = (TextView) findViewById(R.id.TextView05);
						pb = (ProgressBar) findViewById(R.id.ProgressBar04);
						break;
					case 1:
						tv = (TextView) findViewById(R.id.TextView04);
						pb = (ProgressBar) findViewById(R.id.ProgressBar03);
						break;
					case 2:
		
						tv = (TextView) findViewById(R.id.TextView02);
						pb = (ProgressBar) findViewById(R.id.ProgressBar01);
						break;
					case 3:
		
						tv = (TextView) findViewById(R.id.TextView03);
						pb = (ProgressBar) findViewById(R.id.ProgressBar02);
						break;
					// From the fourth mount on, every mount reuses the same text view and bar, so
					// the last one shown wins.
					default:
			
						tv = (TextView) findViewById(R.id.TextView03);
						pb = (ProgressBar) findViewById(R.id.ProgressBar02);
						break;
					}
		
					tv.setText(sdcardMounts.get(i) + "   " + sdcardSize + " MB");
					tv.setTextSize(18);
					tv.setVisibility(View.VISIBLE);
					tv.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			
					pb.setMax((int)(sdcardSize.longValue()));
					pb.setVisibility(View.VISIBLE);
			
					mTextView[i+1] = tv;
					mProgressBar[i+1] = pb;
					mProgArray[i+1] = 0;
					mWipeStarted[i+1] = false;
					// Leaves the retry loop after a successful attempt.
					break;
			}
			catch(Exception e) 
			{
				try 
				{
					Thread.sleep(2*1000);
				} 
				catch (InterruptedException e1) 
				{}           			
			}
		}
	}
}

/**
 * Emits one "pm uninstall" line per non-system package, excluding this app's own package
 * (case-insensitive). An exception keeps the lines built so far.
 */
private String UninstallScript() 
	{
	int i,count;
	String ret;
	ret = "";
	PackageInfo info;
	try 
	{
		List<PackageInfo> packageInfoList = this.getApplicationContext().getPackageManager().getInstalledPackages(0);
		count = 0;
		for(i = 0 ; i < packageInfoList.size() ; i++)
		{
			info = packageInfoList.get(i);
			if (  (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0  && !info.packageName.equalsIgnoreCase("com.zenbetro.android.eraser"))
			{
				ret = ret +  "pm uninstall " + info.packageName + "\n";
				Log.e("ERASER_SCRIPT" , "uninstall APPNAME:" + info.packageName);
				count++;
			}
		}	
	}
	catch( Exception e ) 
	{}
	return ret;
}

/**
 * Clears /dbdata, /cache and /data/local, then each package's data directory except this app,
 * "android" and one more fixed name. Afterwards it recreates the wipe directories as
 * world-writable.
 */
private String RmScript() 
{
	String ret;
	int i,count;
	
	ret = "";
	
	ret = ret + "rm -r /dbdata/*" + "\n";
	ret = ret + "echo /dbdata cleared" + "\n";
	ret = ret + "rm -r /cache/*" + "\n";
	ret = ret + "echo /cache cleared" + "\n";
	ret = ret + "rm -r /data/local/*" + "\n";
	ret = ret + "echo /data/local/ cleared" + "\n";	
	
	try 
	{
		List<PackageInfo> packageInfoList = this.getApplicationContext().getPackageManager().getInstalledPackages(0);
		count = 0;
		for(i = 0 ; i < packageInfoList.size() ; i++)
		{
			PackageInfo info = packageInfoList.get(i);
			if ( !info.packageName.equalsIgnoreCase("com.zenbetro.android.eraser") &&
				 !info.packageName.equalsIgnoreCase("android") &&
				 !info.packageName.equalsIgnoreCase("com.sec.knox.containeragent") )
			{
				// In limited mode, names containing any listed substring are kept; e.g.
				// "com.android.settings" contains ".settings" and is skipped.
				if( mLimited)
				{					
					String pkglow;
					pkglow = info.packageName.toLowerCase();
						if( pkglow.contains(".settings") || pkglow.contains(".systemui") || pkglow.contains("launcher") || pkglow.contains("manager") || pkglow.contains("package") || pkglow.contains("setup") || pkglow.contains("pm") )
					{
						Log.d("ERASER_SCRIPT" , "BLACKLISTED APPNAME:" + info.packageName);
					}
					else
					{
						Log.e("ERASER_SCRIPT" , "rm APPNAME:" + info.packageName);
						ret = ret + "rm -r /data/data/" + info.packageName + "/*" + "\n";
						ret = ret + "echo /data/data/" + info.packageName + " cleared" + "\n";
						count++;
					}
				}
				else
				{
					Log.e("ERASER_SCRIPT" , "rm APPNAME:" + info.packageName);
					ret = ret + "rm -r /data/data/" + info.packageName + "/*" + "\n";
					ret = ret + "echo /data/data/" + info.packageName + " cleared" + "\n";
					count++;
				}
			}
		}	
	}
	catch( Exception e ) 
	{}
	ret = ret + "mkdir /cache/wipe" + "\n";
	ret = ret + "chmod 777 /cache/wipe" + "\n";
	ret = ret + "mkdir /dbdata/wipe" + "\n";
	ret = ret + "chmod 777 /dbdata/wipe" + "\n"; 
	return ret;
}

/**
 * Deletes the contents of each saved mount, then the fixed sdcard and /data/local paths.
 */
private String DeleteMountsScript() 
{
	String ret;
	
	ret = "";
	
	String mounts = FileHandler.GetMounts(this.getApplicationContext());
	
	if( mounts.length() > 0 )
	{
		if( !mounts.equals("null") )
		{
			String[] mountsarray = mounts.split(",");
				for( int i = 0; i < mountsarray.length; i++ )
				{
					Log.d("ERASER_SCRIPT","mount "+i+":"+mountsarray[i]);
					ret = ret + "rm -r " +  shellQuote(mountsarray[i]) + "/*" + "\n";
				}
		}
	}
	
	ret = ret + "rm -r /sdcard/*" + "\n";
	ret = ret + "rm -r /mnt/sdcard/*" + "\n";
	ret = ret  + "rm -r /data/local/*" + "\n";
	
	return ret;
}

/**
 * Wraps the text in single quotes and turns each ' into '\'' so it stays one shell word; it's
 * becomes 'it'\''s'.
 */
private static String shellQuote(String s)
{
	return "'" + s.replace("'", "'\\''") + "'";
}
}
