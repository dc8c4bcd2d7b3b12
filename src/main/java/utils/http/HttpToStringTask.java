/*
 * Turns a streamed HTTP response into one string for subclasses that override onResponseString.
 */
package utils.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import com.cylerix.client.Definitions;

/**
 * Reads the whole response body as UTF-8 text and hands it, unchanged, to onResponseString.
 * Exceptions propagate, so they reach onResponseReadError.
 */
public class HttpToStringTask extends HttpAsyncTask {

	@Override
	protected void onResponse(InputStream aResponse) throws Throwable {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		// Reads 4096-byte chunks until end of stream; decoding waits for the whole body, so a
		// multibyte character split between chunks still decodes correctly.
		while ((n = aResponse.read(buffer)) != -1) {
			output.write(buffer, 0, n);
		}
		onResponseString(new String(output.toByteArray(), Definitions.ENCODING));
	}

	/**
	 * Does nothing by default; subclasses override it to use the text.
	 */
	protected void onResponseString(String aData) throws Throwable {

	}
}
