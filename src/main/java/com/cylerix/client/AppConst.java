package com.cylerix.client;

/**
 * Build-time switches. Being static final, branches on them are fixed when compiled, so a change
 * needs a rebuild.
 */
public class AppConst {
	
	/**
	 * 0 keeps the server's sites data instead of sample data.
	 */
	public static final int USE_SAMPLE_RAW_SITES_DATA = 0;// 0 - Use the data from the server

	public static final int TEST_WITH_MOCK_LOCATIONS_FILE = 0;// 0 - use the phone real location data
	
	public static final boolean USE_DRAWER = true;
	
	public static final boolean AUTO_RECORDING = true;// !!!Always set to TRUE!!!
	
	public static final boolean USE_NEW_SITES_DATA = true;// !!!Always set to TRUE!!!
	
	public static final boolean USE_GET_ALL_SITES_DATA = true; // !!!Always set to TRUE!!!

	public static final boolean USE_START_AREA = true; // !!!Always set to TRUE!!!

	public static final boolean USE_STOP_AREA = true; // !!!Always set to TRUE!!!

	public static final boolean SKIP_BILLING = false;
	
	public static final boolean APPEND_SITE_AND_TRACK_TO_REC_DATA = true;// !!!Always set to TRUE!!!

	public static final boolean USE_ERROR_REPORTER = false;
	
	public static final boolean USE_RECORDING_RESTICITIONS = true;

	public static final boolean AUTO_PARK_SELECTION = true;
	
	public static final boolean SHOW_VIDEO_INFO_ON_DELETE = false;
}
