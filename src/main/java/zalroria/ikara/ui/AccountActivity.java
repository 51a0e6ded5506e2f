/*
 * Shows the current user's profile, iCoin balance and VIP state, and refreshes them from the
 * server. updateUserView paints the views from the shared MainActivity.currentUser, creating an
 * empty User if there is none. LoadData fetches account info off the main thread, copies it into
 * that same user, saves the user as JSON in default shared preferences and repaints. Opening the
 * screen or pulling the refresh layout starts a fetch, while onResume only repaints from memory.
 * The two buttons open the iCoin purchase screen and the VIP purchase dialog.
 */
package zalroria.ikara.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.loopj.android.image.SmartImageView;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import zalroria.ikara.R;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.GetAccountInfoResponse;
import zalroria.ikara.serializable.User;

public class AccountActivity extends ActionBarActivity {
	private Context context;
	private TextView nameText;
	private SmartImageView avatarImage;
	private TextView totalIcoinText;
	private TextView expiredDateText;
	private ImageView vipIcon;
	private Button buyIcoinButton;
	private Button buyVipButton;
	private PtrClassicFrameLayout refreshLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		Intent i = getIntent();
		Bundle extras = i.getExtras();

		// Must come before the findViewById calls below, which look up views in this layout.
		setContentView(R.layout.activity_account);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(android.R.color.transparent)));

		getSupportActionBar().setTitle(getResources().getString(R.string.account));

		avatarImage = (SmartImageView) findViewById(R.id.avatar);
		nameText = (TextView) findViewById(R.id.name);
		totalIcoinText = (TextView) findViewById(R.id.totalIcoin);		
		vipIcon = (ImageView) findViewById(R.id.vipIcoin);
		expiredDateText = (TextView) findViewById(R.id.expiredDate);
		
		buyVipButton = (Button) findViewById(R.id.buyVip);
		buyIcoinButton = (Button) findViewById(R.id.buyIcoin);
		
		buyIcoinButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, BuyIcoinActivity.class);
				context.startActivity(intent);
			}
		});
		
		buyVipButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				BuyVipDialog dialog = new BuyVipDialog(AccountActivity.this);
				dialog.show();
			}
		});
		

		// Paints cached values first so the screen is filled while the fetch runs. refreshLayout
		// is only assigned further down, which works because LoadData.onPostExecute is delivered
		// on the main thread after onCreate has returned.
		updateUserView();
		loadAccountInfo();
		
		refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.rotate_header_list_view_frame);
		
		
		refreshLayout.setLastUpdateTimeRelateObject(this);
		
		
		refreshLayout.setPtrHandler(new PtrHandler() {
			
			@Override
			public final void onRefreshBegin(PtrFrameLayout frame) {
				loadAccountInfo();
			}
			
			@Override
			public final boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}
			
		});
		
		
		// Pulling is damped by 1.7, and a refresh needs a pull of 1.2 times the header height.
		// setPullToRefresh(false) starts the refresh on release rather than as soon as the
		// threshold is crossed. The header stays visible while loading, and the durations are in
		// milliseconds.
		refreshLayout.setResistance(1.7f);		
		refreshLayout.setRatioOfHeaderHeightToRefresh(1.2f);
		refreshLayout.setDurationToClose(200);
		refreshLayout.setDurationToCloseHeader(1000);
		refreshLayout.setPullToRefresh(false);
		refreshLayout.setKeepHeaderWhenRefresh(true);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Repaints from currentUser without a network call, so changes other screens made to the
		// shared user appear on return.
		updateUserView();		
	}
	
	private class LoadData extends AsyncTask<String, Void, GetAccountInfoResponse> {
		@Override
		protected GetAccountInfoResponse doInBackground(String... params) {
			GetAccountInfoResponse result = fetchAccountInfo();	
			
			return result;
		}

		@Override
		protected void onPostExecute(GetAccountInfoResponse result) {
			super.onPostExecute(result);				
			// Stops the refresh spinner on success and on failure alike, including for fetches
			// that a pull did not start.
			refreshLayout.refreshComplete();
						
			if (result != null) {
				Utils.showToast(context, result.message);
				
				// Only these four fields are overwritten; name, facebookId and the other identity
				// fields keep their current values.
				MainActivity.currentUser.accountType = result.accountType;
				MainActivity.currentUser.expiredDate = result.expiredDate;
				MainActivity.currentUser.totalIcoin = result.totalIcoin;
				MainActivity.currentUser.message = result.message;
				
				// Persist the updated user so it survives restarts
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MainActivity.instance);
				SharedPreferences.Editor editor = prefs.edit();
				// commit writes synchronously on the main thread, and the stored JSON is the whole
				// currentUser, not just the fetched fields.
				editor.putString("facebookUser", Utils.toJson(MainActivity.currentUser));
				editor.commit();
				
				AdMobActivity.updateAds();
				
				((AccountActivity)context).updateUserView();
			} else {
				Utils.showToast(context, context.getResources().getString(R.string.error_invalid));
			}		
		}		
		/**
		 * Any exception is swallowed and becomes null, which onPostExecute reports with the
		 * generic invalid-error toast.
		 */
		private GetAccountInfoResponse fetchAccountInfo() {
			GetAccountInfoResponse result = null;
			try {
				result = Server.getAccountInfo(context);
			} catch (Exception ex) {
			}			
			return result;
		}		
	};
	
	/**
	 * Each call creates a new task because an AsyncTask instance can be executed only once.
	 */
	public final void loadAccountInfo() {
		LoadData myTask = new LoadData();
        myTask.execute("");
	}
	
	/**
	 * Reads currentUser and never touches the network. A user with a facebookId gets the remote
	 * avatar and name; when name is null, the recording-update string is shown and also stored
	 * back into currentUser. A user without one gets a fixed avatar and the mobile-device label.
	 * The iCoin total is shown in both branches.
	 */
	public final void updateUserView() {
		if (MainActivity.currentUser == null) {			
			MainActivity.currentUser = new User();	
		}	
		
		if (MainActivity.currentUser.facebookId != null) {
			avatarImage.setImageUrl(MainActivity.currentUser.profileImageLink);
			if (MainActivity.currentUser.name == null) {
				MainActivity.currentUser.name = getResources().getString(R.string.message_recording_update);
			}			
			nameText.setText(MainActivity.currentUser.name);
			totalIcoinText.setText(String.valueOf(MainActivity.currentUser.totalIcoin));
		} else {
			avatarImage.setBackgroundResource(R.drawable.facebook_user);
			nameText.setText(getResources().getString(R.string.mobile_device));
			totalIcoinText.setText(String.valueOf(MainActivity.currentUser.totalIcoin));
		}
		
		
		// The VIP check is an exact, case-sensitive match. An accountType of "VIP" shows the gold
		// icon and the formatted expiry date. A null, "vip" or any other value shows the grey icon
		// with the server message, or the expired label when message is null.
		if (MainActivity.currentUser.accountType == null || MainActivity.currentUser.accountType.equals("VIP") == false) {
			vipIcon.setImageResource(R.drawable.vip_grey);
			if (MainActivity.currentUser.message != null) {
				expiredDateText.setText(MainActivity.currentUser.message);
			} else {
				expiredDateText.setText(getResources().getString(R.string.expired));
			}
		} else {
			vipIcon.setImageResource(R.drawable.vip_gold);
			expiredDateText.setText(String.format(getResources().getString(R.string.from), Utils.formatDateTime(MainActivity.currentUser.expiredDate)));
		}
	}
	

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action bar's up button simply closes this screen instead of navigating to a parent.
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onBackPressed() {	
		super.onBackPressed();
	}
}
