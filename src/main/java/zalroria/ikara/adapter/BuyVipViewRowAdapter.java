/*
 * Lists four fixed VIP packages. Tapping a row sends a purchase request on a background thread
 * with that package's day count. On an "OK" response, the new account type, expiry and coin total
 * are copied into MainActivity.currentUser and the AccountActivity view is refreshed. The dialog
 * is dismissed after every reply, and the success path requires the context to be an
 * AccountActivity.
 */
package zalroria.ikara.adapter;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import zalroria.ikara.R;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.BuyVipPackage;
import zalroria.ikara.serializable.BuyVipResponse;
import zalroria.ikara.ui.AccountActivity;
import zalroria.ikara.ui.BuyVipDialog;
import zalroria.ikara.ui.MainActivity;

public class BuyVipViewRowAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private Context context;
	private BuyVipDialog dialog;
	
	public BuyVipViewRowAdapter(Context context,BuyVipDialog dialog) {
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.dialog = dialog;
		
		// The label shows the price, and the number is the day count sent to Server.buyVip. The
		// order of these calls is the row order.
		packages.add(new BuyVipPackage("VIP 1 Tháng (200 iCoin)", 30));
		packages.add(new BuyVipPackage("VIP 3 Tháng (500 iCoin)", 60));
		packages.add(new BuyVipPackage("VIP 6 Tháng (800 iCoin)", 180));
		packages.add(new BuyVipPackage("VIP 1 Năm (1200 iCoin)", 360));
		
	}
	
	/**
	 * Field initializers run before the constructor body, so this list already exists when the
	 * packages are added.
	 */
	ArrayList<BuyVipPackage> packages = new ArrayList<BuyVipPackage>();

	@Override
	public int getCount() {
		return packages.size();
	}

	@Override
	public Object getItem(int position) {
		return packages.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View vi = convertView;
		// Rows are reused when possible and inflated without a parent otherwise.
		if (convertView == null) vi = inflater.inflate(R.layout.popup_menu_row, null);
		TextView title = (TextView) vi.findViewById(R.id.title); // title
		ImageView thumb_image = (ImageView) vi.findViewById(R.id.icon); // thumb image
		TextView description = (TextView) vi.findViewById(R.id.description); // description

		final BuyVipPackage pkg = packages.get(position);

		title.setText(pkg.name);
		thumb_image.setBackgroundResource(R.drawable.buyvip);
		// Packages have no description, so that view is collapsed to zero height.
		description.setHeight(0);

		// The listener is set again on each bind, so a recycled row buys the package now shown in
		// it.
		vi.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				new AsyncTask<String, Integer, BuyVipResponse>() {

					@Override
					protected BuyVipResponse doInBackground(
							String... params) {
						BuyVipResponse response = null;

						// Any exception leaves the response null, which onPostExecute reports as
						// an error toast.
						try {
							response = Server.buyVip(context,pkg.dayToExtend);
						} catch (Exception e) {
						}

						return response;
					}

					@Override
					protected void onPostExecute(BuyVipResponse response) {
						super.onPostExecute(response);

						if (response != null) {
							Utils.showToast(context,response.message);

							// Only an exact "OK" status updates the user; any other status just
							// shows the server's message.
							if (response.status.equals("OK")) {
								MainActivity.currentUser.accountType = response.accountType;
								MainActivity.currentUser.expiredDate = response.expiredDate;
								MainActivity.currentUser.totalIcoin = response.totalIcoin;
						
								
								// This cast requires that the adapter was built with an
								// AccountActivity context.
								AccountActivity activity = (AccountActivity) context;
								activity.updateUserView();
								
								
							}
						}
						else {
							Utils.showToast(context,context.getResources().getString(R.string.error_invalid));
						}
						// Runs on every outcome, once the result is known.
						dialog.dismiss();
					}
				}.execute("");

			}
		});

		return vi;
	}

}
