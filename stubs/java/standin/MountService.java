// Stand-in: the phone's mount service behind android.os.IMountService, registered as "mount".
// Unmounting marks the card unmounted; formatting empties the card's folder, keeps the folder
// and marks it mounted again.
package standin;

import android.os.Environment;
import android.os.IMountService;

import java.io.File;

import org.robolectric.shadows.ShadowEnvironment;

public class MountService extends IMountService.Stub {
	@Override
	public void unmountMedia(String mountPoint) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
	}

	@Override
	public void formatMedia(String mountPoint) {
		File[] files = new File(mountPoint).listFiles();
		if (files != null) {
			for (File file : files) Phone.deleteTree(file);
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}
}
