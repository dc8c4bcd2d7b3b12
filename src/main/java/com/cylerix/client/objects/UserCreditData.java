/*
 * Reads a site's credit balances from JSON. siteId, singleVideoUserCredits and fullDayUserCredits
 * are all required, and JSONException is thrown if any of them is missing or has the wrong type.
 */
package com.cylerix.client.objects;

import org.json.JSONException;
import org.json.JSONObject;

public class UserCreditData {

    // JSON names
    public String siteId;
    public int singleVideoUserCredits;
    public int fullDayUserCredits;

    public UserCreditData(JSONObject aJsonObject) throws JSONException {
        siteId = aJsonObject.getString("siteId");
        singleVideoUserCredits = aJsonObject.getInt("singleVideoUserCredits");
        fullDayUserCredits = aJsonObject.getInt("fullDayUserCredits");
    }
}
