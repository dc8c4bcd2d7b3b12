// Stand-in for the Facebook SDK 3.x session state.
package com.facebook;

public enum SessionState {
	OPENED, CLOSED;

	public boolean isOpened() {
		return this == OPENED;
	}
}
