// Stand-in for the Facebook SDK 3.x legacy request runner: only its listener type is used.
package com.facebook.android;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {
	public interface RequestListener {
		void onComplete(String aResponse, Object aState);

		void onIOException(IOException aError, Object aState);

		void onFileNotFoundException(FileNotFoundException aError, Object aState);

		void onMalformedURLException(MalformedURLException aError, Object aState);

		void onFacebookError(FacebookError aError, Object aState);
	}
}
