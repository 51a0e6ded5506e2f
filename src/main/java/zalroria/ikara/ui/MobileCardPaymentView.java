/*
 * Builds a mobile top-up card payment form and, once a card code and serial are both entered,
 * sends them with the chosen provider to Server.payByMobileCard on a background task. The result
 * message is shown in the info text, and the current user's coin total is updated when the
 * response status is 0. A progress bar is visible from just before the request until its result
 * arrives.
 */
package zalroria.ikara.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import zalroria.ikara.R;
import zalroria.ikara.common.Server;
import zalroria.ikara.serializable.CardPaymentResponse;

public class MobileCardPaymentView extends RelativeLayout {
	Context context;
	public MobileCardPaymentView(Context context) {
		super(context);
		this.context = context;
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with no parent, so its own root layout params are dropped; the
        // view gets MATCH_PARENT in both directions when it is added at the end of the
        // constructor.
        View view = inflater.inflate(R.layout.payment_mobile_card, null);
        final Spinner spinner = (Spinner)view.findViewById(R.id.spinnerProvider);
        final EditText cardCodeField = (EditText)view.findViewById(R.id.editTextCardCode);
        final EditText serialField = (EditText)view.findViewById(R.id.editTextSerial);
        Button buyButton = (Button)view.findViewById(R.id.buyIcoin);
        final ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.progressBarLoading);
        final TextView infoText = (TextView)view.findViewById(R.id.infoText);
        
        buyButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The card code is checked before the serial, so when both fields are empty only
				// the card code prompt is shown.
				if(cardCodeField.getText() != null && !cardCodeField.getText().toString().equals("")){
					if(serialField.getText() != null && !serialField.getText().toString().equals("")){
						new AsyncTask(){
							
							// These fields are filled in onPreExecute on the UI thread and then
							// read in doInBackground; provider is the zero-based position of the
							// spinner selection.
							int provider = 0;
							String cardCode = "";
							String serial = "";
							@Override
							protected Object doInBackground(Object... params) {
								CardPaymentResponse res = Server.payByMobileCard(MobileCardPaymentView.this.context,provider,cardCode,serial);
								return res;
							}
							protected void onPostExecute(Object result) {
								CardPaymentResponse res = (CardPaymentResponse) result;
								super.onPostExecute(res);
								progressBar.setVisibility(View.INVISIBLE);
								infoText.setText(res.message);
								// Only status 0 updates the coin total; the server message is
								// shown for every status.
								if(res.status == 0){
									// The total from the response is narrowed to long and replaces
									// the cached value on the shared current user.
									MainActivity.currentUser.totalIcoin = (long) res.totalIcoin;
								}
							};
							protected void onPreExecute() {
								super.onPreExecute();
								progressBar.setVisibility(View.VISIBLE);
								provider = spinner.getSelectedItemPosition();
								cardCode = cardCodeField.getText().toString();
								serial = serialField.getText().toString();
								infoText.setText("Đang xử lý...");
							};
						}.execute("");
					}
					else{
						infoText.setText("Vui lòng nhập số serial");
					}
				}
				else{
					infoText.setText("Vui lòng nhập mã thẻ cào");
				}
				
			}
		});
        this.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
	}

}
