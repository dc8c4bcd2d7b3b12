/*
 * Robolectric tests of sign-up, sign-in, password reset, Facebook connect and ticket expiry. Each
 * test drives the app's screens with the AppTest helpers while a local backend server answers the
 * HTTP calls. The server's request log and outbox are checked afterwards.
 */
package com.cylerix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.cylerix.dialogs.UserDetails;
import com.facebook.Session;
import com.cylerix.dialogs.activities.ForgotPasswordActivity;
import com.cylerix.dialogs.activities.LoginActivity;
import com.cylerix.dialogs.activities.RegisterV2Activity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import stubs.HttpClientRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(HttpClientRunner.class)
public class AccountTest extends AppTest {

	/**
	 * Loads sites and starts the recordings list, which with no signed-in user is expected to open
	 * RegisterV2Activity; that screen is returned.
	 */
	private RegisterV2Activity firstStart() throws Exception {
		loadSites();
		Robolectric.buildActivity(MyRecordingsListActivity.class).setup();
		return follow(RegisterV2Activity.class);
	}

	/**
	 * Asks the server for the user's credits at a site with the saved ticket, without going
	 * through the app's screens.
	 */
	private static String credits(String aSiteId) throws Exception {
		return get("https://app.videoservice.example/CheckAllUserCredit?site_id=" + aSiteId + "&ticket=" + UserDetails.loadUserTicket(app()));
	}

	@Test
	public void registerSavesTheTicketAndRedeemsTheTypedCoupon() throws Exception {
		RegisterV2Activity register = firstStart();
		// A nanoTime address makes each run register a new account.
		String email = "new" + System.nanoTime() + "@test.example";
		type(register, R.id.txtEmail, email);
		type(register, R.id.txtName, "Rider");
		type(register, R.id.txtPassword, "123");
		click(register, R.id.btnOk);
		// A short password is refused with the range message and the screen stays open.
		assertEquals(app().getString(R.string.invalid_password_range), text(register.getWindow().getDecorView(), R.id.lblErrorMessage));
		type(register, R.id.txtPassword, "secret1");
		type(register, R.id.txtCouponCode, "WINTER5");
		click(register, R.id.btnOk);
		// Registration ends by finishing the screen; the coupon typed with it must then show in a
		// dialog naming 5 SingleVideo credits, and the server must hold 5.
		waitFor(register::isFinishing);
		assertTrue(UserDetails.isLoggedIn(app()));
		waitFor(() -> ShadowDialog.getLatestDialog() != null && text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.lblErrorMessage).contains("5 SingleVideo"));
		assertEquals(5, new JSONObject(credits("130")).getInt("singleVideoUserCredits"));
	}

	@Test
	public void signInSavesTheTicketAndAWrongPasswordIsShown() throws Exception {
		String email = signedInUser();
		UserDetails.saveUserATicket(app(), "");
		RegisterV2Activity register = firstStart();
		// Register offers to skip sign-in; the login screen opened from it hides that option.
		assertEquals(View.VISIBLE, register.findViewById(R.id.lblSkipLogin).getVisibility());
		click(register, R.id.lblSignIn);
		LoginActivity login = follow(LoginActivity.class);
		assertEquals(View.GONE, login.findViewById(R.id.lblSkipLogin).getVisibility());
		type(login, R.id.txtEmail, email);
		type(login, R.id.txtPassword, "wrong12");
		click(login, R.id.btnOk);
		String wrong = app().getString(R.string.username_or_password_not_valid);
		// A wrong password keeps the screen open with the not-valid message.
		waitFor(() -> wrong.equals(text(login.getWindow().getDecorView(), R.id.lblErrorMessage)));
		type(login, R.id.txtPassword, "secret1");
		click(login, R.id.btnOk);
		waitFor(login::isFinishing);
		assertTrue(UserDetails.isLoggedIn(app()));
		// The stored name comes from the server account that signedInUser made with the name
		// Tester.
		assertEquals("Tester", UserDetails.loadUserName(app()));
		// Signing in also closes the register screen underneath.
		assertTrue(register.isFinishing());
		// The server's request log is read under its lock; the wrong password must appear in no
		// logged request.
		synchronized (sBackend) {
			assertTrue(sBackend.requests.contains("POST /SignInUser"));
			assertFalse("no password in a URL", String.valueOf(sBackend.requests).contains("wrong12"));
		}
		// Keeps the first word of each analytics log message, the event name, and needs both login
		// events.
		java.util.List<String> events = ShadowLog.getLogsForTag("FirebaseAnalytics").stream().map(aItem -> aItem.msg.split(" ")[0]).collect(java.util.stream.Collectors.toList());
		assertTrue(events.toString(), events.contains("Onboarding_Login") && events.contains("Connectivity_Login"));
	}

	@Test
	public void forgotPasswordSendsTheMail() throws Exception {
		String email = signedInUser();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		click(login, R.id.lblForgotPassword);
		ForgotPasswordActivity forgot = follow(ForgotPasswordActivity.class);
		type(forgot, R.id.txtEmail, "");
		click(forgot, R.id.btnOk);
		assertEquals(app().getString(R.string.missing_email), text(forgot.getWindow().getDecorView(), R.id.lblErrorMessage));
		type(forgot, R.id.txtEmail, email);
		click(forgot, R.id.btnOk);
		waitFor(forgot::isFinishing);
		// Success shows a toast, and the server's last outbox entry begins with the address.
		assertEquals(app().getString(R.string.send_password_operation_success), ShadowToast.getTextOfLatestToast());
		assertTrue(sBackend.outbox.get(sBackend.outbox.size() - 1).startsWith(email));
	}

	@Test
	public void facebookSignInUsesTheStandInSessionAndItsName() throws Exception {
		loadSites();
		MyRecordingsListActivity list = Robolectric.buildActivity(MyRecordingsListActivity.class).setup().get();
		RegisterV2Activity register = follow(RegisterV2Activity.class);
		// Connect uses the Session whose sUserId clearAppState sets for each test; that id becomes
		// both fbUserId and the saved e-mail.
		click(register, R.id.btnFacebookConnect);
		waitFor(register::isFinishing);
		assertTrue(UserDetails.isLoggedIn(app()));
		assertEquals(Session.sUserId, SettingsActivity.getString(app(), "fbUserId"));
		assertEquals(Session.sUserId, UserDetails.loadUserEmail(app()));
		assertEquals("Stand In", text(list.getWindow().getDecorView(), R.id.lblName));
	}

	@Test
	public void expiredTicketAsksToSignInAndRunsTheCallAgain() throws Exception {
		String email = signedInUser();
		loadSites();
		get("https://app.login-service.example/SignInUser?user_email=" + email + "&user_password=secret1");
		MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class,
				new android.content.Intent(app(), MyAccountActivity.class).putExtra("site-id", "130")).setup().get();
		// The first account call meets the expired ticket: the app signs out, shows the
		// ticket_expired toast and opens the login screen.
		waitFor(() -> !UserDetails.isLoggedIn(app()));
		assertEquals(app().getString(R.string.ticket_expired), ShadowToast.getTextOfLatestToast());
		LoginActivity login = follow(LoginActivity.class);
		// Clicked without typing, so the test expects the form to come filled from the saved
		// e-mail and password.
		click(login, R.id.btnOk);
		waitFor(login::isFinishing);
		View credit = account.findViewById(R.id.layout_credit_single_video);
		// After sign-in the account call runs again and shows zero single-video credits.
		waitFor(() -> text(credit, R.id.lblTitle).startsWith("0 "));
	}
}
