/*
 * Overwrites the free space of the phone's /data partition and of each listed memory card, then
 * removes the fill files, formats the cards and records results for a text report. erase starts
 * one WipeThread per location, each named after its root path, and blocks on a semaphore until the
 * threads have released it; it then unmounts and formats each card through the mount service and
 * waits for the card directories to reappear. Each thread runs a number of passes, cycling zeros,
 * 0xFF bytes and random bytes, filling the volume with numbered wipe files and topping it up with
 * reFill when space remains. Results flow back through shared fields (the MMCItem list built by
 * erase, mInternalOvr, mDbDataOvr and the Exp records), which report turns into OK or FAILED
 * lines.
 */
package com.zenbetro.android.Eraser.content;

import android.content.Context;
import android.os.Environment;
import android.os.IMountService;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.os.StatFs;
import android.util.Log;

import com.zenbetro.android.Eraser.IEraseServiceCallback;
import com.zenbetro.android.Eraser.util.EraceParams;
import com.zenbetro.android.Eraser.util.FileHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.Semaphore;

public class Wipe implements Content {
	
	private static final String TAG = "ERASER";
	private static final String STORAGE_COUNT = "STORAGE_COUNT";
	private static final String VERSION = "1.0";
	/**
	 * The thread code tells the phone root from card roots by reference comparison with this
	 * constant, which holds because erase passes this very constant to the phone thread.
	 */
	private static final String PHONEROOT = "/data";
	/**
	 * Report lines end in CR LF.
	 */
	private static final String NEWLINE = "\r\n";

	/**
	 * Mount paths of the cards; each entry gets its own thread, MMCItem and format call.
	 */
	private ArrayList<String> mSdCardList;
	/**
	 * Per-card results, appended by erase in the order it walks mSdCardList (last entry first) and
	 * looked up by mount path from each WipeThread.
	 */
	private ArrayList<MMCItem> mSdCardPass;
	private Context mContext;
	/**
	 * Starts with no permits; each WipeThread releases one when its run ends, so erase can count
	 * completions.
	 */
	private Semaphore mWipeWaiter;
	/**
	 * Sum in MiB of the total volume sizes read while the threads probe their volumes; the
	 * partial-overwrite message divides by it.
	 */
	private double mTotalMem = 0.0;
	/**
	 * Set to 1 by the phone thread when at least one pass over /data succeeds; report reads it.
	 */
	private Integer mInternalOvr;
	/**
	 * Set to 1 when any round of wipedbdata leaves less than 2 MiB free on /dbdata.
	 */
	private Integer mDbDataOvr;
	/**
	 * Reason for an incomplete /data overwrite; the pass method sets code 1 and a percentage text.
	 */
	private Exp mInternalExp;
	private int	mReleaseVersion = 0;
	private boolean wipePhone;
	private boolean wipeMemoryCard;

	/**
	 * Reason record: code 0 and empty text until a pass finds too much space left unwritten.
	 */
	private class Exp {
		public Integer reasonCode;
		public String reasonText;
	}
	
	/**
	 * State for one card: overwritten becomes 1 after a successful pass, and deleted and formatted
	 * are the flags persisted through FileHandler so an interrupted wipe can resume.
	 */
	private class MMCItem {
		public Integer overwritten;
		public String tag;
		public long size;
		public String mountpath;
		public Exp mcexp;
		public boolean deleted;
		public boolean formatted;
	}

	IEraseServiceCallback mCallback;

	/**
	 * Reads the erase settings once; a location is wiped only when its erase flag is set and its
	 * pass count is positive, so erasePhone true with phoneWipeCount 0 leaves wipePhone false.
	 */
	public Wipe(Context context, IEraseServiceCallback iCallback, ArrayList<String> sdcardList, Integer release_version) 
	{
		Log.d(TAG, "Wipe start, thread id:" + Thread.currentThread().getId());
		
		wipePhone = (EraceParams.erasePhone() && EraceParams.phoneWipeCount() > 0);
		
		wipeMemoryCard = (EraceParams.eraseMemoryCard() && EraceParams.memoryCardWipeCount() > 0);

		Log.d(TAG, "wipe count phone:" + wipePhone);
		Log.d(TAG, "wipe count mmc:" + wipeMemoryCard);
		
		mContext = context;
		// ArrayList.clone gives a shallow copy, so later changes to the caller's list do not
		// change which cards are wiped.
		mSdCardList = (ArrayList<String>)sdcardList.clone();
		mSdCardPass = new ArrayList<MMCItem> ();
		mReleaseVersion = release_version;
		mCallback = iCallback;
		mInternalOvr = 0;
		mDbDataOvr = 0;
		mInternalExp = new Exp();
		mInternalExp.reasonCode = 0;
		mInternalExp.reasonText = "";
	}

	public int id() {
		return Content.EerAceEraseItemIdWipe;
	}
	
	public String name() {
		return "Wipe";
	}
	
	public String version() {
		return VERSION;
	}

	/**
	 * Builds the result text: a /data line, a /dbdata line only when that volume can be read and
	 * is non-empty, a STORAGE_COUNT line, then one line per card. Phone OK, no /dbdata and one
	 * failed card give /data:OK, STORAGE_COUNT:1, then the card path with :FAILED.
	 */
	public String report()	{

		long totalSizeOvewritten = 0;
		String rep = "";
		if (mInternalOvr > 0) {
			rep += "/data:OK" + NEWLINE;
		} else {
			rep += "/data:FAILED" + NEWLINE;
		}
		try {
			StatFs fsData = new StatFs("data");
			// Sizes become MiB by shifting right 20 bits; 4096-byte blocks times 262144 blocks is
			// 1 GiB, which becomes 1024. The long cast keeps the product out of int range.
			totalSizeOvewritten += (fsData.getBlockSize() * (long)fsData.getBlockCount()) >> 20;
			Log.d(TAG, "totalSizeOvewritten:" +totalSizeOvewritten);
		} catch (Exception e) {
		}
		try {
			StatFs fsDbdata = new StatFs("dbdata");
			Long dbdataSizeInt = (fsDbdata.getBlockSize() * (long)fsDbdata.getBlockCount()) >> 20;
			// When /dbdata cannot be read or has size 0 it gets no line at all.
			if(dbdataSizeInt > 0) {
				totalSizeOvewritten += dbdataSizeInt;
				Log.d(TAG, "totalSizeOvewritten:" + totalSizeOvewritten + " dbdataSizeInt:" + dbdataSizeInt);
				if (mDbDataOvr > 0) {
					rep += "/dbdata:OK" + NEWLINE;
				} else {
					rep += "/dbdata:FAILED" + NEWLINE;
				}
			}
		} catch (Exception e) {
		}
		
		if(mInternalExp.reasonText.length() > 0) {
		}
		
		// Card lines are collected separately so they come after the STORAGE_COUNT line.
		String tmpRep = "";
		for(int i = 0; i < mSdCardPass.size(); i++) {
			MMCItem mi = mSdCardPass.get(i);
			try {
				StatFs fsData = new StatFs(mi.mountpath);
				long mcSize = (fsData.getBlockSize() * (long)fsData.getBlockCount()) >> 20;
				totalSizeOvewritten += mcSize;
				Log.d(TAG, "totalSizeOvewritten:" + totalSizeOvewritten + " mcSize:" + mcSize);
			} catch (Exception e) {
			}
			if (mi.overwritten > 0) {
				tmpRep += mi.mountpath + ":OK" + NEWLINE;
			} else {
				tmpRep += mi.mountpath + ":FAILED" + NEWLINE;
			}
			Log.d(TAG, "fillReport mi.overwritten:" + mi.overwritten);
		}
		rep += STORAGE_COUNT + ":" + mSdCardPass.size() + NEWLINE;
		rep += tmpRep;
		return rep;
	}

	/**
	 * Runs the whole wipe on the calling thread and blocks until it is over: an 8 s delay, one
	 * thread per location, a wait for all of them, then unmount and format of each card and a poll
	 * for the cards to return. Returns 0 on every path; outcomes are read through report.
	 */
	public int erase() 
	{
		Log.d(TAG, "eraseContent (wipe) " + Thread.currentThread().getId());
		Log.d(TAG, "before acquire");
		int i = 0;
		int ret = 0;
		int wipeLocCount = 0;
		// A fresh semaphore per call; the permits acquired below must match the threads started
		// here.
		mWipeWaiter = new Semaphore(0);
		try {
			Thread.sleep(8000);
		} catch(InterruptedException e) {
		}		
		if (wipePhone) {
			wipeLocCount++;
			new WipeThread(PHONEROOT, mWipeWaiter).start();
		}
		// Cards are visited from the last list entry to the first; with three cards the tags are
		// MC3, MC2, MC1 in that order.
		for (int j = mSdCardList.size() - 1; j >= 0 && wipeMemoryCard; j--)	{
			// overwrite memory card(s)
			Log.d(TAG, "before MMCItem");
			MMCItem  mi = new MMCItem();
			mi.deleted = false;
			mi.formatted =false;
			mi.overwritten = 0;
			mi.tag = "MC" + (j + 1);
			mi.mountpath = mSdCardList.get(j);
			mi.mcexp = new Exp();
			mi.mcexp.reasonCode = 0;
			mi.mcexp.reasonText = "";
			// The item is appended before its thread starts; the thread finds it again by
			// comparing mount paths.
			mSdCardPass.add(mi);
			wipeLocCount++;
			new WipeThread(mSdCardList.get(j), mWipeWaiter).start();
		}
		Log.d(TAG, "before mWipeWaiter.acquire()");
		// Each acquire consumes the permit of one finished thread, so this loop ends after
		// wipeLocCount releases.
		for (i = 0; i < wipeLocCount; i++)	{
			Log.d("ERASER_WIPE", "i="+i);
			try {
				mWipeWaiter.acquire();
			} catch(InterruptedException e) {
			}
		}
		Log.d(TAG, "after mWipeWaiter.acquire()");
		// Cards are formatted only after the overwrite threads, the phone's included, have
		// finished.
		for (int j = mSdCardList.size() - 1; j >= 0 && wipeMemoryCard; j--)	{
			if(mSdCardList.get(j) == PHONEROOT) {
				continue;
			} else {
				Log.d(TAG, "after wipe, before format external");
				IMountService service = IMountService.Stub.asInterface
				(ServiceManager.getService("mount"));
				if (service != null) {
					try {
						// Unmounts first and waits 5 s before formatting; a RemoteException stops
						// work on this card only and the loop goes on to the next.
						service.unmountMedia(mSdCardList.get(j));
						try {
							Thread.sleep(5000);
						} catch(InterruptedException e) {
						}		
						service.formatMedia(mSdCardList.get(j));
					} catch (RemoteException e) {
						Log.d(TAG, "Unable to invoke IMountService.formatMedia() (wipe external)");
					}
				} else {
					Log.d(TAG, "Unable to locate IMountService (wipe external)");
				}				
			}
		}

		// Polls at most 30 rounds for the card directories to exist again. A round stops at the
		// first missing directory, sleeps 1 s and retries, so the wait is about 30 s at most; with
		// wipeMemoryCard false the first round exits at once.
		int waitcount = 0;
		int j = 0;
		outerwhile:while (waitcount < 30) {
			boolean mounted = true;
			for (j = mSdCardList.size() - 1; j >= 0 && wipeMemoryCard; j--)	{
				if(mSdCardList.get(j) == PHONEROOT) {
					continue;
				} else {
					File dir = new File(mSdCardList.get(j));
					// The external storage state is only logged; the exists check alone decides.
					String mediaState = Environment.getExternalStorageState();
					Log.d("ERASER_WIPE", "root:" + mSdCardList.get(j) + " mediaState: " 
							+ mediaState + " dir.exists:" + dir.exists());
					if (dir.exists()) {
                        mounted = true; 
					} else {
						mounted = false;
						try {
							Thread.sleep(1000);
						} catch(InterruptedException e) {
						}
						break;
					}
				}
			}
			if(mounted) {
				break outerwhile;
			}
			waitcount++;
		}
		Log.d(TAG, "wipe: eraseContent end");
		// Persists the erased state once the wait is over, whether or not the cards reappeared.
		FileHandler.SaveState(mContext, "erased");
		return ret;
	}
	
	/**
	 * Counts the locations erase starts threads for: one for the phone if enabled plus every card
	 * path if card wiping is on; phone plus two cards gives 3.
	 */
	public int scan() {
		int ret = 0;
		if (wipePhone) {
			ret++;
		}
		if (wipeMemoryCard) {
			ret+=mSdCardList.size();
		}
		return ret;
	}

	//wipe directory
	public static void delete(File file)
		throws IOException{
		// Depth-first removal: children go before their directory, and a directory is removed only
		// when it lists empty afterwards. The result of File.delete is not checked, so an entry
		// that cannot be removed stays and so does its parent.
		if(file.isDirectory()){
			//directory is empty, then delete it
			if(file.list().length==0){
				file.delete();
				Log.d("ERASER", "Directory is deleted : " 
						+ file.getAbsolutePath());
			}else{
				//list all the directory contents
				String files[] = file.list();
				for (String temp : files) {
					//construct the file structure
					File fileDelete = new File(file, temp);
					//recursive delete
					delete(fileDelete);
				}
				//check the directory again, if empty then delete it
				if(file.list().length==0){
					file.delete();
					Log.d("ERASER", "Directory is deleted : " 
							+ file.getAbsolutePath());
				}
			}
		}else{
			//if file, then delete it
			file.delete();
			Log.d("ERASER", "File is deleted : " + file.getAbsolutePath());			
		}
	}
	
	class Counter {
	private int count = 0;

	void inc() { ++count; }
	int  value() { return count; }
	}
	/**
	 * Worker for one location. The thread name carries the root path, which run hands to the wipe
	 * logic; the block fields are shared by all passes of this thread.
	 */
	class WipeThread extends Thread {

		/**
		 * Shared with erase; released once when run reaches its end.
		 */
		Semaphore mSema;
		/**
		 * Free blocks of the root as read by the probe loop; the pass method uses it as the fill
		 * target.
		 */
		private	int mAvailableBlocks = 0;
		private	int mBlockSize = 0;
		/**
		 * Blocks written in the current pass; reset to 0 when a pass ends.
		 */
		private	int mBlockCount = 0;
		/**
		 * Consecutive write failures; a successful write resets it, and more than 20 in a row end
		 * a fill.
		 */
		private	int mTryCount	= 0;
		
		public WipeThread(String root, Semaphore wipeSema) {
			super(root);
			mSema = wipeSema;
		}

		@Override
		public void run() {
			try {
				 Thread.sleep(2000);
		       } catch(InterruptedException e) {
		       }		
			Log.d("ERASER_WIPE", "run start: " + this.getName());
			wipe(this.getName());
			mSema.release();
			Log.d("ERASER_WIPE", "thred end");
		}
	
		/**
		 * Decides whether to wipe one root and then runs every configured pass over it. A card
		 * root is first awaited for up to 30 s, its deleted and formatted flags are settled and
		 * saved, and passes run only when doWipe is set; the phone root always goes on.
		 */
		private void wipe(String root) {
			Log.d(TAG, "wipe called, root = " + root);
			boolean doWipe = false, rebooted = false; 
			MMCItem mi = null;
			if(root != PHONEROOT) {
				boolean mounted = false;
				String filepath = "";
				File dir = new File(root);
				int	waitcount = 0;
				// Polls once a second, 30 times at most, for the mount directory.
				while(waitcount < 30) {
					if (dir.exists()) {
						Log.d(TAG, "dir.exists:"+ root);
						mounted = true;
						break;
					}
					try {
						Thread.sleep(1000);
					} catch(InterruptedException e) {
					}		
					mounted = false;
					waitcount++;
				}
				// Deleted or formatted flags saved by an earlier run mean this card is being
				// resumed. It is wiped straight away, and file numbering continues from the files
				// already present.
				boolean deleted = FileHandler.GetDeleted(mContext, root);
				boolean formatted = FileHandler.GetFormatted(mContext, root);
				if(deleted || formatted) {
					for(int k = 0;  k < mSdCardPass.size(); k++) {
						mi =  mSdCardPass.get(k);
						if(mi.mountpath.equals(root))
							break;
					}
					mi.deleted = deleted;
					mi.formatted = formatted;
					doWipe = true;
					rebooted = true;
					Log.d(TAG, "continue wiping:" + mi.deleted + " " + mi.formatted);
				} else {
					if (mounted) {
						for(int k = 0;  k < mSdCardPass.size(); k++) {
							mi =  mSdCardPass.get(k);
							if(mi.mountpath.equals(root))
								break;
						}
						Log.d("ERASER_WIPE", "mi.mountpath:" + mi.mountpath);
						doWipe=true;
						String sdPath = root;
						filepath = sdPath + "/format_test";
						// A format_test entry in the card root selects the path that deletes every
						// entry of the card before the fill; without it an existing directory is
						// taken as already formatted.
						boolean fileExist = false;
						File file = new File(filepath);
						try {
							fileExist = file.exists();
						} catch (Exception e) {
						}
						if(fileExist) {
							Log.d("ERASER_WIPE", "test file exist");
							String[] filelist = dir.list();
							boolean deleteok = true;
							// Each top-level entry is removed recursively through this class's
							// delete; one IOException clears deleteok and the card is not
							// overwritten, though deleted may already be set by an earlier entry.
							for (int i = 0 ; i < filelist.length; i++) {
								try {
									filepath = sdPath + "/" + filelist[i];
									Log.d("ERASER_WIPE", "delete:" + filepath);
									File f = new File(filepath);
									delete(f);
									mi.deleted = true;
								} catch (IOException e) {
									Log.d("ERASER_WIPE", "delete failed");
									deleteok = false;
								}
							}
							if(deleteok == false) {
								Log.d("ERASER_WIPE", "delete not ok");
								doWipe=false;
							}
						} else {
							if(dir.exists() == false) {
								Log.d("ERASER_WIPE", "sd card directory does not exist");
								doWipe=false;
							} else {
								// Correctly formatted
								mi.deleted = true;
								mi.formatted = true;
							}
						}	
					}
				}
				// The flags are saved so that a later run can resume this card with the same
				// state. A card that did not appear has none and is not wiped.
				if(mi != null)
					FileHandler.SaveMI(mContext, root, mi.deleted, mi.formatted);
			} else {
				doWipe = true;
			}

			if (doWipe) {
				// Probe: up to 10 reads, 2 s apart, until the volume reports a nonzero free-block
				// count.
				long sizeLng = 0;
				StatFs sfs;
				sfs = new StatFs(root);
				mAvailableBlocks = 0;
				int	loop = 0;
				while ((mAvailableBlocks == 0) && (loop < 10)) {
					mBlockSize = sfs.getBlockSize();

					Log.d("ERASER_WIPE", root + " BlockSize: " + mBlockSize+"  loop: "+loop);

					mAvailableBlocks = sfs.getAvailableBlocks();

					Log.d("ERASER_WIPE", root + " AvailableBlocks: " + mAvailableBlocks);

					// The free-block count, which includes blocks reserved from ordinary apps,
					// replaces the available count as the fill target.
					mAvailableBlocks = sfs.getFreeBlocks();

					Log.d("ERASER_WIPE", root + " FreeBlocks: " + mAvailableBlocks);

					sizeLng = (sfs.getBlockSize() * (long)sfs.getBlockCount());

					// Adds this volume's total size in MiB to the shared total on every probe
					// round.
					mTotalMem += sizeLng >> 20;

					Log.d("ERASER_WIPE", root + " TotalMem: " + mTotalMem);

					if (mAvailableBlocks == 0) {
						sfs.restat(root);
						loop++;
						try {
							Thread.sleep(2000);
						} catch(InterruptedException e) {
						}
					}
				}
				mBlockCount = 0;
				Counter count = new Counter();
				Log.d("ERASER_WIPE", "Count: " + count.value());
				int ret = 0;
				// The phone's passes come from phoneWipeCount, a card's from memoryCardWipeCount.
				for (int i = 0; i < (mi == null ? EraceParams.phoneWipeCount() : EraceParams.memoryCardWipeCount()); i++) {
					Log.d("ERASER_WIPE", "Wipe start : " + i);	
					if (mi == null) {
						// A pass counts when the pass method returns true; phone passes report
						// into mInternalExp, card passes into their item's mcexp.
						if(wipe(root, i, rebooted, mInternalExp)) {
							ret++;
						}
						Log.d("ERASER_WIPE", "mInternalExp : " + mInternalExp.reasonCode + " " + mInternalExp.reasonText);
					} else {
						if(wipe(root, i, rebooted, mi.mcexp)) {
							ret++;
						}
						Log.d("ERASER_WIPE", "Exp " + root + ": " + mi.mcexp.reasonCode + " " + mi.mcexp.reasonText);
					}
					Log.d("ERASER_WIPE", "Wipe round:" + i + " ret:" + ret);

					if (root == PHONEROOT) {
						// Each phone pass also fills /dbdata with the same pattern index; any
						// successful round sets mDbDataOvr.
						if(wipedbdata(i)){	
							mDbDataOvr = 1;
						}
					}

				}
				Log.d("ERASER_WIPE", "Wipe returned: " + ret);
				
				// One successful pass out of several marks the location OK in the report; the card
				// item also keeps its volume size in bytes.
				if (ret > 0) {
					if (mi != null) {
						mi.overwritten = 1;
						mi.size = sizeLng;
					} else {
						mInternalOvr = 1;
					}
				}
			}
		}
		
		// wipe one time
		private boolean wipe(String root, int count, boolean rebooted, Exp exp) {
			// One overwrite pass: fills the volume with 4096-byte copies of the pass pattern
			// spread over numbered wipe files, tops it up with reFill when space is left, then
			// deletes the wipe files. Returns true only when the first reFill reports under 2 MiB
			// free.
			boolean result = false;
				FileOutputStream fos = null;
				// Numbering starts at 1, so a fresh pass writes wipe, wipe2, wipe3 and so on; a
				// resumed run starts at the current file count.
				int fileid = 1;
				// check availability first
				if  (mAvailableBlocks > mBlockCount) {
					try {
							byte[] wipeData;
							// Phone files go into the app's private files directory through
							// openFileOutput, card files straight into the card root.
							if(root.equalsIgnoreCase(PHONEROOT))
								fos = mContext.openFileOutput("wipe", Context.MODE_APPEND);								
							else {
								String filepath = root + "/wipe";
								File file = new File(filepath);	
								file.createNewFile();
								fos = new FileOutputStream(file);
							}									
							// Pattern by pass index modulo 3: pass 0 zeros, pass 1 0xFF, pass 2
							// random, pass 3 zeros again.
							if(count % 3 == 0)
								wipeData = zeroBytes(4096);
							else if(count % 3 == 1)
								wipeData = ffBytes(4096);
							else
								wipeData = randomBytes(4096);
							int fileSize = 0;			
							int progressStep;
							// This gives about 240 wipe files per pass. With 48000 free blocks, a
							// new file is started every 200 blocks; with fewer than 240, every block.
							progressStep = Math.max(1, mAvailableBlocks/240);
							if(rebooted == true) {
								if(root.equalsIgnoreCase(PHONEROOT)) {
									String[] files = mContext.fileList();
									fileid = files.length;
								} else{
									fileid = new File(root).list().length;
								}
							}							
							try {
								while(true) {
									// Shift binds tighter than the comparison, so the free count
									// is compared with a quarter of the blocks written: with 48000
									// free blocks the loop stops at 192000 blocks. Otherwise it
									// ends when more than 20 consecutive writes fail.
									if((mAvailableBlocks <= (mBlockCount + mBlockCount)>>3))
										break;
									boolean fosWriteOk = false;
									try {
										fos.write(wipeData);	
										fosWriteOk = true;			
									} catch (IOException e1) {
										Log.d("ERASER","fos.write exception");
										mTryCount++;
									}									
									if (fosWriteOk) {
										mTryCount = 0;
										fileSize += 4096;
									} else {
										try {
											Thread.sleep(500);
										} catch(InterruptedException e) {
										}	
										// After more than 20 consecutive failures, 500 ms apart,
										// the pass stops writing and goes on to the free-space
										// check.
										if(mTryCount > 20) {
											fos.flush();
											fos.close();
											result = false;
											break;
										}
									}											
									// With 4096-byte writes and 4096-byte blocks each write counts
									// one block; 16384-byte blocks take four writes.
									if(fileSize >= mBlockSize) {
										mBlockCount++;
										fileSize = 0;
									
										// Every progressStep blocks the current file is closed and
										// the next numbered one opened; the callback gets the file
										// number and the 1-based pass number.
										if(mBlockCount % progressStep == 0) {
											fos.flush();
											fos.close();
											fileid++;
											String filepath;
											if(root.equalsIgnoreCase(PHONEROOT)) {
												fos = mContext.openFileOutput("wipe" + fileid, Context.MODE_APPEND); 
												Log.d("ERASER",root + " new wipe file: " + "wipe" + fileid);
											} else {
												filepath = root + "/wipe" + fileid;
												File file = new File(filepath);	
												file.createNewFile();
												fos = new FileOutputStream(file);
												Log.d("ERASER",root + " wipe file created:" + filepath);
											}			
											try {
												mCallback.setProgress(fileid, count + 1, root, "");
											} catch(RemoteException e) {
												Log.d("ERASER", " progress update failed");
											}
										}	
									}							
								}
								mBlockCount = 0;
								fos.flush();							
								fos.close();
								long freedata;
								StatFs fsUserdata;
								fsUserdata = new StatFs(root);
								long availableData;
								long totalSize;
								// Free, available and total sizes in MiB after the fill; reserved
								// is the part of free space ordinary writes cannot use.
								freedata = (fsUserdata.getBlockSize() * (long)fsUserdata.getFreeBlocks()) >> 20;
								availableData = (fsUserdata.getBlockSize() * (long)fsUserdata.getAvailableBlocks()) >> 20;
								totalSize = (fsUserdata.getBlockSize() * (long)fsUserdata.getBlockCount()) >> 20;
								long reservedData = freedata - availableData;
								Log.d("ERASER_WIPE","availableData:" + availableData);
								long totalSizeLim = totalSize >> 4; // 6.25% of total size
								Log.d("ERASER_WIPE","reservedData:" + reservedData + " totalSize:" + totalSize + " totalSizeLim:" + totalSizeLim);
								// Under 2 MiB available with less than a fifteenth reserved: the
								// result comes from reFill, and two more rounds follow when any
								// space is reserved. Total 1024, reserved 50, available 1 gives
								// 750 below 1024, so reFill runs three times.
								if ((availableData < 2) && (15 * reservedData < totalSize)) { 
									result = reFill(root, progressStep, count);
									if (reservedData > 0) {
										for (int	i  = 0; i < 2; i++) {
											reFill(root, progressStep, count);  // additional delete/re-fill
										}
									}
								} else if (availableData < totalSizeLim) {
									for (int	i  = 0; i < 2; i++) {
										reFill(root, progressStep, count);  // additional delete/re-fill
									}
								    exp.reasonCode = 1;
								    double pmount = (double)availableData / (double)totalSize;
									try {
										String pmountStr = String.format("%.2f", pmount * 100);
										// The second figure relates the unwritten MiB to
										// mTotalMem, the total gathered by the probes of all
										// threads.
										double ptot = availableData / mTotalMem;
										String ptotStr = String.format("%.2f", ptot * 100);
										exp.reasonText =  pmountStr + "% of " + root + " could not be overwritten (" + ptotStr + "% of total memory)";
									} catch (Exception e) {
										Log.d("ERASER_WIPE", "Exp percentages e:" + e.toString());
									}
								}
							} catch (IOException e) {
								// write failed: close and remove the wipe files
								fos.close();
								mBlockCount = 0;
								Log.d("ERASER_WIPE","1: " + e.toString());
								if(root.equalsIgnoreCase(PHONEROOT)) {
									Log.d("ERASER_WIPE", "phone mem delete");
									// On the phone every private file whose name contains wipe is
									// removed, not only this pass's files.
									String[] files = mContext.fileList();
									for (int	i  = 0; i < files.length; i++) {
										Log.d("ERASER_WIPE", "delete file:" + files[i]);
										if(files[i].contains("wipe")) {
											mContext.deleteFile(files[i]);
											Log.d("ERASER_WIPE",root + " wipe file deleted:" + files[i]);
										}
									}
								} else {
									Log.d("ERASER_WIPE", "sd mem delete:" + root);
									String[] files = new File(root).list();
									for (int	i  = 0; i < files.length; i++) {
										Log.d("ERASER_WIPE", "delete file:" + files[i]);
										if(files[i].contains("wipe")) {
											new File(root + "/" + files[i]).delete();
											Log.d("ERASER_WIPE",root + " wipe file deleted:" + root + "/" + files[i]);
										}
									}
								}
								return result;
							}
							// delete wipe files
							Log.d("ERASER_WIPE","delete wipe file:" + root);
							// Normal end of a pass: all wipe-named files are deleted so the next
							// pass starts again on free space.
							if(root.equalsIgnoreCase(PHONEROOT)) {
								String[] files = mContext.fileList();
								for (int	i  = 0; i < files.length; i++) {
									if(files[i].contains("wipe")) {
										try {
											mContext.deleteFile(files[i]);
										} catch (Exception e) {
										}
									}
								}
							} else {
								File delfiles = new File(root);
								String[] files = delfiles.list();
								for (int	i  = 0; i < files.length; i++) {
									File dfile;
									if(files[i].contains("wipe")) {
										dfile = new File(root + "/" + files[i]);
										dfile.delete();
										Log.d("ERASER_WIPE","wipe file deleted:" + root + "/" + files[i]);
									}
								}
							}
						} catch (IOException e) {
							Log.d("ERASER_WIPE","2: " + e.toString());
							mBlockCount = 0;
							if(fos!=null) {
								try {
									fos.close();
								} catch (IOException ioe) {
									Log.d("ERASER_WIPE",root + " 3: " + e.toString());
								}
							}		
						}
			}
			return result;			
		}
		
		
		/**
		 * Same fill scheme on /dbdata/wipe with local counters, using the available block count as
		 * target and sharing mTryCount with the main passes. Success means under 2 MiB free right
		 * after the fill, measured before the directory is emptied; open and write failures are
		 * caught and logged.
		 */
		private boolean wipedbdata(int count) {
			Log.d("ERASER","wipedbdata begin");
			boolean ret = false;
			FileOutputStream fos = null;
			int filesize = 0;
			int blockcount = 0;
			boolean failed = false;
			int fileid = 1;
			try {
				StatFs sfs = new StatFs("/dbdata");
				int blockSize;
				int availableBlocks;
				int	loop = 0;
				blockSize = sfs.getBlockSize();
				Log.d("ERASER_WIPE", "/dbdata " + " BlockSize: " + blockSize+"  loop: "+loop);
				availableBlocks = sfs.getAvailableBlocks();
				Log.d("ERASER_WIPE", "/dbdata " + " AvailableBlocks: " + availableBlocks);
				String filepath = "/dbdata/wipe/wipe";
				File file = new File(filepath);	
				file.createNewFile();
				fos = new FileOutputStream(file);
				try {
					byte[] wipeData;
					if(count % 3 == 0)
						wipeData = zeroBytes(4096);
					else if(count % 3 == 1)
						wipeData = ffBytes(4096);
					else
						wipeData = randomBytes(4096);					
					int	progressStep;
					progressStep = Math.max(1, availableBlocks/240);					
					while(true) {
						// Same quarter comparison as the main pass: with 1000 available blocks the
						// fill stops after 4000 blocks.
						if((availableBlocks <= (blockcount + blockcount)>>3))
							break;

						failed = false;
						try {
							fos.write(wipeData);				
						} catch(IOException e1) {

							Log.d("ERASER","fos.write exception mTryCount:" + mTryCount);
							mTryCount++;
							failed = true;
						}

						// Lets other threads run between writes.
						Thread.yield();

						if (failed) {							
							try {
								Thread.sleep(500);
							} catch(InterruptedException e) {
							}	
							if(mTryCount > 20) {
								fos.flush();
								fos.close();
								break;
							}
						} else {
							mTryCount = 0;
							filesize += 4096;
						}

						if(filesize >= blockSize) {
							blockcount ++;
							filesize = 0;

							if(blockcount % progressStep == 0) {
								fos.flush();
								fos.close();
								fileid++;
								filepath = "/dbdata/wipe/wipe" + fileid;
								file = new File(filepath);	
								file.createNewFile();
								fos = new FileOutputStream(file);
								Log.d("ERASER","/dbdata wipe file created:" + filepath);
								try {
									mCallback.setProgress(fileid, count + 1, PHONEROOT, "/dbdata");
								} catch(RemoteException e) {
									Log.d("ERASER", " progress update failed");
								}
							}
						}
					}
				} catch (Exception e) {
					Log.d("ERASER", "/dbdata fill:" + e.toString());
				}
			} catch (Exception e) {
				Log.d("ERASER", "/dbdata/wipe/wipe file creation:" + e.toString());
			}
			try {
				long freedata;
				StatFs fsDbdata;
				fsDbdata = new StatFs("/dbdata");
				freedata = (fsDbdata.getBlockSize() * (long)fsDbdata.getFreeBlocks()) >> 20;
				Log.d("ERASER_WIPE","dbdata freedata:" + freedata);
				if(freedata < 2)
					ret =  true;
				else
					ret =  false;
			} catch (Exception e) {
				Log.d("ERASER", "/dbdata/wipe/wipe file creation:" + e.toString());
			}		
			try {
				// Runs even when the fill failed, so the directory is emptied whenever it can be
				// listed.
				File delfiles = new File("/dbdata/wipe/");
				String[] files = delfiles.list();
				int fileCount = files.length;
				for (int i = 0; i < fileCount; i++) {
					Log.d("ERASER", "delete: /dbdata/wipe/" + files[i]);
					File rfile = new File("/dbdata/wipe/" + files[i]);
					rfile.delete();
				} 					
			} catch (Exception e) {
				Log.d("ERASER", "file deletion:" + e.toString());
			}					
			return ret;
		}

		/**
		 * Frees part of the fill and rewrites it: deletes wipe-named files among the first fifth
		 * of the phone's private files, or the first eighth of the card root entries, then creates
		 * up to 251 new files. Returns true once free space falls under 2 MiB after a write
		 * failure, false otherwise or when a file cannot be opened.
		 */
		private boolean reFill(String root, int blockCount, int count) {
			StatFs fsUserdata;
			FileOutputStream fos = null;
			int filesize = 0;
			boolean ret = false;
			fsUserdata = new StatFs(root);
			int finalFileSize;
			// blockCount is the caller's progressStep, so each new file matches a regular wipe
			// file; 200 blocks of 4096 bytes gives 819200 bytes.
			finalFileSize = blockCount * fsUserdata.getBlockSize();
			Log.d("ERASER_WIPE","delete part of wipe files:" + root + " fileSize:" + finalFileSize + " count:" + count);
			int fileCount;
			int deletedFileCount;
			int i = 0;
			if(root.equalsIgnoreCase(PHONEROOT)) {
				String[] files = mContext.fileList();
				fileCount = files.length;
				// Ten phone files give 2 deletions by integer division; on a card 8 entries give 1
				// and fewer than 8 give none.
				deletedFileCount = fileCount/5;
				Log.d("ERASER_WIPE","fileCount:" + fileCount + " deletedFileCount:" + deletedFileCount);
				for (i= 0; i < deletedFileCount; i++) {
					if(files[i].contains("wipe")) {
						try {
							Log.d("ERASER_WIPE",root + " wipe file deleted:" + files[i]);
							mContext.deleteFile(files[i]);
						} catch(Exception e) {
							Log.d("ERASER_WIPE",root + " wipe file delete:" + e.toString());
						}
					}
				}
			} else {
				File delfiles = new File(root);
				String[] files = delfiles.list();
				fileCount = files.length;
				deletedFileCount = fileCount >> 3;
				Log.d("ERASER_WIPE","fileCount:" + fileCount + " deletedFileCount:" + deletedFileCount);
				for (i= 0; i < deletedFileCount; i++) {
					File dfile;
					if(files[i].contains("wipe")) {
						dfile = new File(root + "/" + files[i]);
						dfile.delete();
						Log.d("ERASER_WIPE","wipe file deleted:"  + root + "/" + files[i]);
					}
				}
			}
			byte[] wipeData;
			if(count % 3 == 0)
				wipeData = zeroBytes(4096);
			else if(count % 3 == 1)
				wipeData = ffBytes(4096);
			else
				wipeData = randomBytes(4096);
			int trycount = 0;
			// New files are numbered from the listed count upward, fileCount+0 through
			// fileCount+250.
			for (i = 0; i <= 250; i++) {
				filesize = 0;
				try {
					String filepath = "";		
					if(root.equalsIgnoreCase(PHONEROOT)) {
						Log.d("ERASER_WIPE",root + " before wipe file creation" + filepath + (fileCount + i));							
						fos = mContext.openFileOutput("wipe" + (fileCount + i), Context.MODE_APPEND); 
						Log.d("ERASER_WIPE",root + " after wipe file creation" + filepath + (fileCount + i));	
					} else {
						filepath = root + "/wipe" +(fileCount + i);	
						Log.d("ERASER_WIPE",root + " :creating file: " + filepath);
						File file = new File(filepath);	
						file.createNewFile();
						fos = new FileOutputStream(file);
						Log.d("ERASER_WIPE",root + " wipe file created:" + filepath);
					}		
				} catch (Exception e) {
					return ret;
				}	
				try {
					mCallback.setProgress(fileCount + i, count + 1, root, "rewrite");
				} catch(Exception e) {
					Log.d("ERASER", " progress update failed");
				}
				boolean fosWriteOk = false;
				// Writing continues after a failure only while an earlier write to this file
				// succeeded and at most 10 failures have built up since the last success;
				// otherwise free space is re-read and the file is closed, with success ending the
				// outer loop.
				while(true) {
					if(filesize >= finalFileSize)
						break;
					boolean failed = false;
					try {
						fos.write(wipeData);
					} catch(IOException e1) {								
						Log.d("ERASER_REFILL","fos.write exception");
						trycount++;
						failed = true;
					}								
					if (failed) {
						Log.d("ERASER_REFILL","failed trycount:" + trycount);
						try {
							Thread.sleep(500);
						} catch(InterruptedException e) {
						}	
						if(trycount > 10) {
							try {
								fos.close();
							} catch (IOException ioe) {								}	
							fosWriteOk = false;
						} else {									
								try {
									fos.flush();
								} catch (IOException ioef) {
									Log.d("ERASER","fos.flush exception");
								}
						}
					} else {							
						fosWriteOk = true;
						trycount = 0;
						filesize += 4096;
					}
					if(fosWriteOk)
						continue;
					long freedata;
					fsUserdata.restat(root);
					freedata = (fsUserdata.getBlockSize() * (long)fsUserdata.getFreeBlocks()) >> 20;
					Log.d("ERASER_REFILL","freedata:" + freedata);
					if(freedata < 2)
						ret = true;
					break;
				}
				try {
					fos.close();
				} catch (IOException ioe) {
				}		
				if (ret)
					break;					
			}							
			return ret;
		}			
	
		/**
		 * A new java.util.Random per call; each byte is the low 8 bits of nextInt.
		 */
		private byte[] randomBytes(int count) {
			Log.d("ERASER", "randomBytes " + count);
			Random generator = new Random();
			byte[] result = new byte[count];
			while (--count >= 0)
				result[count] = (byte)generator.nextInt();
			return result;
		}
		
		/**
		 * 4096-byte buffer of 0xFF for passes whose index is 1 modulo 3.
		 */
		private byte[] ffBytes(int count) {
			Log.d(TAG, "ffBytes " + count);
			byte[] result = new byte[count];
			while (--count >= 0)
				result[count] = (byte)0xff;
			return result; 
		}
		
		/**
		 * The array is already zero from allocation; the loop sets each byte again.
		 */
		private byte[] zeroBytes(int count) {
			Log.d(TAG, "zeroBytes " + count);
			byte[] result = new byte[count];
			while (--count >= 0)
				result[count] = (byte)0;
			return result; 
		}
		
		//wipe directory
		public void delete(File file)
			throws IOException{
		// Instance copy of the static delete; calls made inside WipeThread, the card clean-up
		// included, resolve to this one.
		if(file.isDirectory()){
			//directory is empty, then delete it
			if(file.list().length==0){
				file.delete();
				Log.d("ERASER", "Directory is deleted : " 
						+ file.getAbsolutePath());
			}else{
				//list all the directory contents
				String files[] = file.list();
				for (String temp : files) {
					//construct the file structure
					File fileDelete = new File(file, temp);
					//recursive delete
					delete(fileDelete);
				}
				//check the directory again, if empty then delete it
				if(file.list().length==0){
					file.delete();
					Log.d("ERASER", "Directory is deleted : " 
							+ file.getAbsolutePath());
				}
			}
		}else{
			//if file, then delete it
			file.delete();
			Log.d("ERASER", "File is deleted : " + file.getAbsolutePath());			
		}
	}
  }	
}
