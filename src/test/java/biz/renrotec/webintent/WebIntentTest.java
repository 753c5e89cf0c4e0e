/*
 * Drives the WebIntent plugin through a launched app and checks what reaches Android. That means
 * intents started or broadcast, as recorded by Robolectric's shadows, and extras read from the
 * intent the plugin currently reads. Each test builds its own app because some need a particular
 * launch intent. Results come back on the shared callback of LaunchedApp, and onNewIntent shows
 * that a kept callback also receives results sent outside any call.
 */
package biz.renrotec.webintent;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static biz.renrotec.FT80002.LaunchedApp.assertStatus;

import android.content.Intent;
import android.net.Uri;
import android.text.Spanned;

import java.util.List;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import biz.renrotec.FT80002.LaunchedApp;

@RunWith(RobolectricTestRunner.class)
public class WebIntentTest {

	private LaunchedApp app;

	private PluginResult call(String action, String args) throws Exception {
		return app.call("WebIntent", action, args);
	}

	@Test
	public void startActivityPutsActionDataTypeAndEachKindOfExtra() throws Exception {
		app = new LaunchedApp();
		// Extras are given as a JSON object of string values; the assertions below show how each
		// well-known key is converted into the started intent.
		assertStatus(PluginResult.Status.OK, call("startActivity", "[{\"action\":\"android.intent.action.SEND\","
				+ "\"url\":\"content://a/b\",\"type\":\"text/html\",\"extras\":{"
				+ "\"android.intent.extra.TEXT\":\"<b>hi</b>\","
				+ "\"android.intent.extra.EMAIL\":\"a@b.c\","
				+ "\"android.intent.extra.STREAM\":\"content://a/s\","
				+ "\"k\":\"v\"}}]"));

		// getNextStartedActivity takes started intents from a queue in order, so the second call
		// further down reads its own intent.
		Intent started = shadowOf(app.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, started.getAction());
		assertEquals("content://a/b", started.getDataString());
		assertEquals("text/html", started.getType());
		CharSequence text = started.getCharSequenceExtra(Intent.EXTRA_TEXT);
		// With type text/html, EXTRA_TEXT arrives as a Spanned built from the markup, and its
		// plain text drops the tags.
		assertTrue(text instanceof Spanned);
		assertEquals("hi", text.toString());
		// EXTRA_EMAIL becomes a one-element string array, EXTRA_STREAM a Uri, and any other key a
		// plain string extra.
		assertArrayEquals(new String[] {"a@b.c"}, started.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(Uri.parse("content://a/s"), started.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("v", started.getStringExtra("k"));

		// url and type may be left out, and an empty extras object is accepted.
		assertStatus(PluginResult.Status.OK, call("startActivity", "[{\"action\":\"android.intent.action.VIEW\",\"extras\":{}}]"));
		assertEquals(Intent.ACTION_VIEW, shadowOf(app.activity).getNextStartedActivity().getAction());
	}

	@Test
	public void startActivityWithoutActionAnswersJsonException() throws Exception {
		app = new LaunchedApp();
		assertStatus(PluginResult.Status.JSON_EXCEPTION, call("startActivity", "[{\"type\":\"text/plain\"}]"));
		// null shows that no activity was started, so the failure came before any intent was sent.
		assertEquals(null, shadowOf(app.activity).getNextStartedActivity());
	}

	@Test
	public void hasExtraGetExtraAndGetUriReadTheCurrentIntent() throws Exception {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("content://a/launch"));
		intent.putExtra("s", "text");
		intent.putExtra("u", Uri.parse("content://a/u"));
		intent.putExtra("i", 5);
		app = new LaunchedApp(intent);

		// hasExtra answers a boolean result, checked in its encoded form, while getExtra answers
		// text.
		assertEquals("true", call("hasExtra", "[\"s\"]").getMessage());
		assertEquals("false", call("hasExtra", "[\"none\"]").getMessage());
		// getExtra turns a string, a Uri and an int extra alike into their text, so 5 comes back
		// as "5"; a missing key answers ERROR.
		assertEquals("text", call("getExtra", "[\"s\"]").getStrMessage());
		assertEquals("content://a/u", call("getExtra", "[\"u\"]").getStrMessage());
		assertEquals("5", call("getExtra", "[\"i\"]").getStrMessage());
		assertStatus(PluginResult.Status.ERROR, call("getExtra", "[\"none\"]"));
		// getUri takes no arguments and gives the data URI of the launch intent.
		assertEquals("content://a/launch", call("getUri", "[]").getStrMessage());
	}

	@Test
	public void onNewIntentKeepsTheCallbackAndSwitchesToTheNewIntent() throws Exception {
		app = new LaunchedApp();
		PluginResult registered = call("onNewIntent", "[]");
		// Registration answers NO_RESULT with keepCallback set, so the bridge holds on to the
		// callback for later results.
		assertStatus(PluginResult.Status.NO_RESULT, registered);
		assertTrue(registered.getKeepCallback());

		Intent next = new Intent(Intent.ACTION_VIEW, Uri.parse("content://a/next"));
		next.putExtra("n", "new");
		// newIntent hands the intent to the activity, which passes it on to its plugins. The
		// plugin answers on the kept callback, so the result is read from the callback and not
		// from a call.
		app.controller.newIntent(next);
		PluginResult delivered = app.callback.last();
		assertStatus(PluginResult.Status.OK, delivered);
		assertEquals("content://a/next", delivered.getStrMessage());
		assertTrue(delivered.getKeepCallback());

		// Later calls read the new intent, which shows that the plugin replaced the intent it
		// reads from.
		assertEquals("true", call("hasExtra", "[\"n\"]").getMessage());
		assertEquals("new", call("getExtra", "[\"n\"]").getStrMessage());
		assertEquals("content://a/next", call("getUri", "[]").getStrMessage());
	}

	@Test
	public void sendBroadcastSendsActionWithStringExtras() throws Exception {
		app = new LaunchedApp();
		assertStatus(PluginResult.Status.OK, call("sendBroadcast", "[{\"action\":\"biz.renrotec.PING\",\"extras\":{\"k\":\"v\"}}]"));

		// Broadcasts accumulate on the application's shadow, so the newest one is the last in the
		// list.
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent broadcast = sent.get(sent.size() - 1);
		assertEquals("biz.renrotec.PING", broadcast.getAction());
		assertEquals("v", broadcast.getStringExtra("k"));

		assertStatus(PluginResult.Status.OK, call("sendBroadcast", "[{\"action\":\"biz.renrotec.PONG\",\"extras\":{}}]"));
		sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals("biz.renrotec.PONG", sent.get(sent.size() - 1).getAction());
	}

	@Test
	public void removeExtraRemovesItFromTheCurrentIntent() throws Exception {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.putExtra("s", "text");
		app = new LaunchedApp(intent);
		// The removal changes the intent the plugin reads, and the following hasExtra sees that
		// change.
		assertStatus(PluginResult.Status.OK, call("removeExtra", "[\"s\"]"));
		assertEquals("false", call("hasExtra", "[\"s\"]").getMessage());
	}

	@Test
	public void wrongArgumentCountAndUnknownActionAnswerInvalidAction() throws Exception {
		app = new LaunchedApp();
		// hasExtra needs exactly one argument and getUri none; a wrong count answers
		// INVALID_ACTION, the same as an unknown action.
		assertStatus(PluginResult.Status.INVALID_ACTION, call("hasExtra", "[]"));
		assertStatus(PluginResult.Status.INVALID_ACTION, call("getUri", "[\"x\"]"));
		assertStatus(PluginResult.Status.INVALID_ACTION, call("noSuchAction", "[]"));
	}
}
