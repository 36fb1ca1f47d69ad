// Stand-in for the phone's "am" command and its boot, played on Robolectric: runs the commands of
// -Dam (separated by ";") on the phone that -Dphone describes (-Dphone.KEY=VALUE adds to it or
// changes it) and prints what the app left after each.
// mvn -q test -Dtest=Am -Dphone=stubs/phone.properties -Dam="start -e get deviceinfo"
package standin;

import java.io.FileReader;
import java.io.Reader;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Am {
	@Test
	public void run() throws Exception {
		String commands = System.getProperty("am");
		if (commands == null) return;
		Properties input = new Properties();
		String file = System.getProperty("phone");
		if (file != null) {
			try (Reader reader = new FileReader(file)) {
				input.load(reader);
			}
		}
		for (String key : System.getProperties().stringPropertyNames()) {
			if (key.startsWith("phone.")) input.setProperty(key.substring(6), System.getProperty(key));
		}
		Phone phone = new Phone(input);
		try {
			for (String command : commands.split(";")) {
				phone.run(command);
				System.out.println("== am " + command.trim() + "\n" + phone.left());
			}
		} finally {
			phone.undo();
		}
	}
}
