/*
 * Feeds TheApplication.processConfigData a byte stream built the way the splash receives it: a
 * header string, then repeated "file" entries, each a name and its content. Every string is
 * written as a four-byte length followed by its UTF-8 bytes. The test checks that known files are
 * parsed into app state, stored in the files folder, and that a name leading out of that folder is
 * not written.
 */
package wwk.read.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import wwk.read.it.engine.TheApplication;

/** The config stream of TheApplication.processConfigData, as the splash receives it. */
@RunWith(RobolectricTestRunner.class)
public class ConfigDataTest {

	private static void string(DataOutputStream out, String s) throws IOException {
		byte[] b = s.getBytes("UTF-8");
		// writeInt is big-endian, so the length prefix matches what a DataInputStream on the
		// reading side expects.
		out.writeInt(b.length);
		out.write(b);
	}

	@Test
	public void storesTheFilesItCarriesAndIgnoresNamesOutsideTheFilesFolder() throws IOException {
		TheApplication app = (TheApplication) RuntimeEnvironment.getApplication();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		string(out, "configData");
		String[][] files = {
				{ "serverSetting.json", "{\"store\":{\"storeUrl\":\"http://127.0.0.1/store\",\"showStore\":1}}" },
				{ "../outside.txt", "x" },
				{ "config.json", "{\"version\":99.5}" },
				{ "hotWords.txt", "Java\n安卓" } };
		for (String[] f : files) {
			string(out, "file");
			string(out, f[0]);
			string(out, f[1]);
		}
		app.processConfigData(bytes.toByteArray());

		assertEquals("http://127.0.0.1/store", app.appData.serverSetting.storeUrl);
		assertTrue(app.appData.serverSetting.showStore);
		assertTrue(new File(app.getFilesDir(), "serverSetting.json").exists());
		// The file would land in the parent of the files folder if the name were followed; its
		// absence shows such names are skipped.
		assertFalse(new File(app.getFilesDir().getParentFile(), "outside.txt").exists());
		assertTrue(new File(app.getFilesDir(), "hotWords.txt").exists());
		assertEquals(99.5f, app.unupdatedNewestSoftVersion, 0.01f);
	}
}
