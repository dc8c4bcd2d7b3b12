// Stand-in for the Facebook SDK 3.x legacy error type.
package com.facebook.android;

public class FacebookError extends RuntimeException {
	public FacebookError(String aMessage) {
		super(aMessage);
	}
}
