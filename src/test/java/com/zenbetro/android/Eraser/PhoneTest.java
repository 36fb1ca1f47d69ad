package com.zenbetro.android.Eraser;

import static org.junit.Assert.assertFalse;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Phone;

/** Tests on the stand-in phone: the app is started as the PC tool starts it. */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest {
	// instance id, licence, then phone and card wipe counts, report, notify, SIM, phone, card, SIM count
	static final String ERASE_ALL = "12345678ABCDEFGHIJKL" + "11100110";
	static final String REPORT_ONLY = "12345678ABCDEFGHIJKL" + "00100000";
	static final String CARD = "/storage/extSdCard";
	Phone phone;

	Phone phone(String... lines) throws Exception {
		Properties input = new Properties();
		input.load(new StringReader(String.join("\n", lines)));
		return phone = new Phone(input);
	}

	String file(String name) throws Exception {
		return new String(Files.readAllBytes(new File(phone.app.getFilesDir(), name).toPath()));
	}

	/** Runs an erase step in its own thread and fails unless it ends within the given seconds. */
	static void ends(Runnable step, int seconds) throws InterruptedException {
		Thread thread = new Thread(step);
		thread.start();
		thread.join(seconds * 1000L);
		assertFalse(thread.isAlive());
	}

	@After
	public void undo() throws Exception {
		if (Phone.erasing()) phone.run("start -e params reportread");
		if (phone != null) phone.undo();
	}
}
