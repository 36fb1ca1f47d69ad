// Stand-in: the phone that the PC tool drives, played on Robolectric (the host's part and no more).
// It builds the device from the user's input, starts the app's parts as Android would (activities,
// the bound eraseService, the boot broadcast), runs the main looper until the app settles and tells
// what the app left. Host paths that the app uses as absolute paths are made while it runs and
// removed by undo().
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.os.Environment;
import android.os.IMountService;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenbetro.android.Eraser.IEraseService;
import com.zenbetro.android.Eraser.eraseService;
import com.zenbetro.android.Eraser.eraseThread;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Stream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowServiceManager;

public class Phone {
	public static final String PACKAGE = "com.zenbetro.android.Eraser";
	public static final String APP_FILES = "/data/data/" + PACKAGE + "/files";
	public final Application app = RuntimeEnvironment.getApplication();
	public final List<String> cards = new ArrayList<>();
	public final List<String> started = new ArrayList<>();
	public final List<String> progress = new ArrayList<>();
	public eraseService service;
	public Activity activity;
	private final List<Path> made = new ArrayList<>();
	private final List<File> mounted = new ArrayList<>();
	private int broadcastsSeen;

	/**
	 * Input keys: deviceId, phoneType (GSM, CDMA, NONE), userApps and systemApps (comma lists),
	 * model, tags, prop.KEY=VALUE lines of /system/build.prop, system.files (files under /system),
	 * data=BLOCKS (4 KB blocks of /data), cards (comma list of card folders), CARD=BLOCKS,
	 * CARD.files (files on the card), rows.AUTHORITY/PATH (comma list of row names) and file.NAME (a file in the
	 * app's files folder).
	 */
	public Phone(Properties input) throws IOException, InterruptedException {
		ShadowLog.stream = Boolean.getBoolean("am.log") ? System.out : null;
		TelephonyManager tm = app.getSystemService(TelephonyManager.class);
		shadowOf(tm).setDeviceId(input.getProperty("deviceId"));
		String type = input.getProperty("phoneType", "GSM");
		shadowOf(tm).setPhoneType(type.equals("CDMA") ? TelephonyManager.PHONE_TYPE_CDMA
				: type.equals("GSM") ? TelephonyManager.PHONE_TYPE_GSM : TelephonyManager.PHONE_TYPE_NONE);
		install(input.getProperty("userApps", ""), 0);
		install(input.getProperty("systemApps", ""), ApplicationInfo.FLAG_SYSTEM);
		ShadowBuild.setModel(input.getProperty("model", "Phone"));
		ShadowBuild.setTags(input.getProperty("tags", "release-keys"));

		StringBuilder buildProp = new StringBuilder();
		for (String key : input.stringPropertyNames()) {
			if (key.startsWith("prop.")) buildProp.append(key.substring(5)).append('=').append(input.getProperty(key)).append('\n');
		}
		write("/system/build.prop", buildProp.toString());
		for (String name : list(input.getProperty("system.files", ""))) write("/system/" + name, "");

		File files = app.getFilesDir();
		mount(files, input.getProperty("data", "2048"));
		Path link = Paths.get(APP_FILES);
		if (Files.isSymbolicLink(link)) Files.delete(link);
		make(link.getParent());
		made.add(Files.createSymbolicLink(link, files.toPath()));
		for (String key : input.stringPropertyNames()) {
			if (key.startsWith("file.")) Files.writeString(new File(files, key.substring(5)).toPath(), input.getProperty(key));
		}
		PhoneStatFs.register("/data", files);
		PhoneStatFs.register("data", files);

		StringBuilder mounts = new StringBuilder();
		for (String card : list(input.getProperty("cards", ""))) {
			cards.add(card);
			make(Paths.get(card));
			mount(new File(card), input.getProperty(card, "1024"));
			for (String name : list(input.getProperty(card + ".files", ""))) write(card + "/" + name, name);
			PhoneStatFs.register(card, new File(card));
			mounts.append("/dev/block/vold/179:").append(cards.size()).append(' ').append(card).append(" vfat rw,dirsync 0 0\n");
		}
		write("proc/mounts", mounts.toString());
		if (!cards.isEmpty()) ShadowEnvironment.setExternalStorageDirectory(Paths.get(cards.get(0)));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

		Providers.ROWS.clear();
		Providers.LAST_ID.clear();
		ProviderInfo info = new ProviderInfo();
		info.authority = String.join(";", Providers.AUTHORITIES);
		Providers providers = Robolectric.buildContentProvider(Providers.class).create(info).get();
		for (String authority : Providers.AUTHORITIES) ShadowContentResolver.registerProviderInternal(authority, providers);
		for (String key : input.stringPropertyNames()) {
			if (key.startsWith("rows.")) {
				Providers.ROWS.put("content://" + key.substring(5), new ArrayList<>());
				for (String name : list(input.getProperty(key))) Providers.add("content://" + key.substring(5), name);
			}
		}
		ShadowServiceManager.addBinderService("mount", IMountService.class, new MountService());
		newProcess();
	}

	/** The app's process starts: Android creates eraseService when it is first bound. */
	void newProcess() {
		Intent bind = new Intent(IEraseService.class.getName()).setPackage(PACKAGE);
		service = Robolectric.buildService(eraseService.class, bind).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, eraseService.class), service.onBind(bind));
	}

	/** One command of the PC tool: "start [-n .Activity] [-e KEY VALUE]..." or "boot". */
	public void run(String command) throws Exception {
		String[] words = command.trim().split("\\s+");
		if (words[0].equals("boot")) {
			if (activity != null && !activity.isDestroyed()) activity.finish();
			newProcess();
			app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		} else {
			Intent intent = new Intent(Intent.ACTION_MAIN).setClassName(PACKAGE, PACKAGE + ".erAceME");
			for (int i = 1; i < words.length; i++) {
				if (words[i].equals("-e")) intent.putExtra(words[++i], words[++i]);
				else if (words[i].equals("-n")) intent.setClassName(PACKAGE, words[++i].replaceAll(".*/", "").replaceAll("^\\.", PACKAGE + "."));
			}
			launch(intent);
		}
		settle();
	}

	/** Starts an activity of the app as Android does: finishing in onCreate skips to onDestroy. */
	public Activity launch(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
		if (controller.get().isFinishing()) controller.destroy();
		else controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
		activity = controller.get();
		return activity;
	}

	/**
	 * Runs the main looper, launching the activities that the app starts for itself, until the
	 * app settles: no erase runs, or the erase waits for its report; am.seconds bounds the wait.
	 */
	public void settle() throws Exception {
		int logs = ShadowLog.getLogs().size();
		long end = System.currentTimeMillis() + 1000 * Long.getLong("am.seconds", 900);
		while (true) {
			// Read before the activities: an erase that starts one and ends is then seen to have started it.
			boolean erasing = erasing();
			shadowOf(Looper.getMainLooper()).idle();
			boolean launched = false;
			for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
				ComponentName component = next.getComponent();
				if (component != null && component.getPackageName().equals(PACKAGE)) {
					started.add(component.getShortClassName() + " (launched)");
					launch(next);
					launched = true;
				} else {
					started.add(component == null ? next.toString() : component.flattenToShortString());
				}
			}
			File file = new File(app.getFilesDir(), "progress");
			String text = file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1) : "";
			for (String line : text.split("\r\n")) {
				if (line.startsWith("ERASER_PROGRESS") && !progress.contains(line)) progress.add(line);
			}
			List<ShadowLog.LogItem> items = ShadowLog.getLogs();
			// Two polls since the command: the report wait has read what the command left.
			boolean waiting = items.subList(Math.min(logs, items.size()), items.size()).stream()
					.filter(item -> item.msg.startsWith("wait report file deletion")).count() > 1;
			if (!launched && (!erasing || waiting) || System.currentTimeMillis() > end) return;
			Thread.sleep(100);
		}
	}

	public static boolean erasing() {
		return erasures() > 0;
	}

	/** How many erase threads run. */
	public static long erasures() {
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof eraseThread && t.isAlive()).count();
	}

	/** What the app left: screen, dialog, files, cards, providers, settings, activities and broadcasts. */
	public String left() throws IOException {
		StringBuilder out = new StringBuilder();
		if (activity != null && !activity.isFinishing()) {
			out.append("screen (").append(activity.getLocalClassName()).append("):\n");
			texts(activity.getWindow().getDecorView(), out);
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			out.append("dialog:\n");
			texts(dialog.getWindow().getDecorView(), out);
		}
		out.append("files (").append(app.getFilesDir()).append(" = ").append(APP_FILES).append("):\n");
		File[] files = app.getFilesDir().listFiles();
		Arrays.sort(files);
		for (File file : files) {
			String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1).replace("\r", "");
			boolean plain = text.length() < 4096 && text.chars().allMatch(c -> c == '\n' || c == '\t' || c >= ' ' && c < 127);
			out.append("  ").append(file.getName()).append(" (").append(file.length()).append(" bytes)");
			out.append(plain && text.length() > 0 ? ":\n    " + text.trim().replace("\n", "\n    ") : "").append('\n');
		}
		for (String card : cards) {
			out.append("card ").append(card).append(":");
			if (new File(card).isDirectory()) {
				try (Stream<Path> walk = Files.walk(Paths.get(card))) {
					walk.filter(Files::isRegularFile).sorted().forEach(p -> out.append(' ').append(Paths.get(card).relativize(p)));
				}
			} else {
				out.append(" (missing)");
			}
			out.append('\n');
		}
		for (Map.Entry<String, List<Object[]>> rows : Providers.ROWS.entrySet()) {
			out.append("provider ").append(rows.getKey()).append(": ").append(rows.getValue().size()).append(" rows\n");
		}
		out.append("progress lines seen in files/progress: ").append(progress).append('\n');
		out.append("airplane mode: ").append(Settings.System.getInt(app.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0)).append('\n');
		out.append("activities started: ").append(started).append('\n');
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		out.append("broadcasts sent:");
		for (Intent broadcast : broadcasts.subList(broadcastsSeen, broadcasts.size())) out.append(' ').append(broadcast.getAction());
		broadcastsSeen = broadcasts.size();
		started.clear();
		progress.clear();
		return out.append('\n').toString();
	}

	static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("  ").append(((TextView) view).getText()).append('\n');
		} else if (view instanceof ProgressBar && ((ProgressBar) view).isIndeterminate() == false) {
			out.append("  [bar ").append(((ProgressBar) view).getProgress()).append('/').append(((ProgressBar) view).getMax()).append("]\n");
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
		}
	}

	/** Removes what the phone made on the host, newest first. */
	public void undo() throws IOException, InterruptedException {
		for (File folder : mounted) new ProcessBuilder("umount", "-l", folder.getPath()).inheritIO().start().waitFor();
		mounted.clear();
		for (int i = made.size() - 1; i >= 0; i--) deleteTree(made.get(i).toFile());
		made.clear();
	}

	public static void deleteTree(File file) {
		File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
		if (children != null) {
			for (File child : children) deleteTree(child);
		}
		file.delete();
	}

	void write(String name, String text) throws IOException {
		Path path = Paths.get(name);
		make(path.toAbsolutePath().getParent());
		if (!Files.exists(path)) made.add(path);
		Files.writeString(path, text);
	}

	/** Makes a folder and its missing parents, keeping the topmost that it made for undo(). */
	void make(Path dir) throws IOException {
		Path top = null;
		for (Path p = dir.toAbsolutePath(); p != null && !Files.exists(p); p = p.getParent()) top = p;
		Files.createDirectories(dir);
		if (top != null) made.add(top);
	}

	void install(String names, int flags) {
		for (String name : list(names)) {
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			info.applicationInfo = new ApplicationInfo();
			info.applicationInfo.packageName = name;
			info.applicationInfo.flags = flags;
			shadowOf(app.getPackageManager()).installPackage(info);
		}
	}

	/** A storage of the phone: a tmpfs of that many 4 KB blocks, so that writes fail when it is full. */
	void mount(File folder, String blocks) throws IOException, InterruptedException {
		folder.mkdirs();
		Process mount = new ProcessBuilder("mount", "-t", "tmpfs", "-o", "size=" + 4 * Integer.parseInt(blocks.trim()) + "k", "tmpfs", folder.getPath()).inheritIO().start();
		if (mount.waitFor() != 0) throw new IOException("the phone's storages are tmpfs mounts, which need root: " + folder);
		mounted.add(folder);
	}

	static List<String> list(String value) {
		List<String> items = new ArrayList<>();
		for (String item : value.split(",")) {
			if (!item.trim().isEmpty()) items.add(item.trim());
		}
		return items;
	}
}
