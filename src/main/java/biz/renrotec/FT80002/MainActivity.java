package biz.renrotec.FT80002;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/**
 * The app's start. CordovaActivity reads res/xml/config.xml, whose features register the
 * WebIntent and InternalFileIO plugins, and the web view loads its content src.
 */
public class MainActivity extends CordovaActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// launchUrl is set from config.xml's content src by super.onCreate, so this call must
		// follow it.
		loadUrl(launchUrl);
	}
}
