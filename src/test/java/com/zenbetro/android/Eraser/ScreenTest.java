/*
 * Checks the main screen's texts and progress bar, its fast first start, and that the report
 * screen opens. text(id) returns a view's text only when it is visible, so a hidden view reads as
 * empty.
 */
package com.zenbetro.android.Eraser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import standin.Phone;

public class ScreenTest extends PhoneTest {
	String text(int id) {
		TextView view = phone.activity.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	@Test
	public void mainScreenShowsTheDeviceAndItsStoragesAndStartsTheErase() throws Exception {
		phone("deviceId=356938035643809", "cards=" + CARD);
		phone.run("start -e params " + REPORT_ONLY + " -e sdmounts " + CARD);
		assertEquals("IMEI:356938035643809", text(R.id.TextView01));
		// The 2048 blocks of 4 KB on /data show as 8 MB, and the card's 1024 blocks as 4 MB.
		assertEquals("/data   8 MB", text(R.id.TextView06));
		assertEquals(CARD + "   4 MB", text(R.id.TextView05));
		assertEquals(View.VISIBLE, phone.activity.findViewById(R.id.ProgressBar04).getVisibility());
		assertTrue(Phone.erasing());
		assertEquals("erased", file("state"));

		// reportread ends the report wait, so the erase thread stops.
		phone.run("start -e params reportread");
		assertFalse(Phone.erasing());
	}

	@Test
	public void firstStartOpensTheScreenWithoutReadingTheDeviceOrErasing() throws Exception {
		phone("file.params=" + ERASE_ALL);
		long begin = System.currentTimeMillis();
		phone.run("start -e firststart 1");
		// firststart must open the screen in under five seconds without reading the device.
		assertTrue(System.currentTimeMillis() - begin < 5000);
		assertFalse(phone.activity.isFinishing());
		assertEquals("", text(R.id.TextView01));
		assertFalse(Phone.erasing());
	}

	@Test
	public void reportScreenOpens() throws Exception {
		phone();
		phone.run("start -n .ReportRead");
		assertTrue(phone.activity instanceof ReportRead);
		assertFalse(phone.activity.isFinishing());
	}
}
