// Stand-in for Google Play in-app billing (not available here): it answers unpaid, and only a
// test's own call to setPaidForTest makes it pay, with a new store order id.
package com.android.billing;

import java.util.UUID;

public class GoogleBilling {
	private static boolean	sPaid;

	public static void setPaidForTest(boolean aPaid) {
		sPaid = aPaid;
	}

	/** Returns the store's order id of a paid purchase, or null when unpaid. */
	public static String purchase(String aProductId) {
		return sPaid ? "GPA." + UUID.randomUUID() : null;
	}
}
