/*
 * Hosts the iCoin purchase screen, a tabbed pager whose adapter receives an in-app billing helper
 * created here. The helper's setup runs asynchronously and only reports its outcome, so the pages
 * can exist before billing is ready. Results arriving through onActivityResult are offered to the
 * helper first, and the helper is disposed when the activity is destroyed.
 */
package zalroria.ikara.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.viewpagerindicator.TabPageIndicator;

import zalroria.ikara.R;
import zalroria.ikara.adapter.ViewPagerAdapterForBuyIcoin;
import zalroria.ikara.common.Constants;
import zalroria.ikara.common.Utils;
import zalroria.ikara.common.billing.IabHelper;
import zalroria.ikara.common.billing.IabResult;

public class BuyIcoinActivity extends ActionBarActivity {
	private Context context;
	
	private IabHelper billingHelper;
	private ViewPager viewPager;
	private ViewPagerAdapterForBuyIcoin pagerAdapter;
	private TabPageIndicator tabIndicator;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		Intent i = getIntent();
		Bundle extras = i.getExtras();

		setContentView(R.layout.activity_buyicoin);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

		getSupportActionBar().setTitle("N\u1ea1p iCoin");
				
		// Created before the adapter so that this same helper instance can be handed to the pager
		// pages.
		billingHelper = new IabHelper(context, Constants.BILLING_PUBLIC_KEY);
		
		billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public final void onIabSetupFinished(IabResult result) {
				
				// A failed setup only shows a toast; the screen stays open and the pager is still
				// built.
				if (!result.isSuccess()) {
					
					Utils.showToast(context, "In-app Billing setup failed: " +
							result);
				} else {					
					zalroria.ikara.common.AppUtils.logDebug("In-app Billing is set up OK");
				}
			}
		});
		
		pagerAdapter = new ViewPagerAdapterForBuyIcoin(this, billingHelper);		
		viewPager = (ViewPager) findViewById(R.id.pager);
		
		viewPager.setKeepScreenOn(true);		
		// Keeps up to five pages on each side of the current one alive, so switching tabs does not
		// recreate their views.
		viewPager.setOffscreenPageLimit(5);
		viewPager.setAdapter(pagerAdapter);
		tabIndicator = (TabPageIndicator) findViewById(R.id.indicator);
		tabIndicator.setViewPager(viewPager);
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// Disposing releases the helper's resources before the field is cleared.
		if (billingHelper != null) {      
			billingHelper.dispose();
	    }
		
		billingHelper = null;
	}
	
	@Override
	public void onBackPressed() {	
		super.onBackPressed();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// handleActivityResult returns true for results that belong to the billing flow; only
		// other results reach the default handling.
		if (!billingHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
	}
}
