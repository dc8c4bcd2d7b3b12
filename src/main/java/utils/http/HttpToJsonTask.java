/*
 * Parses the response text as JSON and hands it to onResponseJSONObject or onResponseJSONArray,
 * chosen by its first non-blank character.
 */
package utils.http;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpToJsonTask extends HttpToStringTask {
	
	private static final String	TAG	= "HttpAsyncTask";

	@Override
	protected void onResponseString(String aData) throws Throwable {
		// determine if it's json object or json array ...
		boolean isOK = false;
		if (hasValue(aData)) {
			// Whitespace is trimmed only for this check; e.g. " [1]" picks the array branch, and
			// the untrimmed text is what gets parsed.
			char firstChar = aData.trim().charAt(0);
			if (firstChar == '{') {
				JSONObject jsonObject = new JSONObject(aData);
				onResponseJSONObject(jsonObject);
				isOK = true;
			} else {
				if (firstChar == '[') {
					JSONArray jsonArray = new JSONArray(aData);
					onResponseJSONArray(jsonArray);
					isOK = true;
				}
			}
		}
		
		// Null or empty text, or text starting with any other character, throws a JSONException
		// that quotes the text.
		if (!isOK) {
			throw new JSONException("Json string does not starts with valid char of '{' (for object) or '[' (for array) !\n\nThe string is:\n" + aData);
		}
	}

	protected void onResponseJSONObject(JSONObject aJsonObject) throws Throwable {

	}

	protected void onResponseJSONArray(JSONArray aJsonArray) throws Throwable {

	}
	
	@Override
	protected void onResponseReadError(Throwable aError) {
		Log.e(TAG, "HttpToJsonTask: Unable to read from the json response !", aError);
	}
}
