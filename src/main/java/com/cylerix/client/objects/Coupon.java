/*
 * Builds a coupon from JSON. couponCode, couponType, siteId and validatedForDates are all
 * required, and a missing key throws JSONException. The dates are kept as strings in array order.
 */
package com.cylerix.client.objects;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Coupon
{
	public String couponCode;
	public String couponType;
	public String siteId;
	public ArrayList<String> validatedForDates;

	public Coupon(JSONObject aObject) throws JSONException
	{
		couponCode			= "";
		couponType			= "";
		siteId				= "";
		validatedForDates	= new ArrayList<String>();
		
		couponCode		= aObject.getString("couponCode");
		couponType		= aObject.getString("couponType");
		siteId			= aObject.getString("siteId");
		
		JSONArray array = aObject.getJSONArray("validatedForDates");
		for ( int i = 0; i < array.length(); i++ )
		{
			String date = array.getString( i );
			validatedForDates.add(date);
		}
	}
}
