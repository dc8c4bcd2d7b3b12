/*
 * Holds fixed settings for the post-processing server, a host name, user name, password and
 * connection timeout, as static constants for other classes to read.
 */
package com.cylerix.client.utils;

public class FTPDefinitions
{
	public static final String PostProcessingServerURL  = "postprocessing.example";
	public static final String PostProcessingUsername   = "user";
	public static final String PostProcessingPassword   = "PASSWORD_PLACEHOLDER";
	public static final int    ConnectTimeout           = 30000;
}
