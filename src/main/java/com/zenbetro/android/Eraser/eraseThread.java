/*
 * Runs the erase on its own thread under a screen-bright wake lock. It builds an ordered list of
 * Content handlers, scans and erases with each, and saves a growing text report through
 * FileHandler. Stored state strings make the run resumable: "erased" skips all work and reuses the
 * saved report, and "wiping" reruns only the last handler. It then waits on the callback until the
 * client confirms the report. If phone erasing was requested, it opens the system master-clear
 * screen.
 */
package com.zenbetro.android.Eraser;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Environment;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import com.zenbetro.android.Eraser.content.Content;
import com.zenbetro.android.Eraser.content.FormatMemoryCard;
import com.zenbetro.android.Eraser.content.RemoveCalendar;
import com.zenbetro.android.Eraser.content.RemoveCallLogs;
import com.zenbetro.android.Eraser.content.RemoveContacts;
import com.zenbetro.android.Eraser.content.RemoveContents;
import com.zenbetro.android.Eraser.content.RemoveFavorites;
import com.zenbetro.android.Eraser.content.RemoveMessages;
import com.zenbetro.android.Eraser.content.Wipe;
import com.zenbetro.android.Eraser.util.EraceParams;
import com.zenbetro.android.Eraser.util.FileHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Scanner;

public class eraseThread extends Thread {
	private static final String NEWLINE = "\r\n";
    private Context mContext;
    private boolean mMMCExists = false;
	IEraseServiceCallback mCallback;
	PowerManager.WakeLock mWl;
    private int mReleaseVersionInt;

	
	/**
	 * The callback carries state updates and waitReport polling and is also passed to the Wipe
	 * handler; the context supplies system services and file paths.
	 */
	public eraseThread(IEraseServiceCallback cb, Context context)
	{
		mContext = context;
		mCallback = cb;
	}
	
	@Override
    public void run() {
         erase();
    }

	
	public void erase()
	{
		
	   	Date dt = new Date();
	   	long startTime = dt.getTime();
		Log.d("ERASER", "startTime:" + startTime);
		Log.d("ERASER", "before wakelock");
		android.os.PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
		// Keeps the screen bright and the CPU awake through the erase; the lock is released after
		// the report is finished, before the wait loop.
		mWl = pm.newWakeLock(android.os.PowerManager.SCREEN_BRIGHT_WAKE_LOCK,"My Tag");
		mWl.acquire();
		Log.d("ERASER", "after wakelock");
		String state = FileHandler.GetState(mContext);
		
		String report = "";
		Log.d("ERASER", "state" + state);

		// A run that already finished only reloads the saved report and goes straight to the wait
		// for report deletion.
		if(state.contains("erased")) 
		{
			report = FileHandler.GetReport(mContext);
		}
		else
		{
			ArrayList<Content> handlers = createContentHandlers();
			if(state.contains("wiping")) 
			{
				Log.d("ERASER", "continue wiping");
				report = FileHandler.GetReport(mContext);
				// Resuming from "wiping" runs only the last handler, which createContentHandlers
				// adds as Wipe when phone erasing is on, and appends its report with a line break.
				int scanned = handlers.get(handlers.size() - 1).scan();
				Log.d("ERASER", "scanned " + scanned);
				int erased = handlers.get(handlers.size() - 1).erase();
				Log.d("ERASER", "erased " + erased);
				report += handlers.get(handlers.size() - 1).report() + NEWLINE;
				FileHandler.SaveReport(mContext, report);
			}
			else
			{
				for (int i = 0; i < handlers.size(); ++i) {
		
				
						
						// Each handler is scanned before it is erased, and the report is saved
						// after every handler so an interrupted run keeps what was done.
						int scanned = handlers.get(i).scan();
						Log.d("ERASER", "scanned " + scanned);
						int erased = handlers.get(i).erase();
						Log.d("ERASER", "erased " + erased);
						// Empty reports are skipped, and non-empty ones are appended with no
						// separator added here.
						if ( handlers.get(i).report().length() > 0)
						{
							
							report += handlers.get(i).report();
							
						}
						FileHandler.SaveReport(mContext, report);	
					}
			}
			
			
			Date dt2 = new Date();
		 	long endTime = dt2.getTime();
			Log.d("ERASER_CON", "Endtime:" + endTime);
			// Duration is in whole seconds, truncated: a 125400 ms run gives 125.
			int duration = (int) ((endTime - startTime) / 1000);
			Log.d("ERASER_CON", "duration:" + duration);
			report += "DURATION:" + duration + NEWLINE;
			report += "REPORT_END" +  NEWLINE;
			Log.d("ERASER_REPORT", report);
			
			String filepath;
	    	ContextWrapper c = new ContextWrapper(mContext);
	    	filepath = c.getFilesDir().getPath();
	    	filepath+="/progress";
	
			
			try {
				// The report is first appended to files/progress, then the next block truncates
				// and rewrites the same file, so the file ends up holding just this report.
				FileWriter w = new FileWriter(filepath, true);
				w.write(report);
				w.close();
			}
			catch(Exception e)
			{
			}

			
	
			try {
		 		File file =new File(filepath);
				file.createNewFile();
		         FileOutputStream fOut = new FileOutputStream(file);
		         fOut.write(report.getBytes());
		         fOut.flush();
		         fOut.close();
				
			}
			catch(Exception e)
			{
				Log.d("ERASER_SAVEINFO", e.toString());
				
			}

		}
		 
		 
		
		try {
			mCallback.setState(EraseState.EerAceWaitReportDeletion);
		}
	    catch (RemoteException e) {
	            
	    }
	    Log.d("ERASER", "before wakelock");
	    mWl.release();
		Log.d("ERASER", "after wakelock");
	   	
		Log.d("ERASER", "Before creating progressDialog");
	    boolean b = false;
	    // State "erased" and the final report are saved before waiting, so a restart skips the
	    // erase and reuses this report.
	    FileHandler.SaveState(mContext, "erased");
	    FileHandler.SaveReport(mContext, report);
	    // Polls once a second for up to 60000 passes, about 16.7 hours, and logs the report every
	    // 30 passes. waitReport is not called on pass 0. The loop sends EerAceErased and ends on
	    // the pass after waitReport returns true.
	    for (int i = 0; i < 60000; ++i) {
	    		if ((i % 30) == 0)
	    		{
	    			Log.d("ERASER_REPORT", report);
	    		}
	    		if (b == false)
	    		{
					Log.d("ERASER", "wait report file deletion " + i);
					
					try {
						Thread.sleep(1000);
					} 
					catch (InterruptedException ie) 
					{	
					}
			
					try {
						if (i > 0)
						{
							b = mCallback.waitReport(i);
						}
					}
				    catch (RemoteException e) {
				            
				    }
				}
				else
				{
					Log.d("ERASER", "report read");
					try {
						mCallback.setState(EraseState.EerAceErased);
					}
				    catch (RemoteException e) {
				            
				    }	
					break;
				}
			}
			
			try {
				// The master-clear screen is opened after the loop whether or not the report was
				// confirmed, as long as phone erasing was requested.
				if (EraceParams.erasePhone())
				{
					try
					{
						Log.d("ERASER_REPORT_READ", "masterclear");
						Intent mainIntent = new Intent(Intent.ACTION_MAIN);
						mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mainIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

						// Targets the Settings app's MasterClear activity by explicit class name;
						// if it cannot be started, the exception is only logged.
						mainIntent.setClassName("com.android.settings", "com.android.settings.MasterClear");
	    		
						mContext.startActivity(mainIntent);
						Log.d("ERASER", "after start activity");
					}
					catch (Exception ex)
					{
						Log.d("ERASER", "start masterclear activity fails: " + ex.toString());
					}
				}
			}
			catch (Exception e)
			{
				
			}
			
		
		
		}

	/**
	 * Silences the ringer, collects storage mount paths and returns the ordered handler list.
	 * Mounts come from FileHandler when that string is non-empty, with a stored "null" meaning
	 * none; otherwise they come from scanning proc/mounts.
	 */
	ArrayList<Content> createContentHandlers()
	{
		AudioManager am = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
		am.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		Log.d("ERASER_STARTED", "eraser started");
		Log.d("ERASER", "createContentHandlers " + Thread.currentThread().getId());
		Log.d("ERASER", "erasePhone " + EraceParams.erasePhone());
		Log.d("ERASER", "eraseMemCard " + EraceParams.eraseMemoryCard());

		
		
		ArrayList<String> sdcardMounts = new ArrayList<String>();
		String state = FileHandler.GetState(mContext.getApplicationContext());
		// An empty state marks a first run and is saved as "started"; the local copy stays empty,
		// which still allows memory-card formatting below.
		if (state.length() == 0)
		{
			FileHandler.SaveState(mContext.getApplicationContext(), "started");
		}
		String mountPoints[] = null;
		String mounts = FileHandler.GetMounts(mContext.getApplicationContext());

		
		if (mounts.length() > 0)
		{
			if (!mounts.equals("null"))
			{
				mountPoints = mounts.split(",");
			
				for (int i = 0; i < mountPoints.length; ++i) {
					Log.d("ERASER", "mount " + i + ":" + mountPoints[i]);
					
					// Ordering rule: a path longer than the current first entry goes to the end,
					// otherwise it becomes the first entry; paths of lengths 5, 2 and 3 end up
					// ordered 2, 5, 3.
					if(sdcardMounts.size() > 0)
					{
						if(mountPoints[i].length() > sdcardMounts.get(0).length())
						{
						    Log.d("ERASER", "added to last");
							sdcardMounts.add(mountPoints[i]);
						}
						else
						{
						    Log.d("ERASER", "added to first");
							sdcardMounts.add(0, mountPoints[i]);
						}
					}
					else
					{
					    Log.d("ERASER", "first in the list");
						sdcardMounts.add(mountPoints[i]);
					}
				}
			}	
		}
		else
		{
				

			try {
				FileInputStream fis = new FileInputStream("proc/mounts");

				Scanner s = new Scanner(fis);
				
				
				ArrayList<String> devblocks = new  ArrayList<String>();
				ArrayList<String> filelist = new  ArrayList<String>();
				while (s.hasNextLine())
				{
				    String line = s.nextLine();
				    Log.d("ESS_ADI", "next line: " + line);

				    // Only /dev/block lines are considered, and each device is handled once:
				    // curDevblock is the text before the first space, compared case-insensitively
				    // with devices already seen.
				    if (line.startsWith("/dev/block"))
				    {
				        String curDevblock = line.substring(0, line.indexOf(" "));
				        boolean found = false;
						for (int i =0; i < devblocks.size(); i++)
						{
						    if (curDevblock.equalsIgnoreCase(devblocks.get(i) ))
						    {
						    	found = true;
						        break;
						    }
							// Inside the duplicate check, a mount whose path already holds the
							// thispathischecked marker also counts as seen; this runs only when
							// devblocks is non-empty.
							int s1 = line.indexOf(" ");
							int s2 = line.indexOf(" ", s1 + 1);
							String path = line.substring(s1, s2).trim();
							String filepath = path + "/thispathischecked";
 							File tmpfile = new File(filepath);
	  						
	  						if (tmpfile.exists())
	  						{
	  							Log.d("ESS_ADI", "file found");
	   							found = true;
	  							break;
	  						}
				            
				        }
				        
				        if (found == false)
				        {
				        	int s1 = line.indexOf(" ");
							int s2 = line.indexOf(" ", s1 + 1);
							String path = line.substring(s1, s2);
							
							// There might be a space on right side?
					    	path = path.trim();
					    	
					    	Log.d("ESS_ADI", "getExternalStorageDirectory: " + Environment.getExternalStorageDirectory().toString());
					    	
  							// A path qualifies if it contains the external-storage directory or
  							// one of the three fixed names, and the line contains "rw" anywhere.
  							if (path.contains(Environment.getExternalStorageDirectory().toString()) ||
  									path.contains("HWUserData") || path.contains("emmc") ||
  									path.contains("extSdCard"))
  							{
  							    Log.d("ESS_ADI", "contains getExternalStorageDirectory or HWUserData or emmc or extSdCard");
  							    
	  					    if (line.contains("rw"))
	  					    {
	  					    	Log.d("ESS_ADI", "!!!new sdcard found!! : " + path);
	  						    
		  						if(sdcardMounts.size() > 0)
		  						{
		  							if(path.length() > sdcardMounts.get(0).length())
		  							{
		  								Log.d("ESS_ADI", "added to last");
		  								sdcardMounts.add(path);
		  							}
		  							else
		  							{
		  								Log.d("ESS_ADI", "added to first");
		  								sdcardMounts.add(0, path);
		  							}
		  						}
		  						else
		  						{
		  							Log.d("ESS_ADI", "first in the list");
		  							sdcardMounts.add(path);
		  						}
		  						
		  						try
		  						{
		  							String filepath = path + "/thispathischecked";
		  							File tmpfile = new File(filepath);
		  				
		  							// A marker file is created in each accepted path so a later
		  							// line mounting the same directory is recognised at the check
		  							// above; all markers are deleted after the scan.
		  							tmpfile.createNewFile();
		  							filelist.add(filepath);
		  						}
		  						catch(IOException ioe)
		  						{
							    	Log.d("ESS_ADI", "check file creation failed, ex:" + ioe.toString());	
		  						}
					    	   Log.d("ESS_ADI", "after file creation");
	  					    }
  							}
				        	
	  			        // Devices are recorded even when their path was rejected, so later lines
	  			        // for the same device are skipped.
	  			        devblocks.add(curDevblock);
				        }
				    }

				}
				s.close();
				try {
					fis.close();
				} catch (IOException e) {
				}

				for (int i =0; i < filelist.size(); i++)
				{
					String filepath = filelist.get(i);
					File tmpfile = new File(filepath);
			    	tmpfile.delete();
	  				Log.d("ESS_ADI", "file deleted:" + filepath);
	  			}
	   	}
	    catch ( FileNotFoundException notFound) {
	    	Log.d("ESS_ADI", "/proc/mounts not found");
	    	
	    }	

		}
		
		Log.d("ERASER", "app folder: " + mContext.getFilesDir());
		Log.d("ERASER", "external sotrage " + Environment.getExternalStorageDirectory().toString());
		mMMCExists = sdcardMounts.size() > 0;
		Log.d("ERASER", "mmcExists " + mMMCExists);
		
		
		ArrayList<Content> handlers = new ArrayList<Content>();
		// Handlers run in list order, and none are added unless phone erasing is requested.
		if (EraceParams.erasePhone())
		{
			handlers.add(new RemoveCalendar(mContext));
			handlers.add(new RemoveContacts(mContext));
			handlers.add(new RemoveCallLogs(mContext));
			handlers.add(new RemoveFavorites(mContext));
			handlers.add(new RemoveMessages(mContext));
			handlers.add(new RemoveContents(mContext));
			// FormatMemoryCard is added only when the state is neither "wiping" nor "erased",
			// memory-card erasing is requested and a mount was found, so a resumed run does not
			// format again.
			if(state.contains("wiping") == false)
			{
				if(state.contains("erased") == false)
				{
					if (EraceParams.eraseMemoryCard())
					{
						if (mMMCExists)
						{
							handlers.add(new FormatMemoryCard(sdcardMounts, mReleaseVersionInt));
						}
					}

				}
			}
			// Wipe is always added last, which the resume path in erase relies on.
			handlers.add(new Wipe(mContext, mCallback, sdcardMounts, mReleaseVersionInt));
			
		}
		return handlers;
	}
	
	
	/**
	 * Builds "BME:P:" followed by the phone and memory-card wipe counts, the phone flag, the
	 * memory-card flag (1 only if requested and a mount exists), the SIM wipe count and a fixed 0,
	 * comma-separated and ended with CRLF.
	 */
	private String appendEraceParameters(){
		
		String params = "";

		params += "BME:P:";
		params += EraceParams.phoneWipeCount();
		params += ",";
		params += EraceParams.memoryCardWipeCount();
		params += ",";
		if (EraceParams.erasePhone())
			params += "1";
		else
			params += "0";
		

		params += ",";
		
		Log.d("ERASER22", "EraseReport: EraceParams.eraseMemoryCard():" + EraceParams.eraseMemoryCard() + " mmcexists:" + mMMCExists);
		
		if (EraceParams.eraseMemoryCard() && mMMCExists)
			params += "1";
		else
			params += "0";
		
		
		params += ",";
		
		params += EraceParams.simCardWipeCount();
		params += ",";
		params += 0;
		
		params += NEWLINE;
		return params;
	}	
	
	
}
