/*
 * Robolectric tests of credits: redeeming coupons, making an HD video for one recording or a whole
 * day, buying a package through BuyGooglePackagesActivity and signing out from the account screen.
 * Each test sets up server state with direct calls that carry the saved ticket. It then drives the
 * dialogs and activities and checks both the screens and the credit counts the server reports.
 * GoogleBilling's paid flag decides whether a store purchase succeeds, and it is turned back off
 * after every test.
 */
package com.cylerix.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.android.billing.GoogleBilling;
import com.cylerix.dialogs.CouponDialog;
import com.cylerix.dialogs.CreditDialog;
import com.cylerix.dialogs.UserDetails;
import com.cylerix.dialogs.activities.RegisterV2Activity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.HttpClientRunner;

@RunWith(HttpClientRunner.class)
public class CreditsTest extends AppTest {
	@After
	public void unpaid() {
		// Later tests start unpaid even if one left the flag on.
		GoogleBilling.setPaidForTest(false);
	}

	private static String call(String aPath) throws Exception {
		// Adds the ticket with & or ?, whichever the path needs: "CheckAllUserCredit?site_id=130"
		// gets "&ticket=" and the ticket appended.
		return get("https://app.videoservice.example/" + aPath + (aPath.contains("?") ? "&" : "?") + "ticket=" + UserDetails.loadUserTicket(app()));
	}

	private static JSONObject credits() throws Exception {
		return new JSONObject(call("CheckAllUserCredit?site_id=130"));
	}

	private static Dialog dialog(Class<?> aClass) throws Exception {
		// Waits until the newest dialog is of the given class, showing, and with its progress view
		// hidden, so its loading call is done.
		waitFor(() -> aClass.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.progressParent).getVisibility() != View.VISIBLE);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void hdForOneVideoSpendsACreditAndA402ReentersThePayment() throws Exception {
		signedInUser();
		// Two videos are made; the returned older one is used only to spend credits outside the
		// app.
		String other = renderedVideo(System.currentTimeMillis() - 24 * 3600 * 1000L);
		renderedVideo(System.currentTimeMillis());
		VideoInfoActivity info = openFirstTile();
		click(info, R.id.btnCreateHD);
		Dialog coupon = dialog(CouponDialog.class);
		((TextView) coupon.findViewById(R.id.txtCouponCode)).setText("LAKE3");
		coupon.findViewById(R.id.btnFirst).performClick();
		String otherSite = app().getString(R.string.error_coupon_code_not_belong_to_site);
		waitFor(() -> otherSite.equals(text(coupon.getWindow().getDecorView(), R.id.lblErrorMessage)));
		coupon.findViewById(R.id.btnClose).performClick();

		// Five credits are added directly on the server, so the next HD click opens the confirm
		// dialog instead of the coupon dialog.
		call("AddCouponToUser?coupon_code=WINTER5&site_id=130");
		click(info, R.id.btnCreateHD);
		Dialog confirm = dialog(CreditDialog.class);
		// All five credits are spent on the other video while the confirm dialog is open, so
		// confirming finds none left and the coupon dialog comes back.
		for (int i = 0; i < 5; i++) {
			call("GeneratePremiumVideoWithCredit?rec_id=" + other + "&site_id=130");
		}
		confirm.findViewById(R.id.btnFirst).performClick();
		// The coupon dialog's second button starts the buy screen for a result, which is answered
		// with RESULT_CANCELED.
		dialog(CouponDialog.class).findViewById(R.id.btnSecond).performClick();
		Intent buy = shadowOf(app()).peekNextStartedActivityForResult().intent;
		assertEquals(BuyGooglePackagesActivity.class.getName(), buy.getComponent().getClassName());
		shadowOf(info).receiveResult(buy, Activity.RESULT_CANCELED, new Intent());

		// A package is bought directly on the server with an order id of the test's own; p1 adds
		// three credits, as the account test shows.
		String guid = new JSONObject(call("PreparePurchasePackage?site_id=130&package_id=p1")).getString("preOrderGuid");
		call("PurchasePackage?site_id=130&package_id=p1&order_id=GPA.1&pre_order_guid=" + guid);
		click(info, R.id.btnCreateHD);
		dialog(CreditDialog.class).findViewById(R.id.btnFirst).performClick();
		waitFor(() -> info.findViewById(R.id.lblPreparingHD).getVisibility() == View.VISIBLE);
		// Three credits bought and one spent on this HD video leave 2.
		assertEquals(2, credits().getInt("singleVideoUserCredits"));
	}

	@Test
	public void hdForADaySpendsOneFullDayCreditOnce() throws Exception {
		signedInUser();
		renderedVideo(System.currentTimeMillis());
		// ANYDAY1 redeemed directly for site -1 gives the one full-day credit used below.
		call("AddCouponToUser?coupon_code=ANYDAY1&site_id=-1");
		loadSites();
		MyRecordingsListActivity list = Robolectric.buildActivity(MyRecordingsListActivity.class).setup().get();
		waitFor(() -> list.findViewById(R.id.btnCreateFullDayHD) != null && list.findViewById(R.id.btnCreateFullDayHD).getVisibility() == View.VISIBLE);
		View button = list.findViewById(R.id.btnCreateFullDayHD);
		button.performClick();
		dialog(CreditDialog.class).findViewById(R.id.btnFirst).performClick();
		// The activation dialog's title confirms the day is covered, and the single full-day
		// credit is gone.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof CreditDialog && "FULL DAY CREDIT ACTIVATED".equals(text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.lblTitle).toString()));
		assertEquals(0, credits().getInt("fullDayUserCredits"));
		// A second click for the same day is refused with a toast.
		button.performClick();
		String already = app().getString(R.string.you_already_using_a_credit_for_this_day);
		waitFor(() -> already.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void theCouponBadgeRedeemsAnAnySiteCouponThatMyAccountCountsAndNamesEachRefusal() throws Exception {
		signedInUser();
		loadSites();
		MyRecordingsListActivity list = Robolectric.buildActivity(MyRecordingsListActivity.class).setup().get();
		// Order matters: the fourth case repeats ANYDAY1, which the third has just redeemed, so it
		// is refused as already added.
		String[][] cases = {{"NOPE", app().getString(R.string.error_coupon_code_not_valid)}, {"SPENT1", app().getString(R.string.error_coupon_code_already_fully_used)},
				{"ANYDAY1", "1 FullDay credits were added to your account"}, {"ANYDAY1", app().getString(R.string.error_coupon_code_already_added)}};
		for (String[] c : cases) {
			click(list, R.id.btnCouponBadge);
			Dialog coupon = dialog(CouponDialog.class);
			((TextView) coupon.findViewById(R.id.txtCouponCode)).setText(c[0]);
			coupon.findViewById(R.id.btnFirst).performClick();
			waitFor(() -> c[1].equals(text(coupon.getWindow().getDecorView(), R.id.lblErrorMessage)));
			// Each case dismisses its dialog so the next click opens a new one.
			coupon.dismiss();
		}
		MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class, new Intent(app(), MyAccountActivity.class).putExtra("site-id", "130")).setup().get();
		// The redeemed coupon shows as one full-day credit on the account screen.
		waitFor(() -> text(account.findViewById(R.id.layout_credit_full_day), R.id.lblTitle).equals("1 " + app().getString(R.string.full_day)));
	}

	@Test
	public void myAccountShowsCreditsBuysAPackageAndSignsOut() throws Exception {
		signedInUser();
		loadSites();
		MyAccountActivity account = Robolectric.buildActivity(MyAccountActivity.class, new Intent(app(), MyAccountActivity.class).putExtra("site-id", "130")).setup().get();
		View single = account.findViewById(R.id.layout_credit_single_video);
		waitFor(() -> text(single, R.id.lblTitle).equals("0 " + app().getString(R.string.single_video)));
		Switch music = (Switch) account.findViewById(R.id.switchAddMusic);
		// Music starts on, and unchecking the switch saves false at once.
		assertTrue(music.isChecked());
		music.setChecked(false);
		assertFalse(AppData.getInstance().getAddMusic(app()));

		click(account, R.id.btn_add_credit);
		// The for-result request is only peeked and kept to hand back later, so follow can still
		// take the same start off its queue.
		Intent request = shadowOf(app()).peekNextStartedActivityForResult().intent;
		BuyGooglePackagesActivity buy = follow(BuyGooglePackagesActivity.class);
		ListView packages = (ListView) buy.findViewById(R.id.packageListView);
		waitFor(() -> packages.getAdapter().getCount() == 2);
		// A row built directly from the adapter; its Buy button starts the same purchase calls as
		// a row on screen.
		View row = packages.getAdapter().getView(0, null, packages);
		row.findViewById(R.id.btnBuy).performClick();
		// While unpaid, the store purchase yields no order: after time for the calls, no credit is
		// added and the result is still the default RESULT_CANCELED.
		Thread.sleep(500);
		waitFor(() -> true);
		assertEquals(0, credits().getInt("singleVideoUserCredits"));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(buy).getResultCode());
		GoogleBilling.setPaidForTest(true);
		row.findViewById(R.id.btnBuy).performClick();
		// Once paid, the purchase reaches the server: RESULT_OK, three credits, and the screen
		// stays open because the request set no close-after-purchase.
		waitFor(() -> shadowOf(buy).getResultCode() == Activity.RESULT_OK);
		assertEquals(3, credits().getInt("singleVideoUserCredits"));
		assertFalse(buy.isFinishing());
		// Handing the result back makes the account screen show the new count.
		shadowOf(account).receiveResult(request, Activity.RESULT_OK, null);
		waitFor(() -> text(single, R.id.lblTitle).equals("3 " + app().getString(R.string.single_video)));

		click(account, R.id.layoutSignout);
		// Sign-out asks first; its positive button signs out, closes the screen and starts
		// registration.
		org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(account::isFinishing);
		assertFalse(UserDetails.isLoggedIn(app()));
		assertEquals(RegisterV2Activity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void createHDOfASampleAsksASignedOutUserToSignIn() throws Exception {
		loadSites();
		// No user is signed in, and with site 130 selected the first tile is expected to be a
		// sample video.
		AppData.getInstance().setSelectedSite(AppData.getInstance().getSite("130"));
		VideoInfoActivity info = openFirstTile();
		click(info, R.id.btnCreateHD);
		// Asking for HD sends the signed-out user to registration.
		assertEquals(RegisterV2Activity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}
}
