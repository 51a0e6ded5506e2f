/*
 * Runs an in-app purchase of a fixed test product and then consumes it, so that it can be bought
 * again. onCreate starts the billing helper's asynchronous setup and builds three listeners that
 * form a chain. Pay launches the purchase flow, and the result comes back through onActivityResult
 * to the helper, which calls the purchase listener. A successful purchase triggers an inventory
 * query, and the inventory listener consumes the owned item. onDestroy disposes of the helper.
 */
package zalroria.ikara.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import zalroria.ikara.R;
import zalroria.ikara.common.billing.IabHelper;
import zalroria.ikara.common.billing.IabResult;
import zalroria.ikara.common.billing.Inventory;
import zalroria.ikara.common.billing.Purchase;

public class PayCoinAcitivty extends AppCompatActivity implements View.OnClickListener {
    /**
     * Created in onCreate and set to null in onDestroy after it has been disposed.
     */
    IabHelper billingHelper;
    /**
     * The purchase listener reads inventoryFinishedListener, and the inventory listener reads
     * consumeFinishedListener, when each one runs, so it does not matter that these fields are
     * assigned later in onCreate.
     */
    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener ;
    IabHelper.QueryInventoryFinishedListener inventoryFinishedListener;
    IabHelper.OnConsumeFinishedListener consumeFinishedListener;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_coin);
        ((RelativeLayout)findViewById(R.id.lnBack)).setOnClickListener(this);
        ((Button)findViewById(R.id.btnBack)).setOnClickListener(this);
        ((Button)findViewById(R.id.btnPay)).setOnClickListener(this);
        String base64EncodedPublicKey = "YOUR_BASE64_PUBLIC_KEY";
        // Create the helper with our context and the public key
        billingHelper = new IabHelper(this, base64EncodedPublicKey);
        // Start setup
        billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            // The setup result is only logged, and no field records whether setup succeeded.
            public final void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    Log.d("PAYYYYY", "In-app Billing setup failed: " + result);
                } else {
                    Log.d("PAYYYYY", "In-app Billing is set up OK");
                }
            }
        });
        purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            // Callback for when a purchase is finished
            public final void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                // A failure ends the chain here. Only the test SKU goes on to the inventory query.
                if (result.isFailure()) return;
                if (purchase.getSku().equals("android.test.purchased")) {
                    billingHelper.queryInventoryAsync(inventoryFinishedListener);
                }
            }
        };

        inventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
            public final void onQueryInventoryFinished(IabResult result, Inventory i) {
                if (!result.isFailure()) {
                    // The purchase owned for the test SKU is looked up and consumed, which under
                    // Play billing makes the item purchasable again.
                    Purchase purchase = i.getPurchase("android.test.purchased");
                    billingHelper.consumeAsync(purchase, consumeFinishedListener);
                }
            }
        };
        consumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
            public final void onConsumeFinished(Purchase purchase, IabResult result) {
            }
        };

    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // The empty statement falls through, so tapping either back view finishes the
            // activity.
            case R.id.lnBack:;
            case R.id.btnBack:
                finish();
                break;
            case R.id.btnPay:

                // The last argument travels with the purchase as its extra data string.
                billingHelper.launchPurchaseFlow(this, "android.test.purchased", purchaseFinishedListener, "mypurchasetoken");
                break;
        }

    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling
        if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            // Not handled by the helper
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Disposes of the billing helper.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // After disposal the field is cleared, so running this again skips dispose.
        if (billingHelper != null) {
            billingHelper.dispose();
        }
        billingHelper = null;
    }



}
