/*
 * Exercises the InternalFileIO plugin's actions through a freshly launched app and checks both the
 * results and the files left in the activity's files directory. Each step goes through call, which
 * reaches the plugin as the bridge does. It then reads the disk directly with stored or the File
 * API to confirm what the action really did. The tests expect names to be resolved inside that
 * directory, so names that climb out of it are refused or reported missing.
 */
package biz.renrotec.internalfileio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static biz.renrotec.FT80002.LaunchedApp.assertStatus;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import biz.renrotec.FT80002.LaunchedApp;

@RunWith(RobolectricTestRunner.class)
public class InternalFileIOTest {

	private LaunchedApp app;
	private File filesDir;

	@Before
	public void launch() {
		app = new LaunchedApp();
		filesDir = app.activity.getFilesDir();
	}

	private PluginResult call(String action, String args) throws Exception {
		return app.call("InternalFileIO", action, args);
	}

	/**
	 * Reads a stored file as UTF-8 text without going through the plugin, so writes are checked
	 * against what actually reached disk.
	 */
	private String stored(String name) throws Exception {
		return new String(Files.readAllBytes(new File(filesDir, name).toPath()), StandardCharsets.UTF_8);
	}

	/** Whether this process holds a descriptor open on the file, as Linux lists them. */
	private boolean isOpen(File file) throws Exception {
		// Each entry under /proc/self/fd is a link to an open descriptor, and its canonical path
		// resolves to the target file, so a match means the file is still held open; this needs a
		// Linux host.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			if (fd.getCanonicalPath().equals(file.getCanonicalPath())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void writeFileStoresTextAndRefusesTakenOrOutsideNames() throws Exception {
		PluginResult written = call("writeFile", "[{\"filename\":\"a.txt\",\"b64stream\":\"QUJD\"}]");
		assertStatus(PluginResult.Status.OK, written);
		// The stored text equals the b64stream as sent, and the byte count is its length: four
		// characters give 4 bytes.
		assertEquals("SUCCESS: 4 bytes written to file: " + filesDir + "/a.txt", written.getStrMessage());
		assertEquals("QUJD", stored("a.txt"));

		// Writing again to a name that already exists fails and leaves the first content
		// untouched.
		assertStatus(PluginResult.Status.IO_EXCEPTION, call("writeFile", "[{\"filename\":\"a.txt\",\"b64stream\":\"WFla\"}]"));
		assertEquals("QUJD", stored("a.txt"));

		// A name that climbs out of the files directory is refused, and nothing appears in the
		// parent directory.
		assertStatus(PluginResult.Status.IO_EXCEPTION, call("writeFile", "[{\"filename\":\"../x\",\"b64stream\":\"QUJD\"}]"));
		assertFalse(new File(filesDir.getParentFile(), "x").exists());
	}

	@Test
	public void writeFileWithoutStreamOrNameAnswersInvalidAction() throws Exception {
		assertStatus(PluginResult.Status.INVALID_ACTION, call("writeFile", "[{\"filename\":\"a.txt\"}]"));
		assertStatus(PluginResult.Status.INVALID_ACTION, call("writeFile", "[{\"b64stream\":\"QUJD\"}]"));
		assertFalse(new File(filesDir, "a.txt").exists());
	}

	@Test
	public void readFileGivesBackTheTextWithoutLineBreaks() throws Exception {
		// The doubled backslash in Java leaves \n in the JSON, which parses to real line breaks in
		// the stored text; the read below must drop them.
		call("writeFile", "[{\"filename\":\"b.txt\",\"b64stream\":\"QUJD\\nREVG\\n\"}]");
		PluginResult read = call("readFile", "[{\"filename\":\"b.txt\"}]");
		assertStatus(PluginResult.Status.OK, read);
		assertEquals("QUJDREVG", read.getStrMessage());
		// The plugin must have closed the file once it finished reading.
		assertFalse(isOpen(new File(filesDir, "b.txt")));
	}

	@Test
	public void readFileOfMissingFileOrNonObjectArgumentFails() throws Exception {
		assertStatus(PluginResult.Status.IO_EXCEPTION, call("readFile", "[{\"filename\":\"none.txt\"}]"));
		// A bare string in place of an object fails while the arguments are parsed, before any
		// file is touched.
		assertStatus(PluginResult.Status.JSON_EXCEPTION, call("readFile", "[\"none.txt\"]"));
	}

	@Test
	public void removeFileDeletesAndIgnoresMissingUnlessToldNot() throws Exception {
		call("writeFile", "[{\"filename\":\"c.txt\",\"b64stream\":\"QUJD\"}]");
		assertStatus(PluginResult.Status.OK, call("removeFile", "[{\"filename\":\"c.txt\"}]"));
		assertFalse(new File(filesDir, "c.txt").exists());

		// Removing a file that is already gone succeeds by default and with ignorenotexists Y;
		// only N turns it into an error.
		assertStatus(PluginResult.Status.OK, call("removeFile", "[{\"filename\":\"c.txt\"}]"));
		assertStatus(PluginResult.Status.OK, call("removeFile", "[{\"filename\":\"c.txt\",\"ignorenotexists\":\"Y\"}]"));
		assertStatus(PluginResult.Status.IO_EXCEPTION, call("removeFile", "[{\"filename\":\"c.txt\",\"ignorenotexists\":\"N\"}]"));
	}

	@Test
	public void existsFileIsTrueOnlyForAFileInsideTheFilesDirectory() throws Exception {
		call("writeFile", "[{\"filename\":\"d.txt\",\"b64stream\":\"QUJD\"}]");
		assertEquals("True", call("existsFile", "[{\"filename\":\"d.txt\"}]").getStrMessage());
		assertEquals("False", call("existsFile", "[{\"filename\":\"none.txt\"}]").getStrMessage());
		// The file really exists one level up, so False shows that the name is confined to the
		// files directory, not merely absent.
		assertTrue(new File(filesDir.getParentFile(), "outside.txt").createNewFile());
		assertEquals("False", call("existsFile", "[{\"filename\":\"../outside.txt\"}]").getStrMessage());
	}

	@Test
	public void unknownActionAnswersInvalidAction() throws Exception {
		assertStatus(PluginResult.Status.INVALID_ACTION, call("copyFile", "[{\"filename\":\"d.txt\"}]"));
	}
}
