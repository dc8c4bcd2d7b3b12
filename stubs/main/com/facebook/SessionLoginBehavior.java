// Stand-in for the Facebook SDK 3.x login behaviour.
package com.facebook;

public enum SessionLoginBehavior {
	SUPPRESS_SSO
}
