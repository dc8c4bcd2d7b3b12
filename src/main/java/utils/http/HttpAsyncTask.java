/*
 * Runs one HTTP GET or POST through AsyncTask. onPreExecute calls onLoading(true), doInBackground
 * sends the request on a worker thread and buffers a 200 body in memory, and onPostExecute, on the
 * UI thread, passes the outcome to one of the overridable hooks. The public fields must be set
 * before execute, and the execute params are ignored. Error state passes from the worker step to
 * the UI step through private fields.
 */
package utils.http;

import android.os.AsyncTask;

import info.guardianproject.netcipher.NetCipher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpAsyncTask extends AsyncTask<Object, Integer, InputStream> {

	private static final String				TAG					= HttpAsyncTask.class.getSimpleName();
	private static final boolean			DBG					= false;
	private static final int				DEFAULT_BUFFER_SIZE	= 1024 * 4;

	private static final int				FAKE_DELAY			= 0;

	/**
	 * Outcome of doInBackground, read by onPostExecute: iError holds any exception thrown,
	 * iHttpErrorCode the response code (0 when none arrived), and iHttpErrorMessage its reason
	 * phrase.
	 */
	private Throwable						iError;
	private int								iHttpErrorCode;
	private String							iHttpErrorMessage;
	/**
	 * Connection of the running request, kept so closeConn can disconnect it from any exit path.
	 */
	private HttpURLConnection				iHttpConn;
	private HttpErrorHandler				iHttpErrorHandler;

	/**
	 * Request settings read by doInBackground: a non-null DataToPost, even an empty one, makes the
	 * request a POST, and the timeouts are in milliseconds, 15 s by default.
	 */
	public String							Url;
	public byte[]							DataToPost;
	public String							DataMimeType;
	public int								ConnectTimeout		= 15 * 1000;
	public int								ReadTimeout			= 15 * 1000;

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		onLoading(true);
	}

	public void setHttpErrorHandler(HttpErrorHandler aHttpErrorHandler) {
		iHttpErrorHandler = aHttpErrorHandler;
	}

	@Override
	protected InputStream doInBackground(Object... params) {
		InputStream retVal = null;
		// A null or empty Url returns null with no error set, so onPostExecute takes the
		// HTTP-error branch with code 0 and a null message.
		if (Url == null || Url.length() == 0) {
			return retVal;
		}
		InputStream in = null;
		try {

			boolean isPost = DataToPost != null;
			String connectionMethod = isPost ? "POST" : "GET";
			// iHttpConn is set at once, so closeConn disconnects it whatever fails later.
			HttpURLConnection httpConn = iHttpConn = createConnectionType(Url);
			httpConn.setAllowUserInteraction(false);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setDoInput(true);
			httpConn.setDoOutput(isPost);
			httpConn.setRequestMethod(connectionMethod);
			httpConn.setConnectTimeout(ConnectTimeout);
			httpConn.setReadTimeout(ReadTimeout);

			if (hasValue(DataMimeType)) {
				httpConn.setRequestProperty("content-type", DataMimeType);
			}

			// Fake delay for test progress dialog
			Thread.sleep(FAKE_DELAY);

			httpConn.connect();
			if (isPost) {
				httpConn.getOutputStream().write(DataToPost);
			}

			// Only 200 counts as success; any other code, 201 or 204 included, leaves the result
			// null and keeps the reason phrase for the HTTP-error path.
			iHttpErrorCode = httpConn.getResponseCode();
			if (iHttpErrorCode != HttpURLConnection.HTTP_OK) {
				iHttpErrorMessage = httpConn.getResponseMessage();
				closeConn();
			} else {
				in = httpConn.getInputStream(); // TODO think to keep in as byte array, cause
												// may be wasting of memory
				retVal = copyInputStream(in);
				// The body is already copied into memory, so the stream and connection can be
				// closed here while onResponse reads the copy later.
				closeStream(in);
				closeConn();
			}

		} catch (Throwable ex) {
			// Any failure, such as a timeout, an unknown host or the cast in createConnectionType,
			// is kept in iError for onError.
			closeStream(in);
			closeConn();
			iError = ex;
		}

		return retVal;
	}

	private HttpURLConnection createConnectionType(String aUrl) throws Throwable {
		URL url = new URL(aUrl);
		HttpURLConnection retVal;
		// https URLs get their connection from NetCipher and others are opened directly; a
		// non-HTTP scheme such as ftp fails the cast and ends in onError.
		if (url.getProtocol().startsWith("https")) {// use NetCipher for https sites only
			retVal = NetCipher.getHttpsURLConnection(url);
		} else {
			retVal = (HttpURLConnection) url.openConnection();
		}
		return retVal;
	}

	@Override
	protected void onPostExecute(InputStream aResponse) {
		super.onPostExecute(aResponse);
		// A cancelled task skips every result hook, and onCancelled switches the loading state off
		// instead.
		if (isCancelled()) {
			onCancelled();
		} else {
			onLoading(false);
			// A body takes priority over errors. It is closed in finally, so onResponse must read
			// it before returning, and anything onResponse throws goes to onResponseReadError.
			if (aResponse != null) {
				try {
					onResponse(aResponse);
				} catch (Throwable ex) {
					onResponseReadError(ex);
				} finally {
					closeStream(aResponse);
				}
			} else if (iError != null) {
				onError(iError);
			} else {
				boolean isErrorHandled = false;

				// The handler sees HTTP errors first; returning true stops onHttpError from being
				// called.
				if (iHttpErrorHandler != null) {
					isErrorHandled = iHttpErrorHandler.onHttpError(this, iHttpErrorCode, iHttpErrorMessage);
				}

				if (!isErrorHandled) {
					onHttpError(iHttpErrorCode, iHttpErrorMessage);
				}
			}
		}
	}

	protected void onLoading(boolean aLoading) {

	}

	protected void onResponse(InputStream aResponse) throws Throwable {

	}

	protected void onError(Throwable ex) {

	}

	/**
	 * Called when server return the http error code !
	 * 
	 * @param aHttpCode
	 * @param aHttpMessage
	 */
	protected void onHttpError(int aHttpCode, String aHttpMessage) {

	}

	protected void onResponseReadError(Throwable aError) {

	}

	@Override
	protected void onCancelled() {
		super.onCancelled();
		onLoading(false);
	}

	/**
	 * Nulling the field makes a second call do nothing.
	 */
	private void closeConn() {
		if (iHttpConn != null) {
			iHttpConn.disconnect();
			iHttpConn = null;
		}
	}

	private void closeStream(InputStream aStream) {
		if (aStream != null) {
			try {
				aStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	protected boolean hasValue(String aValue) {
		return aValue != null && aValue.length() > 0;
	}

	private InputStream copyInputStream(InputStream aInputStream) throws IOException {

		// available() only sizes the initial buffer, never below 4 KB; the loop reads to end of
		// stream regardless.
		int contentSize = Math.max(DEFAULT_BUFFER_SIZE, aInputStream.available());
		ByteArrayOutputStream output = new ByteArrayOutputStream(contentSize);

		byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];

		int n = 0;
		while (-1 != (n = aInputStream.read(buffer))) {
			output.write(buffer, 0, n);
		}

		byte[] data = output.toByteArray();
		output.close();

		return new ByteArrayInputStream(data);
	}
}
