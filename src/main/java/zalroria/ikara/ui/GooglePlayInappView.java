/*
 * Offers three iCoin packages bought through Google Play in-app billing, using the IabHelper
 * passed in. A tap launches the purchase flow for that package's product id, with purchaseListener
 * as the callback. On success the purchase is reported to the server in a background task, whose
 * reply either sets the current user's iCoin total or shows the server's message. The purchased
 * item is then consumed by querying the inventory and calling consumeAsync.
 */
package zalroria.ikara.ui;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import zalroria.ikara.R;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.common.billing.IabHelper;
import zalroria.ikara.common.billing.IabResult;
import zalroria.ikara.common.billing.Inventory;
import zalroria.ikara.common.billing.Purchase;
import zalroria.ikara.serializable.GoogleInappNotificationResponse;

public class GooglePlayInappView extends RelativeLayout {
	private Context context;
	private IabHelper billingHelper;
    IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
       // Callback for when a purchase is finished
		@Override
		public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
			if (result.isFailure()) {
				// Failures with response code -1005 show no toast; every other failure does.
				if (result.getResponse() != -1005) {
					Utils.showToast(context, "Có lỗi khi nạp iCoin");
				}
			} else {
				// The task's argument is ignored; the result comes back as Object and is cast to
				// GoogleInappNotificationResponse in onPostExecute.
				new AsyncTask() {
					@Override
					protected Object doInBackground(Object[] params) {
						return Server.notifyGooglePurchase(context, purchase);
					}
					@Override
					protected void onPostExecute(Object object) {
						GoogleInappNotificationResponse response = (GoogleInappNotificationResponse) object;
						super.onPostExecute(response);
						if (response.status.equals("OK")) {
							// The total is taken from the server reply, not added up locally.
							MainActivity.currentUser.totalIcoin = response.totalIcoin;
							Utils.showToast(context, "Bạn đã nạp thành công " + response.newicoin + " iCoin");
						} else {
							Utils.showToast(context, response.message);
						}
					}
				}.execute(new String[]{""});
				// Consumption starts right away, independent of the server notification task.
				consumeSku(purchase.getSku());
			}
		}
    };
    /**
     * Consumes only on the branch where result.isFailure() is false. The inventory entry found by sku is
     * passed on together with consumeListener.
     */
    public final void consumeSku(final String sku) {
		// The Purchase for sku comes from the inventory, so the inventory is queried first and
		// consumption happens only if that query succeeded.
		billingHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {
			@Override
			public void onQueryInventoryFinished(IabResult result,	Inventory inventory) {
				if (!result.isFailure()) {
					// The outcome of consumeAsync goes to consumeListener, whose callback is
					// empty.
					billingHelper.consumeAsync(inventory.getPurchase(sku), consumeListener);
				}
			}
		});
	}
    IabHelper.OnConsumeFinishedListener consumeListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
		}
    };
	public GooglePlayInappView(Context context, IabHelper billingHelper) {
		super(context);
		this.context = context;
		this.billingHelper = billingHelper;
		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.payment_googleplay_inapp, null);
		RelativeLayout icoin200 = (RelativeLayout) view.findViewById(R.id.icoin200);
		icoin200.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// The cast to Activity sits inside the try, so a non-Activity context ends in
					// the error toast; the three packages differ only in product id.
					GooglePlayInappView.this.billingHelper.launchPurchaseFlow((Activity) GooglePlayInappView.this.context, "zalroria.ikara.200icoin", purchaseListener, "mypurchasetoken");
				} catch (Exception e) {
					 Utils.showToast(GooglePlayInappView.this.context, "Có lỗi khi bắt đầu giao dịch");
				}
			}
		});
		RelativeLayout icoin400 = (RelativeLayout) view.findViewById(R.id.icoin400);
		icoin400.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					GooglePlayInappView.this.billingHelper.launchPurchaseFlow((Activity) GooglePlayInappView.this.context, "zalroria.ikara.400icoin", purchaseListener, "mypurchasetoken");
				} catch (Exception e) {
					 Utils.showToast(GooglePlayInappView.this.context, "Có lỗi khi bắt đầu giao dịch");
				}
			}
		});
		RelativeLayout icoin800 = (RelativeLayout) view.findViewById(R.id.icoin800);
		icoin800.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					GooglePlayInappView.this.billingHelper.launchPurchaseFlow((Activity) GooglePlayInappView.this.context, "zalroria.ikara.800icoin", purchaseListener, "mypurchasetoken");
				} catch (Exception e) {
					 Utils.showToast(GooglePlayInappView.this.context, "Có lỗi khi bắt đầu giao dịch");
				}
			}
		});
		this.addView(view	, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
}
