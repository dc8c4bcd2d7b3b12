/*
 * Static helpers for an Android client cover several areas: HTTP GET and POST with fixed timeouts,
 * SAX and DOM XML parsing from URLs or streams, modal alerts and toasts, size and time formatting,
 * email and share intents, pressed-state backgrounds for views, and file, clipboard and
 * media-scanner chores. The network helpers return open streams to the caller, who owns and must
 * close them. HTTPResult pairs a POST response stream with its connection so one close() call
 * releases both. The image and XML fetchers retry up to four times, pausing 20 ms between
 * failures. Apart from setAppBackground, which reads the selected site from AppData, the methods
 * share no state.
 */
package com.cylerix.client.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.ClipboardManager;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cylerix.client.AppData;
import com.cylerix.client.Definitions;
import com.cylerix.client.R;
import com.cylerix.client.objects.SiteData;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.client.HttpResponseException;
import org.apache.http.util.ByteArrayBuffer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class Utils {
	
	private static final String TAG = Utils.class.getSimpleName();
	
	/**
	 * Passed when starting an activity: SINGLE_TOP reuses an instance already on top, and
	 * REORDER_TO_FRONT brings an existing instance in the task forward instead of stacking a new
	 * one.
	 */
	public static final int OPEN_ACTIVITY_FLAGS = 
			Intent.FLAG_ACTIVITY_SINGLE_TOP | 
			Intent.FLAG_ACTIVITY_REORDER_TO_FRONT;
	

	// -------------------------
	// -------- IO -------------
	// -------------------------
	
	public static class HTTPResult { 
		/**
		 * Response body of a successful POST; the holder owns it until close().
		 */
		public InputStream mInputStream;  
		/**
		 * Connection behind mInputStream, kept so it can be disconnected once the body has been
		 * read.
		 */
		public HttpURLConnection mConnection; 
		
		
		/**
		 * Closes the stream before disconnecting and nulls both fields, so a second call finds
		 * nothing to do.
		 */
		public void close() {
			if ((mInputStream != null) || (mConnection != null)) {
				Utils.closeStream(mInputStream);
				mInputStream = null;
				if (mConnection != null) {
					System.out.println("Disconnecting...");
					mConnection.disconnect();	
					mConnection = null;
				}
			}
		}
	}

	/**
	 * Read a raw resource into a string
	 * 
	 * @param aContext
	 * @param aResId
	 * @return the resource content, or "" on failure
	 */
	public static String getRawAsString(Context aContext, int aResId) {
		String dataInString = "";
		// The try-with-resources closes the raw stream even when a read throws; the buffered
		// wrapper needs no separate close.
		try (InputStream is = aContext.getResources().openRawResource(aResId)) {
			BufferedInputStream bis = new BufferedInputStream(is);
			// Starts with zero capacity and grows as bytes are appended one at a time.
			ByteArrayBuffer baf = new ByteArrayBuffer(0);
			int current;
			while ((current = bis.read()) != -1) {
				baf.append((byte) current);
			}
			// Bytes are decoded with the platform default charset.
			dataInString = new String(baf.toByteArray());
		} catch (IOException e) {
			// dataInString is set only after the whole loop, so on an IOException partly read data
			// is dropped and "" is returned.
			System.out.println("An error has occurred");
			e.printStackTrace();
		}
		return dataInString;
	}
	
	/**
	 * Copies in 1024-byte chunks until end of stream. A read or write error ends the copy and is
	 * thrown to the caller. Neither stream is closed here; the caller owns both.
	 */
	public static void CopyStream(InputStream is, OutputStream os) throws IOException {
		final int buffer_size = 1024; 
		byte[] bytes = new byte[buffer_size];
		for(;;)
		{
			// A read may return fewer than buffer_size bytes, so only count bytes are written on
			// the next line.
			int count = is.read(bytes, 0, buffer_size); 
			if(count == -1)
				break;
			
			os.write(bytes, 0, count);
		}
	}

	/**
	 * Makes up to four GET attempts and stops at the first one that throws no IOException. A
	 * non-200 reply makes OpenHttpConnection return null; that attempt still counts as done, and
	 * bitmap stays null.
	 */
	public static Bitmap DownloadImage(String URL) {
		Bitmap bitmap = null;
		InputStream in = null;  
		
		boolean wasAttemptSuccessful = false;
		for (int i = 0; ((!wasAttemptSuccessful) && (i < 4)); i++) {
			try {
				in = OpenHttpConnection(URL);
				bitmap = BitmapFactory.decodeStream(in);
				if (in != null) {
					in.close();
				}
				wasAttemptSuccessful = true;
			} catch (IOException e) {
				// The 20 ms pause runs only when a stream had been opened, because it sits inside
				// the same null check as the close.
				if (in != null) {
					try {
						in.close();
						Thread.sleep(20);
					} catch (Exception ee) {
						
					}
				}
			}
		}
		return bitmap;              
	}

	/**
	 * Sends a GET with 12 s connect and read timeouts and follows redirects. It returns the body
	 * stream on HTTP 200, which the caller must close. On any other status it disconnects and
	 * returns null. It throws IOException for a non-HTTP URL or a failed connection.
	 */
	public static InputStream OpenHttpConnection(String urlString)
			throws IOException {
		InputStream in = null;
		
			URL url = new URL(urlString);
			URLConnection conn = url.openConnection();

			if (!(conn instanceof HttpURLConnection))
				throw new IOException("Not an HTTP connection");

			HttpURLConnection httpConn = (HttpURLConnection) conn;
			httpConn.setAllowUserInteraction(false);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setRequestMethod("GET");
			httpConn.setConnectTimeout(12000);
			httpConn.setReadTimeout(12000);
			
			httpConn.connect();
			
			// Blocks until the status line arrives or the read timeout expires.
			int response = httpConn.getResponseCode();

			if (response == HttpURLConnection.HTTP_OK) {
				in = httpConn.getInputStream();
			} else {
				httpConn.disconnect();
			}
		
		return in;
	}
	
	/**
	 * Same as the four-argument overload, with a 12000 ms connect and read timeout.
	 */
	public static HTTPResult PostHttpConnection(String urlString, byte[] aData, String aDataMimeType) throws Throwable {
		return PostHttpConnection(urlString, aData, aDataMimeType, 12000);
	}

	/**
	 * Make an HTTP POST to a given URL
	 * 
	 * @param urlString source to the POST
	 * @param aData data to post 
	 * @param aDataMimeType mime type of the data
	 * @return HTTPResult holding the connection and the response stream
	 * @throws Throwable
	 */
	public static HTTPResult PostHttpConnection(String urlString, byte[] aData, String aDataMimeType, int aTimeout) throws Throwable {
		// Declared outside the try so the catch block can disconnect it.
		HttpURLConnection httpConn = null;
		try {
			System.out.println("Connecting to: " + urlString);
			URL url = new URL(urlString);
			URLConnection conn = url.openConnection();
	
			if (!(conn instanceof HttpURLConnection)) {
				throw new IOException("Not an HTTP connection");
			}
	
			httpConn = (HttpURLConnection) conn;
			httpConn.setAllowUserInteraction(false);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);
			httpConn.setConnectTimeout(aTimeout);
			httpConn.setReadTimeout(aTimeout);
			httpConn.setRequestMethod("POST");
			
			// The content-type header is sent only for a non-null, non-empty mime type.
			if (!isEmpty(aDataMimeType)) {
				httpConn.setRequestProperty("content-type", aDataMimeType);
			}
	
			httpConn.connect();
	
			// The whole array is written in one call; getResponseCode below then completes the
			// request and reads the status.
			httpConn.getOutputStream().write(aData);
			
			int response = httpConn.getResponseCode();
			// Any status other than exactly 200, including other 2xx codes such as 201, is turned
			// into an HttpResponseException, which the catch below handles.
			if (response != HttpURLConnection.HTTP_OK) {
				throw new HttpResponseException(response, httpConn.getResponseMessage());
			}
			
			// From here the caller owns the result and must call close() on it to release the
			// stream and the connection.
			HTTPResult retVal = new HTTPResult();
			retVal.mInputStream = httpConn.getInputStream();
			retVal.mConnection = httpConn;
			return retVal; 	
			
		} catch(Throwable tr) {
			// Any failure disconnects the half-built connection before rethrowing, so a caller
			// only receives a live connection on success.
			if (httpConn != null) { httpConn.disconnect(); }
			throw tr;
		}
	}

	/**
	 * Follows the same flow as the byte-array overload, except that no timeouts are set and the
	 * body is copied from aData through CopyStream. aData is read to its end but not closed here.
	 */
	public static HTTPResult PostHttpConnection(String urlString, InputStream aData, String aDataMimeType) throws Throwable {
		HttpURLConnection httpConn = null;
		try {
			URL url = new URL(urlString);
			URLConnection conn = url.openConnection();
	
			if (!(conn instanceof HttpURLConnection)) {
				throw new IOException("Not an HTTP connection");
			}
	
			httpConn = (HttpURLConnection) conn;
			httpConn.setAllowUserInteraction(false);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setDoInput(true);
			httpConn.setDoOutput(true);
			httpConn.setRequestMethod("POST");
			
			if (!isEmpty(aDataMimeType)) {
				httpConn.setRequestProperty("content-type", aDataMimeType);
			}
	
			httpConn.connect();
	
			CopyStream(aData, httpConn.getOutputStream());
			
			int response = httpConn.getResponseCode();
			if (response != HttpURLConnection.HTTP_OK) {
				throw new HttpResponseException(response, httpConn.getResponseMessage());
			}
			
			HTTPResult retVal = new HTTPResult();
			retVal.mInputStream = httpConn.getInputStream();
			retVal.mConnection = httpConn;
			return retVal; 	
			
		} catch(Throwable tr) {
			if (httpConn != null) { httpConn.disconnect(); }
			throw tr;
		}
	}


	/**
	 * Streams the XML at url through handler with SAX, making up to four attempts. Each attempt
	 * opens a fresh connection with 12 s timeouts and closes its stream afterwards.
	 */
	public static void parseXmlFromUrlUsingHandler(URL url, DefaultHandler handler) throws Exception {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();
		// Don't resolve external entities (ignored where the parser doesn't support it)
		try {
			// Each feature is set in its own try, so a parser that rejects one feature can still
			// accept the other.
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
		} catch (SAXException ex) { }
		try {
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (SAXException ex) { }

		boolean wasAttemptSuccessful = false;
		// The same handler serves every attempt, so events from a partial parse that failed reach
		// it before the retry parses again from the start.
		for(int i = 0; ((!wasAttemptSuccessful) && (i < 4)); i++) {
			InputStream in = null;
			try {
				URLConnection c = url.openConnection();
				
				c.setConnectTimeout(12000);
				c.setReadTimeout(12000);
				
				xr.setContentHandler(handler);
	
				in = c.getInputStream();
				InputSource source = new InputSource(in);
				xr.parse(source);
				wasAttemptSuccessful = true;
			}
			catch(Exception ex) {
				// An interruption during this pause escapes the method as InterruptedException.
				Thread.sleep(20);
			}
			finally {
				closeStream(in);
			}
		}

		if (!wasAttemptSuccessful) {
			// After four failed attempts a plain Exception is thrown, with no message or cause.
			throw new Exception();
		}
	}

	/**
	 * Builds a DOM from the XML at url, making up to four attempts with 12 s timeouts.
	 * getXmlDomFromStream closes each stream, and every failure is printed before the 20 ms pause.
	 */
	public static Document getXmlDomFromUrl(URL url) throws Exception {
		boolean wasAttemptSuccessful = false;
		Document retVal = null; 
		
		for(int i = 0; ((!wasAttemptSuccessful) && (i < 4)); i++) {
			try {
				URLConnection c = url.openConnection();
				c.setConnectTimeout(12000);
				c.setReadTimeout(12000);

				retVal = getXmlDomFromStream(c.getInputStream());
				wasAttemptSuccessful = true;
			}
			catch(Exception ex) {
				Thread.sleep(20);
				System.out.println(ex);
				ex.printStackTrace();
			}
		}

		if (!wasAttemptSuccessful) {
			// Reached only after four failures; otherwise retVal holds the parsed document.
			throw new Exception();
		}
		return retVal;
	}

	/**
	 * The stream is closed after the parse, whether it succeeds or throws.
	 */
	public static Document getXmlDomFromStream(InputStream in) throws SAXException, IOException, javax.xml.parsers.ParserConfigurationException {
		// External entities are switched off as in the SAX helper, each feature in its own try.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Don't resolve external entities (ignored where the parser doesn't support it)
		try {
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		} catch (ParserConfigurationException ex) { }
		try {
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException ex) { }
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputSource source = new InputSource(in);
		Document retVal;
		try {
			// builder.parse throws SAXException on malformed XML; the finally block still closes
			// the stream before that exception propagates.
			retVal = builder.parse(source);
		} finally {
			closeStream(in);
		}
		
		return retVal;
	}

	// -------------------------
	// --------  UI  -----------
	// -------------------------

	public static boolean isEmpty(String aString) {
		// True for null or "" only; whitespace such as " " counts as not empty.
		return ((aString == null) || (aString.length() == 0));
	}
	
	public static boolean hasContent(String aString) {
		// Unlike hasText, this also treats the literal text "null" in any case as no content, so
		// "NULL" gives false.
		return ((aString != null) && (aString.length() > 0) && (! aString.equalsIgnoreCase("null")));
	}

	/**
	 * Show a modal alert with: OK and Cancel options
	 * 
	 * @param aContext	Context
	 * @param aTitle		Title
	 * @param aMessage	Message
	 * @param aWarnning		Is alert: Warnning (else : info)
	 * @param aPositiveOption	Text for the Positive button 
	 * @param aNegativeOption	Text for the Negative button 
	 * @param aPositiveListener		callback for when the POSITIVE button is pressed
	 * @param aNegativeListener		callback for when the NEGATIVE button is pressed
	 */
	public static void showQueryAlert(Context aContext, String aTitle, String aMessage, boolean aWarnning,
			String aPositiveOption, String aNegativeOption,
			DialogInterface.OnClickListener aPositiveListener, DialogInterface.OnClickListener aNegativeListener) {
		
		// The dialog is skipped only when both strings are null. A title of "" with a null message
		// still shows a dialog that has buttons but no text.
		if ((aTitle != null) || (aMessage != null)) {
			AlertDialog.Builder dlg = new AlertDialog.Builder(aContext);
			if (!isEmpty(aTitle)) {
				dlg.setTitle(aTitle);
			}
			if (!isEmpty(aMessage)) {
				dlg.setMessage(aMessage);
			}

			// A warning gets the platform alert icon; otherwise the info icon is used.
			dlg.setIcon(aWarnning ? android.R.drawable.ic_dialog_alert : android.R.drawable.ic_dialog_info);
			dlg.setPositiveButton(aPositiveOption, aPositiveListener);
			dlg.setNegativeButton(aNegativeOption, aNegativeListener);

			dlg.create().show();
		}
	}

	/**
	 * Show an informative modal alert with OK button
	 * 
	 * @param aContext
	 * @param aTitle
	 * @param aMessage
	 */
	public static void showAlert(Context aContext, String aTitle, String aMessage) {
		// Delegates to the warning-flag overload with an info icon.
		showAlert(aContext, aTitle, aMessage, false);
	}

	/**
	 * Show a modal alert with OK button
	 * 
	 * @param aContext	Context
	 * @param aTitle	Title
	 * @param aMessage	Message
	 * @param aWarnning	Is alert: Warnning (else : info)
	 */
	public static void showAlert(Context aContext, String aTitle, String aMessage, boolean aWarnning) {
		// Delegates with a null listener, so OK just dismisses the dialog.
		showAlert(aContext, aTitle, aMessage, aWarnning, null);
	}

	/**
	 * Show a modal alert with OK button
	 * 
	 * @param aContext	Context
	 * @param aTitle	Title
	 * @param aMessage	Message
	 * @param aWarnning	Is alert: Warnning (else : info)
	 * @param aListener	callback for when OK is pressed
	 */
	public static void showAlert(Context aContext, String aTitle, String aMessage, boolean aWarnning, DialogInterface.OnClickListener aListener) {
		if ((aTitle != null) || (aMessage != null)) {
			AlertDialog.Builder dlg = new AlertDialog.Builder(aContext);
			if (!isEmpty(aTitle)) {
				dlg.setTitle(aTitle);
			}
			if (!isEmpty(aMessage)) {
				dlg.setMessage(aMessage);
			}

			dlg.setIcon(aWarnning ? android.R.drawable.ic_dialog_alert : android.R.drawable.ic_dialog_info);
			// The only button is the platform's OK label. A dialog button dismisses the dialog
			// whether or not a listener is given.
			dlg.setPositiveButton(android.R.string.ok, aListener);
			
			dlg.create().show();
		}
	}
	
	public static SharedPreferences getPreferencesForReading(Activity aActivity) {
		// getPreferences gives a private store tied to this activity's class, so different
		// activities read different stores.
		return aActivity.getPreferences(Context.MODE_PRIVATE);
	}

	public static SharedPreferences.Editor getPreferencesForWriting(Activity aActivity) {
		// Changes made through the returned editor take effect only after the caller commits or
		// applies them.
		return aActivity.getPreferences(Context.MODE_PRIVATE).edit();
	}
	
	public static int getSdkVersionAsInt() {
		// Build.VERSION.SDK is the API level held as a string, so it is parsed here.
		return Integer.parseInt(Build.VERSION.SDK);
	}

	public static boolean isDeviceSupportsC2DM() {
		// True on API level 8 (FROYO) and later.
		return (getSdkVersionAsInt() >= Build.VERSION_CODES.FROYO);
	}

	// -------------------------
	// ---------- Utils --------
	// -------------------------

	/**
	 * Close output stream 
	 * 
	 * @param aStream
	 */
	public static void closeStream(OutputStream aStream) {
		// Null-tolerant; a close failure is printed and not thrown.
		if (aStream != null) {
			try {
				aStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Close input stream 
	 * 
	 * @param aStream
	 */
	public static void closeStream(InputStream aStream) {
		// Null-tolerant; a close failure is printed and not thrown.
		if (aStream != null) {
			try {
				aStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * @param aTime
	 */
	public static void sleep(long aTime) {
		try {
			// An interruption ends the sleep early and is printed instead of thrown.
			Thread.sleep(aTime);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Show toast msg (always shown for a long time)
	 * 
	 * @param aContext
	 * @param aMessage
	 */
	public static void showToast(Context aContext, String aMessage, boolean aLongTime) {
		Toast toast = Toast.makeText(aContext, aMessage, Toast.LENGTH_LONG);
		toast.show();
	}
	
	/**
	 * Returns aDefault for null, "", or text that does not parse: "42" gives 42, while "4x" gives
	 * aDefault after a printed stack trace.
	 */
	public static int getInt(String aNum, int aDefault) {
		int retVal = aDefault;
		if (!isEmpty(aNum)) {
			try {
				retVal = Integer.parseInt(aNum);
			} catch(Throwable ex) { ex.printStackTrace(); }
		}
		return retVal;
	}

	/**
	 * Returns the first element with this tag name anywhere in the document, in document order, or
	 * null when there is none.
	 */
	public static Element getXmlTag(Document aDoc, String aTagName) {
		Element retVal = null;
		
		NodeList elementsByTagName = aDoc.getElementsByTagName(aTagName);
		if (elementsByTagName.getLength() > 0) {
			retVal = (Element)(elementsByTagName.item(0));
		}
		
		return retVal;
	}

	/**
	 * Like the Document overload, but searches only the descendants of aElement.
	 */
	public static Element getXmlTag(Element aElement, String aTagName) {
		Element retVal = null;
		
		NodeList elementsByTagName = aElement.getElementsByTagName(aTagName);
		if ((elementsByTagName != null) && (elementsByTagName.getLength() > 0)) {
			retVal = (Element)(elementsByTagName.item(0));
		} 
		
		return retVal;
	}

	/**
	 * return bytes size as: X.X MB or XY KB or nnn Btye
	 * @param aBytes
	 * @return
	 */
	public static String getBytesSizeAsString(long aBytes) {
		// Zero or a negative size is returned as the bare number, e.g. 0 gives "0".
		String retVal = "" + aBytes;
		
		if (aBytes > 0) {
			// kb is the remainder below one MB. For 1,572,864 bytes, mb = 1 and kb = 1536 - 1024 =
			// 512.
			long mb = (aBytes / (1024L * 1024L));
			long kb = ((aBytes / (1024)) - (mb * 1024));
			if (mb > 0) {
				retVal = "" + mb;
				// The KB remainder becomes a single tenths digit, truncated: 512 / 1024 * 10 = 5,
				// giving "1.5 MB".
				kb = (long) (((double)kb / (double)1024) * 10);
				retVal = retVal + "." + kb + " MB";
			} else if (kb > 0) {
				// Below 1 MB the value is whole KB, truncated: 2,500 bytes gives "2 KB".
				retVal = "" + kb + " KB";
			} else {
				// Below 1 KB the raw count is shown, e.g. 500 gives "500 Byte".
				retVal = "" + aBytes + " Byte";
			}
		}
		
		return retVal;
	}

	/**
	 * Get a time span in ms as a string in the given format
	 * (using the parts: yy, dd, hh, mm, ss)
	 * 
	 * @param aTimeMs
	 * @param aOutputFormat
	 * @return
	 */
	public static String getTimeAsString(long aTimeMs, String aOutputFormat) {
		// A negative span is treated as zero.
		if (aTimeMs < 0) {
			aTimeMs = 0;
		}
		// A unit wraps only when the next larger unit appears in the format; otherwise it keeps
		// the full count. For 3,725,000 ms, "mm:ss" gives "62:05", while "hh:mm:ss" gives
		// "01:02:05".
		boolean hasMinutes = aOutputFormat.indexOf("mm") != -1;
		boolean hasHours = aOutputFormat.indexOf("hh") != -1;
		boolean hasDays = aOutputFormat.indexOf("dd") != -1;
		boolean hasYears = aOutputFormat.indexOf("yy") != -1;
		
		// Whole seconds held in an int; spans above Integer.MAX_VALUE seconds, about 68 years,
		// wrap.
		int seconds = (int)(aTimeMs / 1000);
		
		int minutes = seconds / 60;
		seconds = hasMinutes ? (seconds % 60) : seconds;
		
		int hours = minutes / 60;
		minutes = hasHours ? (minutes % 60) : minutes;
		
		int days = hours / 24;
		hours = hasDays ? (hours % 24) : hours;
		
		// Years are counted as blocks of 365 days, with no leap days.
		int years = days / 365;
		days = hasYears ? (days % 365) : days;
		
		String retVal = aOutputFormat;
		// Years and days are inserted unpadded; hours, minutes and seconds are padded to two
		// digits.
		retVal = findReplace(retVal, "yy", "" + years);
		retVal = findReplace(retVal, "dd", "" + days);
		retVal = findReplace(retVal, "hh", return2digites(hours));
		retVal = findReplace(retVal, "mm", return2digites(minutes));
		retVal = findReplace(retVal, "ss", return2digites(seconds));
		
		return retVal;
	}
	
	private static String return2digites(int aNumber) {
		// Pads to two digits only: 5 gives "05", 12 gives "12", and 100 stays "100".
		return (aNumber > 9) ? "" + aNumber : "0" + aNumber;
	}

	/**
	 * String findReplace is equivalent to String.replaceAll, except that the 
	 * "find" string is not interpreted as a regular expression.
	 * 
	 * @param aString
	 * @param aFindWhat
	 * @param aRepleaceWith
	 * @return
	 */
	public static String findReplace(String aString, String aFindWhat, String aRepleaceWith) {
		// String.replace treats aFindWhat as literal text and replaces every occurrence.
		return aString.replace(aFindWhat, aRepleaceWith);
	}

	/**
	 * Returns null for a null stream and "" for an empty one. Lines are joined with
	 * Definitions.EOL, the original line endings are dropped, and no separator follows the last
	 * line. Text is decoded with the platform default charset, and closing the reader also closes
	 * aInputStream.
	 */
	public static String getStringFromInputStream(InputStream aInputStream) throws IOException {
	    String retVal = null;
	    if (aInputStream != null) {
	    	retVal = "";
	    	 InputStreamReader is = null;
	    	 BufferedReader br = null;
	    	 try {
		        
				is = new InputStreamReader(aInputStream);
		        br = new BufferedReader(is);
		        String line;
		        boolean firstLine = true;
		        
		        do
		        {
		        	line = br.readLine();
		        	if (line != null) {
		        		if (firstLine) {
		        			firstLine = false;
		        			retVal = line;
		        		} else {
		        			retVal = retVal + Definitions.EOL + line;
		        		}
		        	}
		        } while (line != null);
	        } finally {
		        if (br != null) {
		        	try {
		        		br.close();
		        	} catch (IOException e) {}
		        }
		        if (is != null) {
		        	try {
		        		is.close();
		        	} catch (IOException e) {}
		        }
	        }	        
	    }
	    return retVal;
	}
	
	/**
	 * Serializes the DOM to an indented XML string, or returns null for a null document.
	 */
	public static String getXmlStringFromDom(Document aDom) throws TransformerFactoryConfigurationError, TransformerException {
		String retVal = null;
		
		if (aDom != null) {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			
			StreamResult payload = new StreamResult(new StringWriter());
			DOMSource source = new DOMSource(aDom);
			transformer.transform(source, payload);	
			
			// The result was built on a StringWriter, so toString on the writer yields the whole
			// XML text.
			retVal = payload.getWriter().toString();
		}
		
		return retVal;
	}


	public static boolean checkEmailFormat(String email) {
        return EMAIL_ADDRESS_PATTERN.matcher(email).matches();
    }

	// ------------------------------
	// ---- Email ---------------
	// ------------------------------
	
	private static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
	        "[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}" +
	        "\\@" +
	        "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}" +
	        "(" +
	        "\\." +
	        "[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25}" +
	        ")+"
	    );
 
	/**
	 * Opens the mail composer with only the recipient filled in.
	 */
	public static void mail(Context aContext, String aToAddress) throws ActivityNotFoundException {
		mail(aContext, aToAddress, null, null);
	}
	
	public static void mail(Context aContext, String aToAddress, String aSubject, String aMessage) throws ActivityNotFoundException {
		try
        {
            // A SENDTO intent with a mailto URI is offered only to apps that handle mail
            // addresses.
            Intent emailIntent = new Intent(
                           Intent.ACTION_SENDTO, Uri.fromParts("mailto", aToAddress, null));
            if (aSubject != null) {
            	emailIntent.putExtra(Intent.EXTRA_SUBJECT, aSubject);
            }
            if (aMessage != null) {
            	emailIntent.putExtra(Intent.EXTRA_TEXT, aMessage);
            }
           
            aContext.startActivity(
            		Intent.createChooser(
    						emailIntent,"Send email with:"
    						)
            		);
        } catch (ActivityNotFoundException e) {
        	// The ActivityNotFoundException is caught and shown as a toast, so it does not reach
        	// the caller.
        	Toast.makeText(aContext, "Email app does not found on device", Toast.LENGTH_LONG).show();
        }
	}
	
	public static void share(Context aContext, String aSubject, String aText) {
		// Plain-text SEND intent shown through a chooser, so the user picks the target app.
		Intent intent = new Intent(Intent.ACTION_SEND);   
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, aText);   
		intent.putExtra(Intent.EXTRA_SUBJECT, aSubject);
		aContext.startActivity(Intent.createChooser(intent, "Share Video"));
	}

	public static boolean hasText(String text) {
        // Same test as !isEmpty; unlike hasContent, it accepts the text "null".
        return (text != null) && (text.length() > 0);
    }
	
	/**
	 * Get the accounts/emails that registered with the phone
	 * and return the primary email or "" if non found
	 * @param aContext the context
	 * @param aLblMessage a label for writing an hint message
	 * @param aMessageId the massge id to dispaly in case primary email was found
	 * @return
	 */
	public static String fillWithPrimaryEmailAddres(Context aContext, TextView aLblMessage, int aMessageId) {
		// Returns the first account whose name passes both the platform email pattern and
		// checkEmailFormat, in the order AccountManager lists them. The label is updated only when
		// such an account is found; otherwise "" is returned and the label is left as it is.
		Pattern emailPattern = Patterns.EMAIL_ADDRESS; // API level 8+
		
		Account[] accounts = AccountManager.get(aContext).getAccounts();
		for (Account account : accounts) {
		    if (emailPattern.matcher(account.name).matches()) {
		        String name = account.name;
		        if (hasText(name) && checkEmailFormat(name)) {
		        	if (aLblMessage != null) {
		        		aLblMessage.setText(aMessageId);
		        	}
		        	return name;
		        }
		    }
		}
		
		return "";
	}
	
	
	/* ------------------------------------------------------------
	 *  GENRAL AND USEFUL FUNCTIONS
	 ----------------------------------------------------------- */
	
	/**
	 * Check the user's new password
	 * @param aPassword
	 * @return 0 if OK
	 * 		 > 0 if error, the returned value is the id of the error msg
	 */
	public static int checkPassword(String aPassword) {
		// Resource ids are never 0, so 0 cannot be mistaken for an error message id.
		int result = 0;
		// Check spaces
	    for (int index = 0; index < aPassword.length(); index++) {
	    	 // The space check runs first, so "ab cd" reports the spaces error even though it is
	    	 // also too short.
	    	 if (aPassword.charAt(index) == ' ') {
	    		 result = R.string.invalid_password_spaces;
	    		 break;
	    	 }
	     }
	    // Check length
	    if (result == 0) {
		    if (aPassword.length() == 0) {
		    	result = R.string.missing_password;
		    } else if ((aPassword.length() < 6) || (aPassword.length() > 12) || (aPassword == null)) {
				result = R.string.invalid_password_range;
		    }
	    }
	   
		return result;
	}

	// -------------------------------------
	// -------------------------------------
	// ------------ Calculations ----------
	// -------------------------------------
	// -------------------------------------
	
	/**
	 * @param distanceInMeters
	 * @return return the distance in km 
	 * 			only if above or equal to 10km
	 */
	public static String getDistanceFromTrackString(Context context, int distanceInMeters) {
		String s;
		// Below 10,000 m the text shows meters; from there on it shows whole km, truncated, so
		// 12,800 gives "12 km".
		if (distanceInMeters < 10000) {
			s = context.getString(R.string.lbl_distance_from_track) + " - " + distanceInMeters + " " + context.getString(R.string.meters);
		} else {
			int km = distanceInMeters / 1000; 
			s = context.getString(R.string.lbl_distance_from_track) + " - " + km + " km";
		}
		return s;
	}

	/**
	 * @param distanceInMeters
	 * @return return the distance in km 
	 * 			only if above or equal to 10km
	 */
	public static String getDistanceFromTrackStringOnlyNumbers(Context context, int distanceInMeters, boolean aShort) {
		String s;
		if (distanceInMeters < 10000) {
			// Short forms drop the space and use "m": 850 gives "850m", and 15,000 gives "15km".
			// The long form of meters uses the localized word.
			s = String.valueOf(distanceInMeters) + (aShort ? "m" : (" " + context.getString(R.string.meters)));
		} else {
			int km = distanceInMeters / 1000; 
			s = String.valueOf(km) + (aShort ? "" : " ") + "km";
		}
		return s;
	}
	
	/**
	 * @param aContext
	 * @param aResId
	 * @return
	 */
	public static String getStringFromRawResource(Context aContext, int aResId) {
		// Returns null on any failure, where getRawAsString returns "".
		String s = null;
		try {
			Resources res = aContext.getResources();
			InputStream rawStream = res.openRawResource(aResId);
			if (rawStream != null) {
				// The buffer is sized from available(), filled by a single read call, and decoded
				// with the default charset.
				byte[] data = new byte[rawStream.available()];
				rawStream.read(data);
				rawStream.close();
				s = new String(data);
			}
		} catch (Throwable e) {
			Log.e("Utils", "Faied to read raw data");
		}
		
		return s;
	}

	public static void openGpsSettings(Context aContext) {
		// Opens the system location-source settings screen.
		aContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}
    
    @SuppressLint("NewApi")
	public static void setBackground(View aView, StateListDrawable aDrawable) {
    	// View.setBackground exists from API 16 (JELLY_BEAN); older versions use
    	// setBackgroundDrawable.
    	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
    		aView.setBackgroundDrawable(aDrawable);
    	} else {
    		aView.setBackground(aDrawable);
    	}
    }
    
  	/**
  	 * Replaces a plain color or bitmap background with a state list that dims it while pressed.
  	 * Other drawable types, and backgrounds this method has already replaced (now a
  	 * StateListDrawable), are left unchanged, so repeated calls do nothing more.
  	 */
  	public static void setPressedState(View aView) {
  		Drawable bg = aView.getBackground();
  		if (bg != null) {
	  		if (bg instanceof ColorDrawable) {
	  			setPressedColor(aView);
	  		} else if (bg instanceof BitmapDrawable) {
	  			setPressedBitmap(aView);
	  		}
  		}
  	}
      
    private static void setPressedColor(View aView) {
    	Drawable bg = aView.getBackground();
    	if (bg instanceof ColorDrawable) {
    		ColorDrawable bgColor = (ColorDrawable)bg;
    		int color = bgColor.getColor();
    		
    		// Alpha 178 is about 0.7 of 255, matching ALPHA_PRESSED; any alpha the original color
    		// had is not kept.
    		int pressedColor = Color.argb(178, Color.red(color), Color.green(color), Color.blue(color));
    		
    		StateListDrawable drawable = new StateListDrawable();
    		// A StateListDrawable uses the first state that matches, so the pressed entry must
    		// come before the enabled one, or pressed views would show the enabled color.
    		drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
    		drawable.addState(new int[]{android.R.attr.state_enabled}, new ColorDrawable(color));
    		
    		setBackground(aView, drawable);
    	}
    }
    
    /**
     * Opacity factor for pressed bitmap backgrounds: 255 * 0.7 = 178.5, cast to 178.
     */
    public final static float ALPHA_PRESSED = 0.7f; 
    
    @SuppressWarnings("deprecation")
	private static void setPressedBitmap(View aView) {
    	Drawable bg = aView.getBackground();
    	if (bg instanceof BitmapDrawable) {
    		Bitmap bitmap = ((BitmapDrawable)bg).getBitmap();
    		// The deprecated constructor that takes no Resources is used, hence the suppressed
    		// warning; it wraps the same Bitmap as the current background.
    		BitmapDrawable pressedDrawable = new BitmapDrawable(bitmap);
    		pressedDrawable.setAlpha((int)(255 * ALPHA_PRESSED));
    		
    		StateListDrawable drawable = new StateListDrawable();
    		drawable.addState(new int[]{android.R.attr.state_pressed}, pressedDrawable);
    		// The original drawable is reused for the enabled, unpressed state.
    		drawable.addState(new int[]{android.R.attr.state_enabled}, bg);
    		
    		setBackground(aView, drawable);
    	}
    }

	public static void closeKeyboard(EditText myEditText) {
		if (myEditText != null) {
			// Hides the soft keyboard attached to this field's window; a null field is ignored.
			InputMethodManager imm = (InputMethodManager)myEditText.getContext().getSystemService(
				      Context.INPUT_METHOD_SERVICE);
			
			imm.hideSoftInputFromWindow(myEditText.getWindowToken(), 0);	
			
		}
	}
	
	public static boolean isOnline(Context aContext) {
	    ConnectivityManager cm =
	        (ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = cm.getActiveNetworkInfo();
	    // A network that is still connecting also counts as online.
	    return netInfo != null && netInfo.isConnectedOrConnecting();
	}
	
	/**
	 * Convert Device Independent Pixels (DP) to pixels
	 * 
	 * @param aContext
	 * @param aDpUnites
	 * @return
	 */
	public static int getPixelsFromDps(Context aContext, float aDpUnites) {
		final float scale = aContext.getResources().getDisplayMetrics().density;
 
		// Adding 0.5 before the int cast rounds to the nearest pixel: 3 dp at density 1.5 gives
		// 4.5 + 0.5 = 5.
		return (int) (aDpUnites * scale + 0.5f);
	}
	
	/**
	 * Convert pixels to Device Independent Pixels (DP)
	 * 
	 * @param aContext
	 * @param aPixelsUnites
	 * @return
	 */
	public static float getDpsFromPixels(Context aContext, float aPixelsUnites) {
		final float scale = aContext.getResources().getDisplayMetrics().density;
 
		// Returns a float with no rounding, so a round trip through getPixelsFromDps may not give
		// back the same value.
		return aPixelsUnites / scale;
	}
	
	@SuppressLint("NewApi")
	public static void copyTextIntoClipboard(Context context, String aText) {
		// Before HONEYCOMB only the text clipboard exists; from then on the text goes in as a
		// plain-text ClipData with a fixed label.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
	        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE); 
	        clipboard.setText(aText);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			ClipData clip = ClipData.newPlainText("text label", aText);
	        clipboard.setPrimaryClip(clip);        
		}
	}
	
	public static boolean copyFile(String inputFile, String outputFile) {
	    InputStream in = null;
	    OutputStream out = null;
	    boolean success = false;
	    try {
	    	// Create directory if isn't exist 
	    	File newFile = new File(outputFile);
	    	File dir = newFile.getParentFile(); 
	    	// Missing parent directories of the destination are created first.
	    	if (!dir.exists()) {
	    		dir.mkdirs();
	    	}
	    	
	        in = new FileInputStream(inputFile);        
	        // An existing output file is overwritten.
	        out = new FileOutputStream(outputFile);

	        byte[] buffer = new byte[1024];
	        int read;
	        while ((read = in.read(buffer)) != -1) {
	          out.write(buffer, 0, read);
	        }
	        out.flush();
	        success = true;
	        
	    } catch (Throwable e) {
	        // Any failure is logged and reported as false.
	        Log.e(TAG, "failed to copy file!", e);
	    } finally {
	    	// Both streams are closed on success and on failure.
	    	closeStream(in);
	    	closeStream(out);
	    }
	    return success;
	}
	
	public static void updateMediaFolderWithNewFile(Context aContext, File file) {
		// Asks the media scanner to index an existing file; a missing file is skipped. A null mime
		// type lets the scanner work out the type itself.
		if (file.exists()) {
		    MediaScannerConnection.scanFile(aContext,
		            new String[] { file.toString() }, null,
		            new MediaScannerConnection.OnScanCompletedListener() {
		        @Override
		        public void onScanCompleted(String path, Uri uri) {
		            // The callback only logs the scanned path and the URI it was given.
		            Log.i("ExternalStorage", "Scanned " + path + ":");
		            Log.i("ExternalStorage", "-> uri=" + uri);
		        }
		    });
		}
	}

	/**
	 * bg must be an ImageView, since it is cast. The selected site's background resource is set as
	 * the view's background when aToTheBackground is true, and as its image otherwise. A null view
	 * or no selected site leaves the view unchanged.
	 */
	public static void setAppBackground(View bg, boolean aToTheBackground) {
		if (bg != null ) {
			SiteData site = AppData.getInstance().getSelectedSite();
			if (site != null) {
				ImageView bgImage = (ImageView)bg;
				if (aToTheBackground) {
					bgImage.setBackgroundResource(site.getAppBackground());
				} else {
					bgImage.setImageResource(site.getAppBackground());
				}
			}
		}
	}

}
