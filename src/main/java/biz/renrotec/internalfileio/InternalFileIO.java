/*
 * Exposes four file actions to JavaScript through Cordova: writing, reading, removing and checking
 * for a file in the app's private internal storage directory. Each action takes a single JSON
 * object argument, builds the target path from its 'filename', and checks that path with
 * isInDirectory before touching the disk. Every outcome, success or failure, is reported through
 * the callback context. execute returns true only when it sent an OK result. The four branches
 * repeat the same lookup, listing and path steps independently, so a change to path handling has
 * to be made in each one.
 */
package biz.renrotec.internalfileio;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InternalFileIO extends CordovaPlugin {

	/**
	 * Log tag used by every debug message below.
	 */
	private static final String TAG = "InternalFileIo";
	/**
	 * Switches most of the debug logging; the "Files: count" lines log whether or not it is set.
	 */
	private static final boolean D = true;
	
    /**
     * Dispatches on the action name. A JSONException, for example when the single argument is not
     * a JSON object, skips the branch and is reported as JSON_EXCEPTION by the catch at the
     * bottom.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
    	
    	// getFilesDir, openFileOutput, openFileInput and deleteFile on this context all resolve
    	// names in the same private files directory, so the File built below and the stream opened
    	// later name the same file.
    	Context applicationContext = cordova.getActivity().getApplicationContext();
    	
    	try {
    		if (action.equals("writeFile")) {
	
	    		// Exactly one argument is accepted; zero or two both fail with INVALID_ACTION
	    		// rather than ignoring the extra ones.
	    		if (args.length() != 1) {
	        		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION,
	        				"Internal: (args.length() != 1). " +
	        				"You must supply a JSON object with parameters 'filename' and 'b64stream'."
	        			));	        			
	    			return false;
	    		}

	    		JSONObject options = args.getJSONObject(0);
	    		
	    		String filename = null;
	    		
	    		// The has() check keeps a missing key from throwing, so the null test below
	    		// reports it as a plugin message instead of a JSON exception.
	    		if (options.has("filename")) {
	    			filename = options.getString("filename");
	    		}
	    		
	    		if (filename == null) {
	        		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION,
	        				"Internal: Expected parameter 'filename' not found."
	        			));	        			
	    			return false;
	    		}
	    		
	    		String b64streamout = null;
	    		
	    		// The payload is kept as text and later written as the string's own bytes without
	    		// decoding, so readFile returns the same Base64 text.
	    		if (options.has("b64stream")) {
	    			b64streamout = options.getString("b64stream");
	    		}
	    		
	    		if (b64streamout == null) {
	        		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION,
	        				"Internal: Expected parameter 'b64stream' not found. " +
	        				"This s/b the data to store in the file encoded in Base64."
	        			));	        			
	    			return false;
	    		}
	
   	    		String internalStorageDir = applicationContext.getFilesDir().toString();
	   	    			
   	    		if (D) Log.d(TAG, "Internal Storage dir: " + internalStorageDir);
   	    		File directory = new File(internalStorageDir);
   	    		// The listing only feeds the debug log; it has no effect on which file is written.
   	    		File[] contents = directory.listFiles();
   	    		Log.d(TAG, "Files: count: " + contents.length + ":");
   	    		for (int i = 0; i < contents.length; i++) {
   	    		   if (D) Log.d(TAG, contents[i].getName());
   	    		}
   	    		
   	    		// The path is plain concatenation, so a name such as "../x" could point outside
   	    		// the directory; the next check resolves it before any write happens.
   	    		File f = new File(internalStorageDir + "/" + filename);

	    		// Rejects names that resolve outside the files directory, and also "" or ".",
	    		// which resolve to the directory itself and so lack the trailing separator the
	    		// check requires.
	    		if (!isInDirectory(directory, f)) {
	        		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.IO_EXCEPTION,
	        				"File " + filename + " is not a valid file name."
	        			));
	    			return false;
	    		}

	    		// Existing files are never overwritten; a caller must call removeFile first.
	    		if (f.exists()) {

	        		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.IO_EXCEPTION,
	        				"File " + filename + " already exists in the Uploads directory. Please try again."
	        			));	        			
	    			return false;
	    			
	    		}
	    		
	    		if (D) Log.d(TAG, "b64streamout.length(): " + b64streamout.length() );
	    		
	    		try {
		    		// try-with-resources closes the stream even when write throws; MODE_PRIVATE
		    		// limits the file to this app.
		    		try (FileOutputStream outputStream = applicationContext.openFileOutput(filename, Context.MODE_PRIVATE)) {
		    			outputStream.write(b64streamout.getBytes());
		    		}
	    		} catch (Exception e) {
	        		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.IO_EXCEPTION,
	        				e.getMessage()
	        			));	        			
	    			return false;
	    		}
	    		
	    		// The count is the string's length in characters; for ASCII Base64 text this
	    		// equals the bytes written.
	    		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK,
	    				"SUCCESS: " + b64streamout.length() + " bytes written to file: " + internalStorageDir + "/" + filename
	    			));
	    		
	    		return true;

    		} else if (action.equals("readFile")) {
    			
	    		if (args.length() != 1) {
	        		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION,
	        				"Internal: (args.length() != 1). " +
	        				"You must supply a JSON object with parameter 'filename'."
	        			));	        			
	    			return false;
	    		}

	    		JSONObject options = args.getJSONObject(0);
	    		
	    		String filename = null;
	    		
	    		if (options.has("filename")) {
	    			filename = options.getString("filename");
	    		}
	    		
	    		if (filename == null) {
	        		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION,
	        				"Internal: Expected parameter 'filename' not found."
	        			));	        			
	    			return false;
	    		}
	    		
   	    		String internalStorageDir = applicationContext.getFilesDir().toString();
	   	    			
   	    		if (D) Log.d(TAG, "Internal Storage dir: " + internalStorageDir);
   	    		File directory = new File(internalStorageDir);
   	    		File[] contents = directory.listFiles();
   	    		Log.d(TAG, "Files: count: " + contents.length + ":");
   	    		for (int i = 0; i < contents.length; i++) {
   	    		   if (D) Log.d(TAG, contents[i].getName());
   	    		}
   	    		
   	    		File f = new File(internalStorageDir + "/" + filename);

   	    		
   	    		if (!isInDirectory(directory, f)) {
	        		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.IO_EXCEPTION,
	        				"File " + filename + " is not a valid file name."
	        			));
	    			return false;
   	    		}

   	    		// Unlike removeFile, a missing file is always an error here.
   	    		if (!f.exists()) {

	        		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.IO_EXCEPTION,
	        				"File " + filename + " does not exist in the Uploads directory. " +
	        				"Please try again. " +
	        				"If the error continues, the file is not retrievable."
	        			));	        			
	    			return false;
	    			
	    		}
   	    		
   	    		StringBuilder sb = new StringBuilder();
   	    		
   	    		// Lines are appended without their terminators, so line breaks in the stored text
   	    		// are dropped: Base64 wrapped at 76 characters comes back as one unbroken string.
   	    		// An empty file yields "".
   	    		try {
		    		FileInputStream ifs = applicationContext.openFileInput(filename);
		    		InputStreamReader inputStreamReader = new InputStreamReader(ifs);
		    		BufferedReader bufferedReader= new BufferedReader(inputStreamReader);
		    		String line;
		    		while ((line = bufferedReader.readLine()) != null) {
		    		  sb.append(line);
		    		}
		    		bufferedReader.close();
	    		} catch (Exception e) {
	        		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.IO_EXCEPTION,
	        				e.getMessage()
	        			));	        			
	    			return false;
	    		}
	    		
	    		String b64streamin = sb.toString();
	    		
	    		// The file's text is the OK message itself, with no "SUCCESS" prefix.
	    		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK,
	    				b64streamin
	    			));
	    		
	    		return true;

    		} else if (action.equals("removeFile")) {

	    		if (args.length() != 1) {
	        		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION,
	        				"Internal: (args.length() != 1). " +
	        				"You must supply a JSON object with parameters 'filename' " +
	        				"and optionally 'ignorenotexists' (default = 'Y')."
	        			));	        			
	    			return false;
	    		}

	    		JSONObject options = args.getJSONObject(0);
	    		
	    		String filename = null;

	    		if (options.has("filename")) {
	    			filename = options.getString("filename");
	    		}
	    		
	    		if (filename == null) {
	        		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION,
	        				"Internal: Expected parameter 'filename' not found."
	        			));	        			
	    			return false;
	    		}

	    		String ignorenotexists = null;
	    		
	    		if (options.has("ignorenotexists")) {
	    			ignorenotexists = options.getString("ignorenotexists");
	    		}
	    		
	    		
	    		// An absent 'ignorenotexists' behaves as "Y", so a missing file counts as already
	    		// removed.
	    		if (ignorenotexists == null) {
	    			ignorenotexists = "Y";
	    		}
	    		
	    		
   	    		String internalStorageDir = applicationContext.getFilesDir().toString();
	   	    			
   	    		if (D) Log.d(TAG, "Internal Storage dir: " + internalStorageDir);
   	    		File directory = new File(internalStorageDir);
   	    		File[] contents = directory.listFiles();
   	    		Log.d(TAG, "Files: count: " + contents.length + ":");
   	    		for (int i = 0; i < contents.length; i++) {
   	    		   if (D) Log.d(TAG, contents[i].getName());
   	    		}

   	    		File f = new File(internalStorageDir + "/" + filename);

   	    		
   	    		if (!isInDirectory(directory, f)) {
	        		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.IO_EXCEPTION,
	        				"File " + filename + " is not a valid file name."
	        			));
	    			return false;
   	    		}

   	    		// Only exactly "N" makes a missing file an error and only exactly "Y" makes it a
   	    		// success; any other value, such as "n", falls through to deleteFile, which finds
   	    		// nothing and reports "could not be removed".
   	    		if (!f.exists() && ignorenotexists.equals("N")) {

	        		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.IO_EXCEPTION,
	        				"File " + filename + " does not exist in the Uploads directory."
	        			));	        			
	    			return false;
	    			
	    		}
   	    		
   	    		if (!f.exists() && ignorenotexists.equals("Y")) {

	        		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK,
	        				"SUCCESS: file: " + internalStorageDir + "/" + filename + " not found, but parameter 'ignorenotexists' = 'Y', so just bailed out."
	        			));
	        		
	        		return true;
	    			
   	    		}
   	    		
	    		try {
	        		// deleteFile signals failure by returning false, so both that and a thrown
	        		// exception end as IO_EXCEPTION.
	        		if (!applicationContext.deleteFile(filename)) {
	        			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.IO_EXCEPTION,
	        					"File " + filename + " could not be removed."
	        				));
	        			return false;
	        		}
	    		} catch (Exception e) {
	        		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.IO_EXCEPTION,
	        				e.getMessage()
	        			));	        			
	    			return false;
	    		}
   	    		
   	        		
	    		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK,
	    				"SUCCESS: file: " + internalStorageDir + "/" + filename + " removed."
	    			));
	    		
	    		return true;
	    		
    		} else if (action.equals("existsFile")) {

	    		if (args.length() != 1) {
	        		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION,
	        				"Internal: (args.length() != 1). " +
	        				"You must supply a JSON object with parameter 'filename'."
	        			));	        			
	    			return false;
	    		}

	    		JSONObject options = args.getJSONObject(0);
	    		
	    		String filename = null;
	    		
	    		if (options.has("filename")) {
	    			filename = options.getString("filename");
	    		}
	    		
	    		if (filename == null) {
	        		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION,
	        				"Internal: Expected parameter 'filename' not found."
	        			));	        			
	    			return false;
	    		}
	    		
	    		
   	    		String internalStorageDir = applicationContext.getFilesDir().toString();
	   	    			
   	    		if (D) Log.d(TAG, "Internal Storage dir: " + internalStorageDir);
   	    		File directory = new File(internalStorageDir);
   	    		File[] contents = directory.listFiles();
   	    		Log.d(TAG, "Files: count: " + contents.length + ":");
   	    		for (int i = 0; i < contents.length; i++) {
   	    		   if (D) Log.d(TAG, contents[i].getName());
   	    		}

   	    		File f = new File(internalStorageDir + "/" + filename);

   	    		
   	    		// existsFile never fails over the name: a path outside the directory and a missing
   	    		// file both answer "False", sent as an OK string result rather than a boolean.
   	    		String exists = "False";
   	    		
   	    		if (isInDirectory(directory, f) && f.exists()) {
   	    			exists = "True";
   	    		} else {
   	    			exists = "False";
   	    		}
   	    		
	    		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK,
	    				exists
	    			));
	    		
	    		return true;
	    		
    		} else {
    			callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
    		}
    		
    		// Reached only after the unknown-action branch, since every named action returns
    		// before this.
    		return false;
    		
    	} catch (JSONException e) {
    		
    		e.printStackTrace();
    		
    		String message = e.getMessage();
    		callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION, message));
    		return false;
    		
    	}
    	
    }

    /**
     * Compares canonical paths, which resolve "..", "." and symbolic links, and appends a
     * separator to the base so a sibling like "/d/files2/a" is not taken as inside "/d/files".
     * Example: f "/d/files/../x" becomes "/d/x", which lacks the prefix "/d/files/", so false. An
     * IOException from either lookup counts as outside.
     */
    private static boolean isInDirectory(File directory, File f) {
    	try {
    		String base = directory.getCanonicalPath();
    		String path = f.getCanonicalPath();
    		return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
    	} catch (IOException e) {
    		return false;
    	}
    }
	
}
