/*
 * Shows a site's credit packages and buys one in three steps. The server list fills the adapter, a
 * row's Buy button asks the server for a pending order, and then the store purchase runs and its
 * order id goes back so the server adds the credits. All three calls share PurchaseCall, which
 * shows HTTP and connection failures in an alert. The two order calls rebuild themselves through
 * createTask for the unauthorized-ticket handler. The activity's result becomes RESULT_OK only
 * after the server accepts the paid order.
 */
package com.cylerix.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billing.GoogleBilling;
import com.cylerix.client.objects.PackageData;
import com.cylerix.client.objects.UnauthorizedTicketHandler;
import com.cylerix.dialogs.UserDetails;

import org.json.JSONArray;
import org.json.JSONObject;

import utils.http.HttpAsyncTask;
import utils.http.HttpTaskCreator;
import utils.http.HttpToJsonTask;

/**
 * Lists the site's credit packages and buys one through Google billing. Reports RESULT_OK, with no
 * data, after a purchase; finishes at once when "close-after-purchase" is set.
 */
public class BuyGooglePackagesActivity extends Activity {

	private static final String	TAG	= "CyleRix_Purchase";

	private String				iSiteId;
	/**
	 * Read once from the intent; false when the extra is absent, so the screen stays open after a
	 * purchase.
	 */
	private boolean				iCloseAfterPurchase;
	private ArrayAdapter<PackageData>	iAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_package_list);

		iSiteId = getIntent().getStringExtra("site-id");
		iCloseAfterPurchase = getIntent().getBooleanExtra("close-after-purchase", false);

		iAdapter = new ArrayAdapter<PackageData>(this, R.layout.raw_package) {
			@Override
			public View getView(int aPosition, View aConvertView, ViewGroup aParent) {
				// Rows are reused, so every field and the Buy listener are set again each time;
				// the listener captures this row's package, not the one a reused view showed
				// before.
				View view = aConvertView != null ? aConvertView : getLayoutInflater().inflate(R.layout.raw_package, aParent, false);
				final PackageData data = getItem(aPosition);
				((TextView) view.findViewById(R.id.lblQuantity)).setText(String.valueOf(data.iQuantity));
				((TextView) view.findViewById(R.id.lblPackageName)).setText(data.iName);
				((TextView) view.findViewById(R.id.lblCost)).setText(data.iCurrencySymbol + data.iPrice);
				view.findViewById(R.id.btnBuy).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						new PreparePurchasePackage(data).execute();
					}
				});
				return view;
			}
		};
		((ListView) findViewById(R.id.packageListView)).setAdapter(iAdapter);

		// Started after the adapter is attached, so packages added from the response show at once.
		new GetPackagesList().execute();
	}

	/**
	 * Gives the activity as a Context inside the inner task classes, where a bare this would be
	 * the task.
	 */
	private Context getContext() {
		return this;
	}

	private void onPurchased() {
		// No data Intent goes with the result; callers learn only that a purchase went through.
		setResult(RESULT_OK);
		if (iCloseAfterPurchase) {
			finish();
		}
	}

	void complain(String aMessage) {
		Log.e(TAG, "**** Purchase Error: " + aMessage);
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage("Error: " + aMessage);
		bld.setNeutralButton("OK", null);
		bld.create().show();
	}

	/**
	 * A purchase screen call: failures are shown in an alert.
	 */
	class PurchaseCall extends HttpToJsonTask {
		@Override
		protected void onHttpError(int aHttpCode, String aHttpMessage) {
			complain("Http Error " + aHttpCode + " - " + aHttpMessage);
		}

		@Override
		protected void onError(Throwable ex) {
			complain(getString(R.string.error_message_failed_connect));
		}
	}

	/**
	 * Server API: the site's packages.
	 */
	class GetPackagesList extends PurchaseCall {
		public GetPackagesList() {
			Url = Definitions.URLGetPackagesList.replace("<site_id>", iSiteId);
		}

		@Override
		protected void onResponseJSONObject(JSONObject aJsonObject) throws Throwable {
			// Every field read below is required: getString or getInt throws on a missing one,
			// which ends the loop with the earlier packages already added.
			JSONArray packages = aJsonObject.getJSONArray("packages");
			for (int i = 0; i < packages.length(); i++) {
				JSONObject item = packages.getJSONObject(i);
				PackageData data = new PackageData();
				data.iId = item.getString("id");
				data.iAppStoreProductId = item.getString("appStoreProductId");
				data.iQuantity = item.getInt("quantity");
				data.iName = item.getString("name");
				data.iCurrencySymbol = item.getString("currencySymbol");
				data.iPrice = item.getString("price");
				data.iCreditType = item.getString("creditType");
				data.iCurrencyType = item.getString("currencyType");
				iAdapter.add(data);
			}
		}
	}

	/**
	 * Server API: a pending order, then the store purchase.
	 */
	class PreparePurchasePackage extends PurchaseCall implements HttpTaskCreator {
		private PackageData	iPackage;

		public PreparePurchasePackage(PackageData aPackage) {
			iPackage = aPackage;
			// The ticket is read from storage here, at construction, so a copy built later by
			// createTask uses the ticket saved at that time.
			Url = Definitions.URLPreparePurchasePackage.replace("<ticket>", UserDetails.loadUserTicket(getContext())).replace("<site_id>", iSiteId).replace("<package_id>", aPackage.iId);
			setHttpErrorHandler(new UnauthorizedTicketHandler(getContext(), this));
		}

		@Override
		public HttpAsyncTask createTask() {
			// A new task with the same package, since a task runs once; its constructor builds the
			// URL again with the current ticket.
			return new PreparePurchasePackage(iPackage);
		}

		@Override
		protected void onResponseJSONObject(JSONObject aJsonObject) throws Throwable {
			// Any result other than success, compared without case, is shown with the server's
			// message and stops before the store is asked.
			if (!"success".equalsIgnoreCase(aJsonObject.getString("result"))) {
				complain(aJsonObject.optString("message"));
				return;
			}
			// A null order id ends the flow silently: no server call, no alert, and the result
			// stays as it was.
			String orderId = GoogleBilling.purchase(iPackage.iAppStoreProductId);
			if (orderId != null) {
				// The server's preOrderGuid ties the store order to the pending order made above.
				new PurchasePackage(iPackage, orderId, aJsonObject.getString("preOrderGuid")).execute();
			}
		}
	}

	/**
	 * Server API: the paid order adds the package's credits.
	 */
	class PurchasePackage extends PurchaseCall implements HttpTaskCreator {
		private PackageData	iPackage;
		private String		iOrderId;
		private String		iPreOrderGuid;

		public PurchasePackage(PackageData aPackage, String aOrderId, String aPreOrderGuid) {
			iPackage = aPackage;
			iOrderId = aOrderId;
			iPreOrderGuid = aPreOrderGuid;
			Url = Definitions.URLPurchasePackageTask.replace("<site_id>", iSiteId).replace("<ticket>", UserDetails.loadUserTicket(getContext())).replace("<package_id>", aPackage.iId)
					.replace("<order_id>", Uri.encode(aOrderId)).replace("<pre_order_guid>", Uri.encode(aPreOrderGuid));
			setHttpErrorHandler(new UnauthorizedTicketHandler(getContext(), this));
		}

		@Override
		public HttpAsyncTask createTask() {
			// Keeps the order id and guid, so a rerun reports the same paid order again instead of
			// buying again.
			return new PurchasePackage(iPackage, iOrderId, iPreOrderGuid);
		}

		@Override
		protected void onResponseJSONObject(JSONObject aJsonObject) throws Throwable {
			if ("success".equalsIgnoreCase(aJsonObject.getString("result"))) {
				onPurchased();
			} else {
				complain(aJsonObject.optString("message"));
			}
		}
	}
}
