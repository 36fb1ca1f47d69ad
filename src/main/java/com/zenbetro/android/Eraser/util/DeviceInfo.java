/*
 * Builds a profile of the device and writes it as "key:value" lines, each ending in CRLF, to a
 * file named devinfo in the app's private files directory. SaveInfo reads the manufacturer and
 * Android release from /system/build.prop and picks writable storage mounts from the mount table.
 * It also measures those mounts and the data partition, reads the device ID (falling back to the
 * Wi-Fi MAC), lists installed non-system packages and switches airplane mode on. For each chosen
 * mount, CreateCheckFile writes a small file holding a per-call random UUID and queues its path.
 * startScan then opens a MediaScannerConnection, and the two callbacks scan the queued files one
 * at a time through the shared index ArrIndex. revisionInt is set first because it decides which
 * mounts count and where check files go.
 */
package com.zenbetro.android.Eraser.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

public class DeviceInfo implements MediaScannerConnection.MediaScannerConnectionClient
{
	/**
	 * Paths of check files in the order CreateCheckFile queued them; entries are never removed, so
	 * repeated SaveInfo calls on one instance keep appending.
	 */
	private ArrayList<String> medScannerList = new ArrayList<String>();

	/**
	 * Created by startScan and set back to null by onScanCompleted once the last queued file has
	 * been scanned.
	 */
	private MediaScannerConnection conn = null;
	/**
	 * Position in medScannerList of the file being scanned; only onScanCompleted moves it, and
	 * nothing resets it.
	 */
	private int ArrIndex = 0;

	/**
	 * Release as a small integer, such as 44 for "4.4"; stays 0 when build.prop can't be read or
	 * has no release line, which fails both the >= 42 and >= 44 tests.
	 */
	private int revisionInt = 0;
	/**
	 * Kept from SaveInfo because startScan needs a context to build the scanner connection.
	 */
	private Context appContext = null;

	/**
	 * Runs every step on the calling thread and can sleep up to about 8 seconds while waiting for
	 * Wi-Fi; the devinfo file is written last, after scanning has been started.
	 */
	public void SaveInfo(Context context)
	{
		appContext = context;
		String devinfo = "";

		String manufacturer = "";
		String model = "";
		String revision = "";
		
		ArrayList<String> sdcardSizes = new ArrayList<String>();
		ArrayList<String> sdcardPaths  = new ArrayList<String>();
		
		// One UUID per call, written into every check file and as the rnd line of devinfo, so a
		// check file found on a storage can be matched to this report.
		final String rnd = UUID.randomUUID().toString();

		Long sdcardSizeInt = new Long(0);
		
		ArrayList<String> sdcardMounts = new ArrayList<String>();
		
		// -----------------------------------------------------------------------------
		// manufacturer, revision
		try
		{
			// Only lines starting with the two keys are used, taking the text after the first '=';
			// if a key repeats, the last line wins.
			File file = new File("/system/build.prop");
			Scanner fileScanner = new Scanner(file);

			while (fileScanner.hasNextLine())
			{
				String line = fileScanner.nextLine();

				if (line.startsWith("ro.product.manufacturer"))
				{
					manufacturer = line.substring(line.indexOf("=") + 1);
					manufacturer = manufacturer.trim();
					
					continue;
				}

				if (line.startsWith("ro.build.version.release"))
				{
					revision = line.substring(line.indexOf("=") + 1);
					revision = revision.trim();
					
					revision = "Android OS, " + revision;

					Log.d("ESS_ADI","ReleaseVersion: " + revision);
				}
			}

			fileScanner.close();
			// The prefix added above is stripped again, and ".0" guarantees a digit after the
			// first dot: "Android OS, 10" becomes "10.0". An empty revision gives ".0", whose dot
			// is at offset 0, so the test below skips parsing.
			String release = revision.replaceAll("[^0-9.]", "") + ".0";
			int dotOffset = release.indexOf(".");

			if (dotOffset > 0)
			{
				// The number before the first dot and the digit after it are used. For example,
				// "4.2.2" gives 42, "4.4" gives 44 and "10" gives 100, while no release leaves 0.
				revisionInt = Integer.parseInt(release.substring(0, dotOffset) + release.charAt(dotOffset + 1));
				
				Log.d("ESS_ADI","ReleaseVersionInt: " + revisionInt);
			}
		}
		catch (IOException e)
		{
			Log.d("ESS_ADI",e.toString());
		}

		// -----------------------------------------------------------------------------
		// sdcard sizes, paths, etc.

		try
		{
			// Each mount line reads "device mountpoint type options ...", so every branch takes
			// the mount point as the text between the first and second spaces. The first branch
			// whose device prefix matches handles the line.
			FileInputStream fis = new FileInputStream("proc/mounts");
			Scanner scanner = new Scanner(fis);
			// devblocks holds block devices already seen, so a device mounted at several points is
			// judged once; filelist holds marker files made here, removed after the loop.
			ArrayList<String> devblocks = new ArrayList<String>();
			ArrayList<String> filelist = new ArrayList<String>();

			while(scanner.hasNextLine())
			{
				String line = scanner.nextLine();
				
				Log.e("ESS_ADI_MOUNT", line);
				
				if(line.startsWith("/dev/block"))
				{
					Log.d("ESS_ADI","line starts with devblock");
					
					String curDevblock = line.substring(0,line.indexOf(" "));
					
					boolean found = false;
					// A device seen before ends the search at once. Otherwise a marker file in
					// this line's mount point also counts as seen, which catches the same storage
					// reached through another device node. With devblocks empty the body never
					// runs, so the first /dev/block line is always judged.
					for(int i = 0; i < devblocks.size();i++)
					{
						if(curDevblock.equalsIgnoreCase(devblocks.get(i)))
						{
							Log.d("ESS_ADI","curdevblock found: " + curDevblock + " :: " + devblocks.get(i));
							found = true;
							break;
						}
						
						// a marker file in the mount point means this storage was already registered
						int pathstart = line.indexOf(" ");
						Log.d("ESS_ADI","pathstart: " + pathstart);
						int pathend = line.indexOf(" ",pathstart + 1);
						Log.d("ESS_ADI","pathend: " + pathend);
						
						String path = line.substring(pathstart,pathend).trim();
						Log.d("ESS_ADI","path: " + path);
						String filepath = (path + "/thispathischecked");
						File checkpath = new File(filepath);
						if (checkpath.exists())
						{
							Log.d("ESS_ADI","file found");
							found = true;
							break;
						}
					}

					if (!found)
					{
						Log.d("ESS_ADI","curdevblock not found");
						int pathstart = line.indexOf(" ");
						Log.d("ESS_ADI","pathstart: " + pathstart);
						int pathend = line.indexOf(" ",pathstart + 1);
						Log.d("ESS_ADI","pathend: " + pathend);
						
						String path = line.substring(pathstart,pathend).trim();
						Log.d("ESS_ADI","path: " + path);
						Log.d("ESS_ADI","getExternalStorageDirectory: " + Environment.getExternalStorageDirectory().toString());
						// The path qualifies if it contains the primary external storage path,
						// "HWUserData" or "emmc", or contains "sdcard" or "external" in any case;
						// "/storage/extSdCard" passes through "sdcard".
						if(
								path.contains(Environment.getExternalStorageDirectory().toString()) ||
								path.contains("HWUserData") || 
								path.contains("emmc") ||
								path.toLowerCase().contains("sdcard") ||
								path.toLowerCase().contains("external"))
						{
							Log.d("ESS_ADI","contains getExternalStorageDirectory or HWUserData or emmc or extSdCard or /mnt/shell/emulated");
							// A substring test over the whole line for "rw", which the options
							// field holds for a read-write mount.
							if(line.contains("rw"))
							{
								Log.d("ESS_ADI","!!!new sdcard found!!");
								
								sdcardMounts.add(path);
								
								try {
									String filepath = (path + "/thispathischecked");
									
									File checkpath = new File(filepath);
									// The marker lets later /dev/block lines with this mount point
									// be caught by the existence check above; it is deleted once
									// the table has been read.
									checkpath.createNewFile();
									filelist.add(filepath);
								}
								catch (IOException ex)
								{
									Log.d("ESS_ADI","check file creation failed, ex:" + ex.toString());
								}
								Log.d("ESS_ADI","after file creation");
							}
						}
						// Recorded whether or not the path qualified, so the device is never
						// judged twice.
						devblocks.add(curDevblock);
					}
				}
				else if(line.startsWith("/data/media") && revisionInt >= 42 && !manufacturer.toLowerCase().contains("samsung"))
				{
					Log.d("ESS_ADI","startswith /data/media");
					int pathstart = line.indexOf(" ");
					Log.d("ESS_ADI","pathstart: " + pathstart);
					int pathend = line.indexOf(" ",pathstart + 1);
					Log.d("ESS_ADI","pathend: " + pathend);
					
					String path = line.substring(pathstart,pathend).trim();
					Log.d("ESS_ADI","path: " + path);
					Log.d("ESS_ADI","getExternalStorageDirectory: " + Environment.getExternalStorageDirectory().toString());
					
					if(path.equals(Environment.getExternalStorageDirectory().toString())) 
					{
						Log.d("ESS_ADI","equals getExternalStorageDirectory");
						if(line.contains("rw"))
						{
							Log.d("ESS_ADI","!!!new sdcard found!!");
							
							sdcardMounts.add(path);
							
							try {
								String filepath = (path + "/thispathischecked");
								
								File checkpath = new File(filepath);
								checkpath.createNewFile();
								filelist.add(filepath);
							}
							catch (IOException ex)
							{
								Log.d("ESS_ADI","check file creation failed, ex:" + ex.toString());
							}
							Log.d("ESS_ADI","after file creation");
						}
					}
				}
				else if(line.startsWith("/dev/fuse"))
				{
						Log.d("ESS_ADI","curdevblock not found");
						int pathstart = line.indexOf(" ");
						Log.d("ESS_ADI","pathstart: " + pathstart);
						int pathend = line.indexOf(" ",pathstart + 1);
						Log.d("ESS_ADI","pathend: " + pathend);
						
						String path = line.substring(pathstart,pathend).trim();
						Log.d("ESS_ADI","path: " + path);
						if(!path.contains(Environment.getExternalStorageDirectory().toString()) && !path.contains("sdcard"))
							continue;
						Log.d("ESS_ADI","contains: " + Environment.getExternalStorageDirectory().toString() + " or sdcard");
						if(line.contains("rw"))
						{
							int pathBlCount = 0;
							int pathBlSize = 0;
							int pathBlFree = 0;
							
							int intStorageBlCount = 0;
							int intStorageBlSize = 0;
							int intStorageBlFree = 0;
							
							try
							{
								StatFs statFs = new StatFs(path);
								
								pathBlCount = statFs.getBlockCount();
								pathBlSize = statFs.getBlockSize();
								pathBlFree = statFs.getFreeBlocks();
								
								Log.d("ESS_ADI", path + " : " + pathBlCount + " " + pathBlSize + " " + pathBlFree);
							}
							catch (Exception ex)
							{
								Log.d("ESS_ADI","Statfs :" + ex.toString());
							}
							
							// Written before the size comparison, so the check file is created and
							// queued even when this mount is not added below.
							CreateCheckFile(path, rnd);
							
							String sdmntpath="";
							for (int g=0; g < 2; g++) 
							{
								if(g==0)
									sdmntpath = "mnt/int_storage";
								if(g==1)
									sdmntpath = "internal_sd";	
								
								try
								{
									// If this StatFs fails on the second pass, the values from the
									// first pass stay and are compared again.
									StatFs statFs = new StatFs(sdmntpath);
									
									intStorageBlCount = statFs.getBlockCount();
									intStorageBlSize = statFs.getBlockSize();
									intStorageBlFree = statFs.getFreeBlocks();
									
									Log.d("ESS_ADI", "mnt/int_storage" + " : " + intStorageBlCount + " " + intStorageBlSize + " " + intStorageBlFree);
								}
								catch (Exception ex)
								{
									Log.d("ESS_ADI","Statfs :" + ex.toString());
								}
								
								if(pathBlCount > 0 && pathBlCount == intStorageBlCount && pathBlSize == intStorageBlSize
									&& Math.abs(pathBlFree - intStorageBlFree) < 100)
								{
									Log.d("ESS_ADI","!!!fused " + sdmntpath + " found!!, path=" + path);
									
									sdcardMounts.add(path);
									break;
								}
							}
						}
				}
				else if(line.startsWith("/mnt/media_rw"))
				{
					Log.d("ESS_ADI","line starts with devblock");
					
					int pathstart = line.indexOf(" ");
					Log.d("ESS_ADI","pathstart: " + pathstart);
					int pathend = line.indexOf(" ",pathstart + 1);
					Log.d("ESS_ADI","pathend: " + pathend);
					
					String path = line.substring(pathstart,pathend).trim();
					Log.d("ESS_ADI","path: " + path);
					
					if(path.toLowerCase().contains("sdcard"))
					{
						if(line.contains("rw"))
						{
							Log.d("ESS_ADI","!!!new sdcard found!!");
							
							sdcardMounts.add(path);
							
							try {
								String filepath = (path + "/thispathischecked");
								
								File checkpath = new File(filepath);
								checkpath.createNewFile();
								filelist.add(filepath);
							}
							catch (IOException ex)
							{
								Log.d("ESS_ADI","check file creation failed, ex:" + ex.toString());
							}
							Log.d("ESS_ADI","after file creation");
						}
					}
				}
			}

			scanner.close();
			
			try
			{
				fis.close();
			}
			catch (IOException ex){}
			
			// Markers are removed only after the whole table is read, so they stay visible to the
			// seen-before check for every line.
			for(int i = 0; i <filelist.size(); i++ )
			{
				String filepath = filelist.get(i);
				
				File filetodel = new File(filepath);
				filetodel.delete();
				
				Log.d("ESS_ADI","file deleted:" + filepath);
			}
		}
		catch (FileNotFoundException e)
		{
			Log.d("ESS_ADI", "/proc/mounts not found");
		}
		
		// Size is block size times block count, cast to long first so large storages don't
		// overflow int; 4096 × 7,800,000 gives 31,948,800,000 bytes. The sum becomes mcs, and a
		// path listed twice is counted twice.
		for(int i = 0; i < sdcardMounts.size(); i++)
		{
			StatFs fsSdcard = new StatFs(sdcardMounts.get(i));
			Long sdcardSize = (long)fsSdcard.getBlockSize() * (long)fsSdcard.getBlockCount();
			
			sdcardSizeInt = sdcardSizeInt + sdcardSize;
			
			Log.d("ESS_ADI",sdcardMounts.get(i) + " size:" + sdcardSize.toString());
			
			sdcardSizes.add(sdcardSize.toString());
			sdcardPaths.add(sdcardMounts.get(i));
		}

		String sdcardSizeSum = sdcardSizeInt.toString();
		// -----------------------------------------------------------------------------
		
		String userdataSize = "";
		
		{
			// Size in bytes of the partition behind the relative path "data", reported as phs.
			StatFs fsUserdata = new StatFs("data");
			Long userdataSizeInt = Long.valueOf((long)fsUserdata.getBlockSize() * (long)fsUserdata.getBlockCount());
			userdataSize = userdataSizeInt.toString();
			Log.d("ESS_ADI",userdataSize);
		}

		model = Build.MODEL;

		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String IMEI = tm.getDeviceId();
		
		String PhoneType = "";

		// Phone types other than these four leave PhoneType empty.
		switch (tm.getPhoneType())
		{
		case TelephonyManager.PHONE_TYPE_CDMA:
			PhoneType = "CDMA";
			break;
		case TelephonyManager.PHONE_TYPE_GSM:
			PhoneType = "GSM";
			break;
		case TelephonyManager.PHONE_TYPE_SIP:
			PhoneType = "SIP";
			break;
		case TelephonyManager.PHONE_TYPE_NONE:
			PhoneType = "None";
			break;
		}
		
		try
		{
			// With no device ID, Wi-Fi is switched on if needed and polled up to 20 times, 400 ms
			// apart, before the MAC address replaces it and typ becomes WiFiMAC. Any exception
			// here is only logged, leaving IMEI and PhoneType as they were at that point.
			if(IMEI == null || IMEI.equalsIgnoreCase("null") || IMEI.isEmpty())
			{
				WifiManager wimanager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
				
				Log.d("ESS_ADI","after wifi getSystemService");
				
				if(!wimanager.isWifiEnabled())
					wimanager.setWifiEnabled(true);
				
				for(int m = 0; !wimanager.isWifiEnabled() && m < 20; m++)
				{
					Log.d("ESS_ADI","!wimanager.isWifiEnabled()");
					
					Thread.sleep(400);

					Log.d("ESS_ADI","Wifi Enabled? : " + "max :" + m);
				}
				
				IMEI = wimanager.getConnectionInfo().getMacAddress();
				
				if(!IMEI.equalsIgnoreCase("null") && !IMEI.isEmpty())
					PhoneType="WiFiMAC";
			}
		}
		catch(Exception ex)
		{
			Log.d("ESS_ADI",ex.toString());
		}
		
		// ----------------------------------------------------------------------------------------
		// Build string
		String delimiter = "\r\n";

		devinfo = devinfo + "apk_version:" + Util.buildNumber(appContext) + delimiter;
		devinfo = devinfo + "man:" + manufacturer + delimiter;
		devinfo = devinfo + "mod:" + model + delimiter;
		devinfo = devinfo + "rev:" + revision + delimiter;
		devinfo = devinfo + "ime:" + IMEI + delimiter;
		devinfo = devinfo + "typ:" + PhoneType + delimiter;
		devinfo = devinfo + "phs:" + userdataSize + delimiter;
		
		Log.e("ESS_ADI_DEVINFO", "man:" + manufacturer);
		Log.e("ESS_ADI_DEVINFO", "mod:" + model);
		Log.e("ESS_ADI_DEVINFO", "rev:" + revision);
		Log.e("ESS_ADI_DEVINFO", "ime:" + IMEI);
		Log.e("ESS_ADI_DEVINFO", "typ:" + PhoneType);
		Log.e("ESS_ADI_DEVINFO", "phs:" + userdataSize);


		// sdN and ptN share the index n because sdcardSizes and sdcardPaths were filled in the
		// same loop.
		for(int n =0; n< sdcardSizes.size(); n++)
		{
			Log.e("ESS_ADI_DEVINFO", "sd" + n + ":" + sdcardSizes.get(n));
			
			devinfo = devinfo + "sd" + n + ":" + sdcardSizes.get(n) + delimiter;
		}
		
		Log.e("ESS_ADI_DEVINFO", "mcs:" + sdcardSizeSum);
		devinfo = devinfo + "mcs:" + sdcardSizeSum + delimiter;
		
		String mounts = "null";
		
		for(int n =0; n< sdcardPaths.size(); n++)
		{
			Log.d("ESS_ADI",sdcardPaths.get(n));
			// Each chosen path gets its check file rewritten and queued again, so a FUSE path
			// already handled above appears twice in medScannerList.
			CreateCheckFile(sdcardPaths.get(n), rnd);

			Log.e("ESS_ADI_DEVINFO", "pt" + n + ":" + sdcardPaths.get(n));
			
			devinfo = devinfo + "pt" + n + ":" + sdcardPaths.get(n) + delimiter;
			
			// True when the path contains "ext" anywhere: "/storage/extSdCard" gives true and
			// "/storage/sdcard0" gives false.
			devinfo = devinfo + "removable" + n + ":" + (sdcardPaths.get(n).contains("ext")) + delimiter;
			
			// Comma-joined list of the chosen paths, or the literal "null" when none was found,
			// handed to FileHandler.SaveMounts.
			if(n==0)
				mounts = sdcardPaths.get(n);
			else
				mounts = mounts + "," + sdcardPaths.get(n);
		}
		
		Log.d("ESSADI", "save sdmounts " + mounts);
		
		FileHandler.SaveMounts(appContext, mounts);

		Log.e("ESS_ADI_DEVINFO", "rnd:" + rnd);
		devinfo = devinfo + "rnd:" + rnd + delimiter;

		try {
			// A non-empty result means rooted, and its text follows the ISROOTED line; any
			// exception adds nothing.
			String rootMethods = Root.isDeviceRooted();
			if (rootMethods.length() > 0) {
				Log.e("ESS_ADI_DEVINFO", "ISROOTED");
				Log.e("ESS_ADI_DEVINFO", rootMethods);
				devinfo = devinfo + "ISROOTED" + delimiter;
				devinfo = devinfo + rootMethods + delimiter;
			}
		} catch (Exception ex) {
		}
		
		// adiOutput, holding APP_START, one APPNAME line per non-system package other than this
		// app, and APP_END, is only logged. devinfo receives only APP_END, plus KNOX_DETECTED when
		// a listed package name contains "sec_container_1".
		String adiOutput = "";
		{
			boolean knox = false;
			adiOutput = adiOutput + "APP_START" + delimiter;
			try
			{
				final PackageManager pm = context.getPackageManager();

				List<PackageInfo> packageInfoList = pm.getInstalledPackages(0);
				
				int count = 0;
				for (int i = 0; i < packageInfoList.size(); i++) 
				{
					PackageInfo pInfo = packageInfoList.get(i);
					
					boolean isSystemPackage =(pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) !=0;
						if(!isSystemPackage && !pInfo.packageName.equalsIgnoreCase("com.zenbetro.android.eraser"))
						{
							adiOutput = adiOutput + "APPNAME:" + pInfo.packageName + delimiter;
							if(pInfo.packageName.contains("sec_container_1"))
							{
								knox = true;
							}
							
							count++;
						}
				}
				
			}
			catch (Exception ex) 
			{
			}
			finally
			{
				// In finally so both APP_END lines are added even when listing the packages
				// throws.
				adiOutput = adiOutput + "APP_END" + delimiter;
				devinfo = devinfo + "APP_END" + delimiter;
			}
			
			if(knox)
			{
				Log.e("ESS_ADI_DEVINFO", "KNOX_DETECTED");
				devinfo = devinfo + "KNOX_DETECTED" + delimiter;
			}
		}
		
		Log.e("ESS_ADI_DEVINFO", adiOutput);
		
		try
		{
			// Writes the airplane-mode setting and then broadcasts the change; any failure is
			// ignored and the report is still written.
			Settings.System.putInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
			Log.d("ESS_ADI","Airplanemode on");
			
			Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
			intent.putExtra("state", 1);
			context.sendBroadcast(intent);
			
			Log.d("ESS_ADI","Airplanemode broadcast ");
		}
		catch (Exception ex){}
		
		// Scanning runs through the callbacks, so it may still be going on when the devinfo file
		// is written below.
		this.startScan();

		// ----------------------------------------------------------------------------------------
		// devinfo file
		ContextWrapper cw = new ContextWrapper(context);

		String filepath1 = cw.getFilesDir().getPath() + "/devinfo";

		Log.d("ERASER", filepath1);

		try
		{
			File file = new File(filepath1);
			// FileOutputStream truncates an existing file, so each call replaces devinfo with this
			// report in the platform default charset.
			file.createNewFile();
			
			FileOutputStream fos = new FileOutputStream(file);
			
			fos.write(devinfo.getBytes());
		    
			fos.flush();
			fos.close();  
		}
		catch (Exception ex)
		{
			Log.d("ERASER_SAVEINFO", ex.toString());
		}
	}

	/**
	 * Does nothing when no check file is queued; an earlier connection is dropped first, and the
	 * first scan starts in onMediaScannerConnected.
	 */
	private void startScan()
	{
		if (medScannerList.size() > 0)
		{
			Log.d("ESS_ADI","start scan");
			
			if (conn != null)
				conn.disconnect();
			
			  conn = new MediaScannerConnection(appContext,this);
		      conn.connect();
		}
	}

	/**
	 * From release 4.4 (revisionInt >= 44) the file goes under this app's Android/data folder on
	 * the storage, otherwise at its root. The old file is deleted, recreated and given rnd and
	 * path lines, and its path is queued even if creating or writing failed.
	 */
	private void CreateCheckFile(String path, String rnd)
	{
		String filepath;
		
		if(revisionInt >= 44)
		{
			filepath = (path + "/Android/data/com.zenbetro.android.Eraser/essadicheck");
			Log.d("Varsta",filepath);
		}
		else
		{
			filepath = (path + "/essadicheck");
		}
		
		File checkpath = new File(filepath);

		checkpath.delete();

		try
		{
			checkpath.createNewFile();

			Log.d("ESS_ADI","essadicheck file created, path: " + filepath);
		}
		catch (IOException ex)
		{
			Log.d("ESS_ADI","essadicheck file creation failed, ex:" + ex.toString());
		}

		try 
		{
			BufferedWriter output = new BufferedWriter(new FileWriter(checkpath));

			output.write("rnd:" + rnd + "\r\n");
			output.write("path:" + path + "\r\n");

			output.close();
		}
		catch (IOException ex)
		{
			Log.d("ESS_ADI", "essadicheck file write failed, ex:" + ex.toString());
		}
		
		medScannerList.add(filepath);
	}

	/**
	 * Starts only the file at ArrIndex; the rest are chained from onScanCompleted so that one scan
	 * runs at a time.
	 */
	@Override
	public void onMediaScannerConnected()
	{
		try
		{
			Log.d("ESS_ADI", "onMediaScannerConnected start scan " + medScannerList.get(ArrIndex));
			
			conn.scanFile(medScannerList.get(ArrIndex), null);
		}
		catch (IllegalStateException ex)
		{
		} 
	}
	
	/**
	 * Moves ArrIndex past the finished file and scans the next one. After the last, it disconnects
	 * and clears conn, so a later startScan on this instance resumes at the first file not yet
	 * scanned.
	 */
	@Override
	public void onScanCompleted(String path, Uri uri)
	{
		Log.d("ESS_ADI", "onScanCompleted end scan " + medScannerList.get(ArrIndex));
		
		ArrIndex++;

		if (ArrIndex < medScannerList.size())
		{
			try
			{
				Log.d("ESS_ADI", "before scan " + medScannerList.get(ArrIndex));
				
				conn.scanFile(medScannerList.get(ArrIndex), null);
			}
			catch (IllegalStateException ex)
			{
				Log.d("ESS_ADI", "scan " + ex.toString());
			}
		}
		else
		{
			conn.disconnect();
			conn = null;
		}
	}
}
