/*
 * Bridges JavaScript to Android intents: it starts activities and sends broadcasts built from a
 * JSON description, and reads or removes extras and the data URI of the intent the host activity
 * holds. onNewIntent replaces that held intent with each newly delivered one, so later hasExtra,
 * getExtra, getUri and removeExtra calls see the newest intent. A caller that registered with the
 * onNewIntent action keeps one callback open and receives each new intent's data string through
 * it. Extras coming from JavaScript are all turned into strings before the intent is built.
 */
package biz.renrotec.webintent;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebIntent extends CordovaPlugin {
	
	/**
	 * Only the latest registration is kept; a second onNewIntent call replaces the earlier
	 * callback, which then hears nothing more.
	 */
	private CallbackContext onNewIntentCallbackContext = null;
	
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
    	
    	try {
    		if (action.equals("startActivity")) {
	    		
	    		// Expects one object with a required 'action' and optional 'type', 'url' and
	    		// 'extras'. A missing 'action' throws at getString before any activity starts and
	    		// is reported as JSON_EXCEPTION.
	    		if (args.length() != 1) {
	    		    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
	    			return false;
	    		}

	    		CordovaResourceApi resourceApi = webView.getResourceApi();
	    		JSONObject obj = args.getJSONObject(0);
	    		String type = null;
	    		Uri uri = null;
	    		if(obj.has("type")) {
	    			type = obj.getString("type");
	    		}
	    		if (obj.has("url")) {
	    			// The URL goes through Cordova's resource API remapping before it becomes the
	    			// intent's data.
	    			uri = resourceApi.remapUri(Uri.parse(obj.getString("url")));
	    		}
	    		JSONObject extras = null;
	    		if(obj.has("extras")) {
	    			extras = obj.getJSONObject("extras");
	    		}
	    		Map<String, String> extrasMap = new HashMap<String, String>();
	    		if (extras != null && extras.length() > 0) {
	    			// Every extra is read as a string. names() lists each key once, and is null for {}.
	    			JSONArray extrasNameArray = extras.names();
	    			for (int i = 0; i < extrasNameArray.length(); i++) {
	    				String key = extrasNameArray.getString(i);
	    				String value = extras.getString(key);
	    				extrasMap.put(key, value);
	    			}
	    		}
	    		
	    		startActivity(obj.getString("action"), uri, type, extrasMap);
	    		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
	    		return true;
    		} else if (action.equals("hasExtra")) {
    		    if (args.length() != 1) {
    		        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
    		        return false;
    		    } else {
    		        // getIntent returns whatever onNewIntent last set, or the launch intent if
    		        // none arrived.
    		        CordovaActivity ctx = (CordovaActivity) this.cordova.getActivity();
    		        Intent i = ctx.getIntent();
    		        String extraName = args.getString(0);
    		        // The result is a boolean, not a string.
    		        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, i.hasExtra(extraName)));
    		        return true;
    		    }
    		} else if (action.equals("getExtra")) {
    	        if (args.length() != 1) {
    	            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
    	            return false;
    	        } else {
    	            CordovaActivity ctx = (CordovaActivity) this.cordova.getActivity();
    	            Intent i = ctx.getIntent();
    	            String extraName = args.getString(0);
    	            if (i.hasExtra(extraName)) {
    	                // Retrieve extra as a String, or else as its value's string form
		            	String extra = i.getStringExtra(extraName);
		            	if (extra == null) {
		            		// A non-string extra, such as a Uri or a number, is given as its string form.
		            		extra = Objects.toString(i.getExtras().get(extraName), null);
    	            	}
    	                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, extra));
    	                return true;
    	            } else
    	                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR));
    	                return false;
	        	    }
    			} else if (action.equals("getUri")) {
    				if (args.length() != 0) {
    					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
    					return false;
    				} else {
    					CordovaActivity ctx = (CordovaActivity) this.cordova.getActivity();
    					Intent i = ctx.getIntent();
    					// getDataString is null when the intent has no data; that null is still
    					// sent as OK.
    					String uri = i.getDataString();
    					callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, uri));
    					return true;
    				}
    		} else if (action.equals("onNewIntent")) {
    			if (args.length() != 0) {
    				callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
    				return false;
    			} else {
    				onNewIntentCallbackContext = callbackContext;
        			// NO_RESULT with keepCallback leaves the JavaScript callback pending, so
        			// onNewIntent can later deliver any number of results through it.
        			PluginResult pluginResult = new PluginResult(PluginResult.Status.NO_RESULT);
        			pluginResult.setKeepCallback(true);
        			callbackContext.sendPluginResult(pluginResult);

    				return true;
    			}
    		} else if (action.equals("sendBroadcast")) {
	     		if (args.length() != 1) {
    		        callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
	    			return false;
	    		}
	    		JSONObject obj = args.getJSONObject(0);
	    		JSONObject extras = null;
	    		if(obj.has("extras")) {
	    			extras = obj.getJSONObject("extras");
	    		}
	    		Map<String, String> extrasMap = new HashMap<String, String>();
	    		if (extras != null && extras.length() > 0) {
	    			JSONArray extrasNameArray = extras.names();
	    			for (int i = 0; i < extrasNameArray.length(); i++) {
	    				String key = extrasNameArray.getString(i);
	    				String value = extras.getString(key);
	    				extrasMap.put(key, value);
	    			}
	    		}
	    		
	    		// The broadcast carries only the action and string extras, no data URI or type.
	    		sendBroadcast(obj.getString("action"), extrasMap);
	    		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
		        return true;
    		} else if (action.equals("removeExtra")) {
    	        if (args.length() != 1) {
    	            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
    	            return false;
    	        } else {
    	            CordovaActivity ctx = (CordovaActivity) this.cordova.getActivity();
    	            Intent i = ctx.getIntent();
    	            String extraName = args.getString(0);

    	            // Changes the held intent itself, so later hasExtra or getExtra calls no
    	            // longer find the name. Removing an absent name still reports OK.
    	            i.removeExtra(extraName);
    	            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
    	            return true;
    			}
    		}

    	    // Reached only for action names none of the branches above handle.
    	    callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
    		return false;
    		
    	} catch (JSONException e) {
    		
    		e.printStackTrace();
    		
    		String message = e.getMessage();
    		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, message));
            return false;
    		
    	}
    	
    }
    
	@Override
	public void onNewIntent(Intent intent) {
		// setIntent runs before the callback fires, so a JavaScript handler that calls getExtra on
		// notification reads the new intent, not the old one.
		super.onNewIntent(intent);
			    
		CordovaActivity ctx = (CordovaActivity) this.cordova.getActivity();                
		ctx.setIntent(intent);            
		
		if (onNewIntentCallbackContext != null) {
		    PluginResult pluginResult = new PluginResult(
		    		PluginResult.Status.OK, 
		    		intent.getDataString()
		    );
		    pluginResult.setKeepCallback(true);
		    onNewIntentCallbackContext.sendPluginResult(pluginResult);
		}
	}    
    
    /**
     * Data and type are set together through setDataAndType because Intent.setType alone clears
     * the data. Example: url plus "image/png" gives both; type without url gives a type only; url
     * without type gives data only.
     */
    void startActivity(String action, Uri uri, String type, Map<String, String> extras) {
    	Intent i = null;
    	if (uri != null)
     		i = new Intent(action, uri);
    	else
    		i = new Intent(action);
 
    	if (type != null && uri != null) {
    		i.setDataAndType(uri, type);
    	} else {
    		if (type != null) {
    			i.setType(type);
    		}
    	}
    	for (String key : extras.keySet()) {
    		String value = extras.get(key);
    		// Only the exact type "text/html" turns EXTRA_TEXT into styled text; any other type
    		// keeps it a plain string.
    		if ("android.intent.extra.TEXT".equals(key) && ("text/html".equals(type))) {
    			// HTML text is passed as styled text
				i.putExtra(key, Html.fromHtml(value));
    		} else if(key.equals("android.intent.extra.STREAM")) {
    			CordovaResourceApi resourceApi = webView.getResourceApi();
    			// A stream URI goes through the same Cordova remapping as the main URL and is
    			// stored as a Uri, not a string.
    			i.putExtra(key, resourceApi.remapUri(Uri.parse(value)));
    		} else if(key.equals("android.intent.extra.EMAIL")) {
    			// The email extra must be a string array, so the single value becomes a
    			// one-element array: one recipient.
    			i.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {value});
    		} else {
    			i.putExtra(key, value);
    		}
    	}
    	((CordovaActivity) this.cordova.getActivity()).startActivity(i);
    	
    }

    /**
     * Builds an intent with only an action and string extras and broadcasts it from the host
     * activity; each map entry becomes one extra.
     */
    void sendBroadcast(String action, Map<String, String> extras) {
    	Intent intent = new Intent();
		intent.setAction(action);
        for (String key : extras.keySet()) {
            intent.putExtra(key, extras.get(key));
        }
		((CordovaActivity) this.cordova.getActivity()).sendBroadcast(intent);
    }
}
