// Stand-in for the Facebook SDK 3.x Graph request: the me request answers the session's stand-in user.
package com.facebook;

import com.facebook.model.GraphUser;

public class Request {
	public interface GraphUserCallback {
		void onCompleted(GraphUser aUser, Response aResponse);
	}

	public static Request executeMeRequestAsync(final Session aSession, GraphUserCallback aCallback) {
		GraphUser user = null;
		if (aSession != null && aSession.getAccessToken() != null) {
			user = new GraphUser() {
				public String getId() {
					return Session.sUserId;
				}

				public String getFirstName() {
					return "Stand";
				}

				public String getLastName() {
					return "In";
				}
			};
		}
		// Calls back at once, not asynchronously as the SDK's request does.
		aCallback.onCompleted(user, new Response());
		return new Request();
	}
}
