package utils.http;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.cylerix.client.utils.Utils;

import java.math.BigInteger;
import java.util.UUID;

/**
 * Static helpers that build the device description sent with requests and keep a per-install UUID
 * in SharedPreferences.
 */
public class DeviceUtils {
	private static final String				TAG					= DeviceUtils.class.getSimpleName();
	
	/**
	 * Builds the device info string. <BR>
	 * The string will include the device uuid also!
	 */
	public static String getDeviceInfo(Context aContext) {
		final String osVersion = android.os.Build.VERSION.RELEASE; // e.g. myVersion := "1.6"
        final String model = android.os.Build.MODEL; // e.g. myModel := "Nexus One
        final String manuf = android.os.Build.MANUFACTURER; // e.g. myManufact := "Samsung"        
        // Fields are joined as key=value pairs separated by ';'. The first call on an install also
        // creates and stores the UUID.
        String retVal = "device_uid=" + getDeviceUUID(aContext) + ";os_version=" + osVersion + ";device_manufacturer=" + manuf + ";device_model=" + model;
		return retVal;
	}
	
	/**
	 * Retrieves the device UUID. <BR>
	 * If the UUID is not found in the local storage, the method will generate a new one and save it.
	 * 
	 * @param aContext
	 *            The application context.
	 * 
	 * @return a UUID that can be used to identify the device.
	 */
	public static String getDeviceUUID(Context aContext) {
		String retVal = loadDeviceUUID(aContext);
		// The UUID is generated only once and then reused. This matters because generation can
		// fall back to random bits, which would give a different value each time.
		if (Utils.isEmpty(retVal)) {
			retVal = generateDeviceUUID(aContext);
			saveDeviceUID(aContext, retVal);
		}
		return retVal;
	}
	
	/**
	 * Generates the device UUID.<BR>
	 * The most significant bits come from the ANDROID_ID (or random bits when it is missing or can not be parsed), the
	 * least significant bits combine the hash codes of the build properties and of the model and manufacturer.
	 * 
	 * @param aContext
	 *            the Context that used to generate the UUID
	 * @return a new UUID based on the device
	 */
	private static String generateDeviceUUID(Context aContext) {
		String buildProperties = Build.BOARD + ";" + Build.BRAND + ";" + Build.DEVICE + ";" + Build.HARDWARE + ";"
				+ Build.HOST + ";" + Build.PRODUCT + ";" + Build.SERIAL;
		
		// This will be the lower part of the UUID
		String manufacturerAndModel = Build.MODEL + ";" + Build.MANUFACTURER;

		// retrieve the Android ID from the secure content provider.
		String androidId = Settings.Secure.getString(aContext.getContentResolver(), Settings.Secure.ANDROID_ID);

		long androidIdAsLong = 0;
		if (Utils.hasContent(androidId)) {
			try {
				// ANDROID_ID is parsed as hexadecimal, and longValue keeps only the low 64 bits of
				// longer values. Non-hex text throws and is caught below, leaving 0.
				androidIdAsLong = new BigInteger(androidId, 16).longValue();
			} catch (Throwable e) {
				Log.e(TAG, "Unable to convert androidId to long!" ,e);
			}
		}
		// Zero means "no usable id", so an id that parses to 0 also gets random bits.
		if (androidIdAsLong == 0) {
			androidIdAsLong = UUID.randomUUID().getLeastSignificantBits();
		}

		// keep the hash code non negative so it does not fill the upper 32 bits when combined
		int manufacturerAndModelHash = manufacturerAndModel.hashCode();
		if (manufacturerAndModelHash < 0) {
			// Widening a negative int to long sign-extends it, which would set all 32 upper bits
			// and wipe out the shifted build hash in the OR. For example, -1 becomes 0x7fffffff,
			// and % Integer.MAX_VALUE turns that into 0.
			manufacturerAndModelHash = (manufacturerAndModelHash & 0x7fffffff) % Integer.MAX_VALUE;
		}

		// The low 64 bits hold the build-property hash in the upper half and the
		// model/manufacturer hash in the lower half.
		UUID deviceUuid = new UUID(androidIdAsLong, ((long) buildProperties.hashCode() << 32)
				| manufacturerAndModelHash);
		String deviceId = deviceUuid.toString();
		return deviceId;
	}
	
	/**
	 * Saves the device UUID in the application preference.<BR>
	 * 
	 * @param aContext
	 *            the Context to use to save the device UUID to as preference
	 * @param aUUID
	 *            the device UUID to write, should not be <b>null</b>
	 */
	private static void saveDeviceUID(Context aContext, String aUUID) {
		// The file name and key must match loadDeviceUUID, otherwise the UUID would be regenerated
		// on every call.
		SharedPreferences sp = aContext.getSharedPreferences("device-info", Context.MODE_PRIVATE);
		sp.edit().putString("device-uuid", aUUID).commit(); // TODO change to be some reference for string only once!
	}
	
	/**
	 * Loads the device UUID from the application preference<BR>
	 * 
	 * @param aContext
	 *            the Context to use to read the device UUID from
	 * 
	 * @return the device UUID from persistence layer if one exists, otherwise null.
	 */
	private static String loadDeviceUUID(Context aContext) {
		SharedPreferences sp = aContext.getSharedPreferences("device-info", Context.MODE_PRIVATE);
		return sp.getString("device-uuid", null);
	}

}
