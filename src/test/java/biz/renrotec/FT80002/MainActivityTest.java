package biz.renrotec.FT80002;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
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

		CordovaPlugin webIntent = app.plugin("WebIntent");
		assertTrue(webIntent instanceof WebIntent);
		LaunchedApp.Callback callback = new LaunchedApp.Callback();
		assertTrue(webIntent.execute("hasExtra", new JSONArray("[\"none\"]"), callback));
		assertEquals("false", callback.last().getMessage());

		CordovaPlugin fileIO = app.plugin("InternalFileIO");
		assertTrue(fileIO instanceof InternalFileIO);
		assertTrue(fileIO.execute("existsFile", new JSONArray("[{\"filename\":\"none\"}]"), callback));
		assertEquals(PluginResult.Status.OK.ordinal(), callback.last().getStatus());
		assertEquals("False", callback.last().getStrMessage());
	}
}
