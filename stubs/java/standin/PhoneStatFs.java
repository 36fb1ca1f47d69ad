// Stand-in: the phone's file systems as StatFs sees them, played on Robolectric. Each registered path
// is read, in 4 KB blocks, from the host folder that plays it (a small tmpfs that Phone mounts) when a
// StatFs is made or restat, as statfs would. Other paths have no blocks, and a path that does not
// exist throws as Android's StatFs does.
package standin;

import android.os.StatFs;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(StatFs.class)
public class PhoneStatFs {
	static final int BLOCK = 4096;
	static final Map<String, File> DISKS = new HashMap<>();
	private int blocks;
	private int free;
	private int available;

	public static void register(String path, File folder) {
		DISKS.put(path, folder);
	}

	@Implementation
	protected void __constructor__(String path) {
		restat(path);
	}

	@Implementation
	protected void restat(String path) {
		File disk = DISKS.get(path);
		if (disk == null && !new File(path).exists()) throw new IllegalArgumentException("Invalid path: " + path);
		if (disk != null) {
			blocks = (int) (disk.getTotalSpace() / BLOCK);
			free = (int) (disk.getFreeSpace() / BLOCK);
			available = (int) (disk.getUsableSpace() / BLOCK);
		}
	}

	@Implementation
	protected int getBlockSize() {
		return BLOCK;
	}

	@Implementation
	protected int getBlockCount() {
		return blocks;
	}

	@Implementation
	protected int getFreeBlocks() {
		return free;
	}

	@Implementation
	protected int getAvailableBlocks() {
		return available;
	}

	@Resetter
	public static void reset() {
		DISKS.clear();
	}
}
