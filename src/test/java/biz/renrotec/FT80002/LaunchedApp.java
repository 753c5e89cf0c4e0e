package biz.renrotec.FT80002;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Test helper: launches MainActivity as Android does and reaches a plugin the way the JavaScript
 * bridge does, through the PluginManager of the activity's Cordova web view.
 */
public class LaunchedApp {

	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;
	public final Callback callback = new Callback();

	public LaunchedApp(Intent intent) {
		// setup() runs create, start and resume, so the web view and its PluginManager exist
		// before any call.
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
	}

	public LaunchedApp() {
		this(new Intent(Intent.ACTION_MAIN));
	}

	public SystemWebView webView() {
		// CordovaActivity gives its web view the id 100.
		return (SystemWebView) activity.findViewById(100);
	}

	public CordovaPlugin plugin(String service) {
		return webView().getCordovaWebView().getPluginManager().getPlugin(service);
	}

	/** Calls an action as the bridge does and gives back the last result sent on the callback. */
	public PluginResult call(String service, String action, String args) throws JSONException {
		// Any action that sends no result leaves last() returning an earlier result, or throwing
		// on an empty list.
		plugin(service).execute(action, new JSONArray(args), callback);
		return callback.last();
	}

	public static void assertStatus(PluginResult.Status status, PluginResult result) {
		// getStatus() gives the status as an int, its ordinal in PluginResult.Status.
		assertEquals(status.ordinal(), result.getStatus());
	}

	/** A CallbackContext that records every result sent on it, as the bridge would pass them on. */
	public static class Callback extends CallbackContext {
		public final List<PluginResult> results = new ArrayList<PluginResult>();

		public Callback() {
			// A null web view is enough here because sendPluginResult is overridden and never
			// passes results on.
			super("test", null);
		}

		@Override
		public void sendPluginResult(PluginResult pluginResult) {
			results.add(pluginResult);
		}

		public PluginResult last() {
			// Throws IndexOutOfBoundsException while nothing has been sent yet.
			return results.get(results.size() - 1);
		}
	}
}
