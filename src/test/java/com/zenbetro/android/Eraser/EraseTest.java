/*
 * Drives the erase end to end and through its parts: the content handlers that count and delete
 * provider rows, the parameter string parser, the card format retry loop, the overwrite passes and
 * their report, progress saving and the unread-report dialog. Provider rows come from
 * rows.AUTHORITY/PATH lines and cards from tmpfs folders. Long steps go through ends(...), so a
 * hang fails the test instead of blocking it. After a full erase the test sends params reportread,
 * which ends the report wait and starts the master clear activity.
 */
package com.zenbetro.android.Eraser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.IMountService;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenbetro.android.Eraser.content.FormatMemoryCard;
import com.zenbetro.android.Eraser.content.RemoveCalendar;
import com.zenbetro.android.Eraser.content.RemoveCallLogs;
import com.zenbetro.android.Eraser.content.RemoveContacts;
import com.zenbetro.android.Eraser.content.RemoveContents;
import com.zenbetro.android.Eraser.content.RemoveFavorites;
import com.zenbetro.android.Eraser.content.RemoveMessages;
import com.zenbetro.android.Eraser.content.Wipe;
import com.zenbetro.android.Eraser.util.EraceParams;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import standin.MountService;
import standin.Phone;
import standin.Providers;

public class EraseTest extends PhoneTest {
	static final String[] ROWS = { "rows.calendar/events=Dentist,Birthday,Trip", "rows.contacts/people=Ann",
			"rows.com.android.contacts/contacts=Ann,Bob", "rows.call_log/calls=c1,c2", "rows.browser/bookmarks=news",
			"rows.sms=hello,hi", "rows.mms=picture", "rows.media/external/images/media=img1,img2",
			"rows.user_dictionary=zenbetro", "rows.gmail_ls/labels=inbox", "rows.media/internal/audio/albums=album1" };

	void fill(String name, int megabytes) throws Exception {
		try (FileOutputStream out = new FileOutputStream(new File(phone.app.getFilesDir(), name))) {
			// megabytes << 20 is megabytes × 1048576, so fill(name, 3) writes 3145728 zero bytes
			// into the app's files folder on the /data tmpfs.
			out.write(new byte[megabytes << 20]);
		}
	}

	@Test
	public void eraseEmptiesProvidersFormatsAndOverwritesStoragesReportsAndResets() throws Exception {
		List<String> lines = new ArrayList<>(Arrays.asList(ROWS));
		lines.addAll(Arrays.asList("deviceId=356938035643809", "cards=" + CARD, CARD + ".files=DCIM/photo1.jpg,notes.txt"));
		phone(lines.toArray(new String[0]));
		// ERASE_ALL asks for one phone pass and one card pass, a report, and erasing both phone
		// and card; sdmounts names the card to erase.
		phone.run("start -e params " + ERASE_ALL + " -e sdmounts " + CARD);
		for (List<Object[]> rows : Providers.ROWS.values()) assertTrue(rows.isEmpty());
		assertEquals(0, new File(CARD).list().length);
		// No wipe filler file may remain in /data once the overwrite is done.
		assertFalse(Arrays.toString(phone.app.getFilesDir().list()).contains("wipe"));
		String report = file("report");
		assertTrue(report.startsWith("/data:OK\r\nSTORAGE_COUNT:1\r\n" + CARD + ":OK\r\nDURATION:"));
		assertTrue(report.endsWith("\r\nREPORT_END\r\n"));
		// The progress file ends up holding the same text as the report.
		assertEquals(report, file("progress"));
		assertEquals("erased", file("state"));
		assertFalse(phone.progress.isEmpty());
		assertTrue(((ProgressBar) phone.activity.findViewById(R.id.ProgressBar05)).getProgress() > 0);
		assertTrue(((ProgressBar) phone.activity.findViewById(R.id.ProgressBar04)).getProgress() > 0);

		// reportread ends the report wait: the erase thread stops and the master clear activity is
		// the only one started.
		phone.run("start -e params reportread");
		assertFalse(Phone.erasing());
		assertEquals(Arrays.asList("com.android.settings/.MasterClear"), phone.started);
	}

	@Test
	public void parametersFollowTheByteLayoutAndAShortOneThrows() throws Exception {
		// Eight id characters and twelve licence characters come first; the eight flags then read,
		// one character each, 3 phone passes, 5 card passes, report on, notify off, SIM off, phone
		// on, card on and 1 SIM pass.
		EraceParams.readParameterFile("12345678ABCDEFGHIJKL" + "35100111");
		assertEquals("12345678", EraceParams.id());
		assertEquals(3, EraceParams.phoneWipeCount());
		assertEquals(5, EraceParams.memoryCardWipeCount());
		assertTrue(EraceParams.createReport());
		assertFalse(EraceParams.notifyProgress());
		assertFalse(EraceParams.eraseSimCard());
		assertTrue(EraceParams.erasePhone());
		assertTrue(EraceParams.eraseMemoryCard());
		assertEquals(1, EraceParams.simCardWipeCount());
		// Twelve characters stop inside the licence, so reading the flags runs past the end of the
		// string.
		assertThrows(StringIndexOutOfBoundsException.class, () -> EraceParams.readParameterFile("12345678ABCD"));
	}

	@Test
	public void contentHandlersCountTheirRows() throws Exception {
		phone(ROWS);
		assertEquals(3, new RemoveCalendar(phone.app).scan());
		assertEquals(3, new RemoveContacts(phone.app).scan());
		assertEquals(2, new RemoveCallLogs(phone.app).scan());
		assertEquals(1, new RemoveFavorites(phone.app).scan());
		assertEquals(3, new RemoveMessages(phone.app).scan());
		assertEquals(7, new RemoveContents(phone.app).scan());
		assertEquals(3, new RemoveContacts(phone.app).erase());
		// erase() reports 5 of the 7 rows that scan() counted, yet the internal albums table is
		// still emptied.
		assertEquals(5, new RemoveContents(phone.app).erase());
		assertTrue(Providers.ROWS.get("content://media/internal/audio/albums").isEmpty());

		// Messages that the provider does not delete are not counted as erased.
		ShadowContentResolver.registerProviderInternal("sms", new Providers() {
			@Override
			public int delete(Uri uri, String selection, String[] selectionArgs) {
				return 0;
			}
		});
		// With every sms delete reporting 0, only the single mms row counts, so erase() returns 1.
		assertEquals(1, new RemoveMessages(phone.app).erase());
	}

	@Test
	public void calendarErasesEventsByTheirIds() throws Exception {
		phone("rows.calendar/events=Dentist,Birthday,Trip");
		// Removing event 1 first leaves ids 2 and 3; erase() still deletes both and leaves the
		// events table empty.
		phone.app.getContentResolver().delete(Uri.parse("content://calendar/events/1"), null, null);
		assertEquals(2, new RemoveCalendar(phone.app).erase());
		assertTrue(Providers.ROWS.get("content://calendar/events").isEmpty());
	}

	@Test
	public void formatRetriesWhileTheMarkerStaysAndGivesUpOnAMissingCard() throws Exception {
		phone("cards=" + CARD, CARD + ".files=notes.txt");
		// A card folder that does not exist gives 0, and the format does not create it.
		assertEquals(0, new FormatMemoryCard(new ArrayList<>(Arrays.asList("/storage/missing")), 0).erase());
		assertFalse(new File("/storage/missing").exists());

		// The first format fails and leaves the card unmounted; the others mount it again.
		int[] formats = { 0 };
		ShadowServiceManager.addBinderService("mount", IMountService.class, new MountService() {
			@Override
			public void formatMedia(String mountPoint) {
				// The first call (counter 0) leaves the card unmounted; later calls mark it
				// mounted but delete nothing, so format_test stays on the card.
				if (formats[0]++ > 0) ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			}
		});
		// The erase must end within 150 seconds even though the marker never goes; it stops after
		// six format calls.
		ends(() -> new FormatMemoryCard(new ArrayList<>(Arrays.asList(CARD)), 0).erase(), 150);
		assertEquals(6, formats[0]);
		assertTrue(new File(CARD, "format_test").exists());
	}

	@Test
	public void formatEndsOnceTheMarkerIsGone() throws Exception {
		phone("cards=" + CARD, CARD + ".files=notes.txt");
		// The default mount service empties the card, so the marker disappears and erase() returns
		// more than 1.
		assertTrue(new FormatMemoryCard(new ArrayList<>(Arrays.asList(CARD)), 0).erase() > 1);
		assertEquals(0, new File(CARD).list().length);
	}

	@Test
	public void cardPassesFollowTheMemoryCardWipeCountAndAMissingCardIsGivenUp() throws Exception {
		// A card with fewer than 240 free blocks starts a new file at every block.
		phone("cards=" + CARD);
		try (FileOutputStream out = new FileOutputStream(new File(CARD, "video.mp4"))) {
			// (1024 - 128) × 4096 bytes fills all but 128 of the card's 1024 blocks.
			out.write(new byte[(1024 - 128) * 4096]);
		}
		// Flags 02000010: no phone passes, two card passes, no report or notify, SIM off, phone
		// off, card on, no SIM passes.
		EraceParams.readParameterFile("12345678ABCDEFGHIJKL" + "02000010");
		int[] passes = { 0 };
		Wipe wipe = new Wipe(phone.app, new IEraseServiceCallback.Default() {
			@Override
			public void setProgress(int value, int totalProgress, String root, String desc) {
				// Keeps the highest pass total reported, which must equal the card wipe count of
				// 2.
				passes[0] = Math.max(passes[0], totalProgress);
			}
		}, new ArrayList<>(Arrays.asList(CARD, "/storage/missing")), 0);
		ends(wipe::erase, 150);
		assertEquals(2, passes[0]);
		// /data, with phone erase off, and the missing card both read FAILED; STORAGE_COUNT counts
		// both listed cards.
		assertEquals("/data:FAILED\r\nSTORAGE_COUNT:2\r\n/storage/missing:FAILED\r\n" + CARD + ":OK\r\n", wipe.report());
	}

	@Test
	public void progressMovesTheBarAndIsSavedAsStateAndProgressLines() throws Exception {
		phone();
		fill("photos", 1);
		// A card that cannot be read gets no row and no progress.
		phone.run("start -e params " + REPORT_ONLY + " -e sdmounts /storage/missing");
		// A 3 MB wipe file in /data is what the progress call below turns into 30 in the state
		// file and in the progress line.
		fill("wipe", 3);
		// Calls the service's callback directly, as the erase thread would for /data.
		phone.service.mCb.setProgress(1, 1, "/data", "");
		assertEquals("wiping /data:30", file("state"));
		assertTrue(file("progress").endsWith("ERASER_PROGRESS ALKU:30\r\n"));
		assertEquals(2, ((ProgressBar) phone.activity.findViewById(R.id.ProgressBar05)).getProgress());
	}

	@Test
	public void resetNowInTheUnreadReportDialogEndsTheWaitAndStartsTheReset() throws Exception {
		phone();
		// Flags 00100100: report on and phone on with no passes, so the erase soon waits for its
		// report.
		phone.run("start -e params 12345678ABCDEFGHIJKL" + "00100100");
		// waitReport(181) makes the app post the unplug dialog; idling the main looper then shows
		// it.
		phone.service.mCb.waitReport(181);
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().startsWith("Please unplug and plug in the USB cable"));
		((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// settle() runs the looper until the erase thread has stopped and the reset activity has
		// been recorded.
		phone.settle();
		assertFalse(Phone.erasing());
		assertFalse(dialog.isShowing());
		assertEquals(Arrays.asList("com.android.settings/.MasterClear"), phone.started);
	}
}
