/*
 * Launches the app once with a plain main intent and checks two things: that the start page was
 * loaded into the web view, and that each plugin is found through the bridge's lookup and answers
 * a query about a name that does not exist.
 */
package biz.renrotec.FT80002;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import biz.renrotec.internalfileio.InternalFileIO;
import biz.renrotec.webintent.WebIntent;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void launchLoadsConfigAndRegistersBothPlugins() throws Exception {
		LaunchedApp app = new LaunchedApp();
		assertEquals("file:///android_asset/www/index.html", shadowOf(app.webView()).getLastLoadedUrl());

		assertTrue(app.plugin("WebIntent") instanceof WebIntent);
		// hasExtra answers a boolean result, read here in its encoded form, while existsFile
		// answers the text "False".
		assertEquals("false", app.call("WebIntent", "hasExtra", "[\"none\"]").getMessage());
		assertTrue(app.plugin("InternalFileIO") instanceof InternalFileIO);
		assertEquals("False", app.call("InternalFileIO", "existsFile", "[{\"filename\":\"none\"}]").getStrMessage());
	}
}
