// Stand-in for the Facebook SDK 3.x session: it opens at once for one stand-in user with a new token.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Session {
	/** The stand-in user's Facebook id; tests give each test its own, as one id links to one account. */
	public static String		sUserId	= "100000000000001";

	private static Session		sActiveSession;
	private final List<String>	iPermissions	= new ArrayList<String>();
	private String				iAccessToken;
	private StatusCallback		iCallback;

	public interface StatusCallback {
		void call(Session aSession, SessionState aState, Exception aException);
	}

	public static class OpenRequest {
		List<String>	iPermissions	= new ArrayList<String>();
		StatusCallback	iCallback;

		public OpenRequest(Activity aActivity) {
		}

		/**
		 * The login behaviour is ignored.
		 */
		public OpenRequest setLoginBehavior(SessionLoginBehavior aBehavior) {
			return this;
		}

		public OpenRequest setPermissions(List<String> aPermissions) {
			iPermissions = aPermissions;
			return this;
		}

		public OpenRequest setCallback(StatusCallback aCallback) {
			iCallback = aCallback;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		final List<String>	iPermissions;

		public NewPermissionsRequest(Activity aActivity, List<String> aPermissions) {
			iPermissions = aPermissions;
		}
	}

	public Session(Context aContext) {
	}

	public static Session getActiveSession() {
		return sActiveSession;
	}

	public static void setActiveSession(Session aSession) {
		sActiveSession = aSession;
	}

	public static Session openActiveSession(Activity aActivity, boolean aAllowLoginUI, StatusCallback aCallback) {
		Session session = sActiveSession != null ? sActiveSession : new Session(aActivity);
		setActiveSession(session);
		session.open(null, aCallback);
		return session;
	}

	public void openForPublish(OpenRequest aRequest) {
		open(aRequest.iPermissions, aRequest.iCallback);
	}

	/**
	 * Opens at once with a random token and reports OPENED, without any login step, unlike the
	 * SDK.
	 */
	private void open(List<String> aPermissions, StatusCallback aCallback) {
		if (aPermissions != null) {
			iPermissions.addAll(aPermissions);
		}
		if (iAccessToken == null) {
			iAccessToken = UUID.randomUUID().toString();
		}
		iCallback = aCallback;
		if (aCallback != null) {
			aCallback.call(this, SessionState.OPENED, null);
		}
	}

	public void requestNewPublishPermissions(NewPermissionsRequest aRequest) {
		iPermissions.addAll(aRequest.iPermissions);
		if (iCallback != null) {
			iCallback.call(this, SessionState.OPENED, null);
		}
	}

	public List<String> getPermissions() {
		return iPermissions;
	}

	public String getAccessToken() {
		return iAccessToken;
	}

	/**
	 * Always returns false; the SDK's session handles its login result here.
	 */
	public boolean onActivityResult(Activity aActivity, int aRequestCode, int aResultCode, Intent aData) {
		return false;
	}

	public void closeAndClearTokenInformation() {
		iAccessToken = null;
		iPermissions.clear();
	}
}
