/*
 * An HttpResponseException that also carries the body the server sent, read from the given stream
 * while the exception is built. getServerResponseMessage returns that text, an empty string when
 * the body was empty, or an error description when reading the stream failed.
 */
package com.cylerix.client.utils;

import java.io.InputStream;

import org.apache.http.client.HttpResponseException;

public class HttpResponseExceptionEx extends HttpResponseException
{
	public String iServerResponseMessage = "";
	
	public HttpResponseExceptionEx( int aResponseCode, String aReponseMessage, InputStream aInputStream )
	{
		super( aResponseCode, aReponseMessage );

		try
		{
			String message = Utils.getStringFromInputStream( aInputStream );
			if ( !Utils.isEmpty( message ) )
			{
				iServerResponseMessage = message;
			}
		}
		catch ( Throwable e )
		{
			e.printStackTrace();
			iServerResponseMessage = "Unable to get server's message from the input stream!\n\n" + e;
		}
	}

	
	public String getServerResponseMessage()
	{
		return iServerResponseMessage;
	}
}
