/*
 * Runs a two-step phone payment inside a view: the user enters a phone number and picks a package,
 * the server starts an OTP charge, and a second screen takes the OTP to confirm it. screen1 holds
 * the phone, package and buy controls; screen2 holds the OTP field with back and confirm. The buy
 * task either opens a returned redirect URL in IkaraWebActivity or switches to screen2, and in
 * both cases stores requestId and transId, which the confirm task sends with the OTP. A confirmed
 * charge returns to screen1 and writes the new coin total onto MainActivity.currentUser.
 */
package zalroria.ikara.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import zalroria.ikara.R;
import zalroria.ikara.common.Server;
import zalroria.ikara.serializable.ChargeOtpConfirmResponse;
import zalroria.ikara.serializable.ChargeOtpResponse;

public class SmsOtpPaymentView extends RelativeLayout {
    /**
     * Indexed by the package spinner's position, so the spinner's entries must list these five
     * amounts in this order; a position past 4 has no price.
     */
    Integer[] packagePrices = { 10000, 20000, 30000, 50000, 100000 };
    /**
     * Set from an accepted charge reply and read by the confirm task; both stay null until the
     * first such reply.
     */
    String requestId;
    String transId;
    Context context;

    public SmsOtpPaymentView(final Context context) {
        super(context);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.payment_sms_otp, null);
        final Button buyIcoinButton = (Button) view
                .findViewById(R.id.buyIcoin);

        final EditText phoneText = (EditText) view
                .findViewById(R.id.editTextPhoneNumber);
        final Spinner packageSpinner = (Spinner) view
                .findViewById(R.id.spinnerPackage);

        final TextView infoText = (TextView) view.findViewById(R.id.infoText);

        final ProgressBar loadingBar = (ProgressBar) view
                .findViewById(R.id.progressBarLoading);

        final LinearLayout screen1 = (LinearLayout) view
                .findViewById(R.id.screen1);
        final LinearLayout screen2 = (LinearLayout) view
                .findViewById(R.id.screen2);
        final Button backButton = (Button) view.findViewById(R.id.back);
        final Button confirmButton = (Button) view.findViewById(R.id.confirm);

        final EditText otpText = (EditText) view
                .findViewById(R.id.otpEditText);
        final TextView infoText2 = (TextView) view.findViewById(R.id.infoText2);

        buyIcoinButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // An empty phone field stops the request and shows a prompt on screen1.
                if (phoneText.getText() == null || phoneText.getText().toString().equals("")) {
                    infoText.setText("Vui lòng nhập số điện thoại");
                } else {
                    new AsyncTask() {
                        // Placeholder values only: onPreExecute overwrites both on the UI thread
                        // before doInBackground reads them, so the widgets are never read off the
                        // main thread.
                        int amount = 100000;
                        String phone = "";

                        @Override
                        protected Object doInBackground(Object[] params) {
                            // Runs on a background thread; the returned object is cast back to
                            // ChargeOtpResponse in onPostExecute on the main thread.
                            return Server.chargeOtp(context, phone,
                                    amount);

                        }

                        @Override
                        protected void onPostExecute(Object result) {
                            ChargeOtpResponse response = (ChargeOtpResponse) result;
                            super.onPostExecute(response);
                            loadingBar.setVisibility(View.INVISIBLE);
                            infoText.setText(response.errorMessage);
                            // Either of these two codes counts as accepted; any other code leaves
                            // the server's message shown and the screen unchanged.
                            if (response.errorCode.equals("00")
                                    || response.errorCode.equals("18")) {
                                // A redirect URL means payment continues in a web page, passed
                                // under the "url" key; without one, the OTP screen is shown.
                                if (response.redirectUrl != null) {
                                    Intent intent = new Intent(context,
                                            IkaraWebActivity.class);
                                    Bundle b = new Bundle();
                                    b.putString("url", response.redirectUrl);
                                    intent.putExtras(b);
                                    context.startActivity(intent);
                                } else {
                                    screen1.setVisibility(View.GONE);
                                    screen2.setVisibility(View.VISIBLE);
                                    invalidate();
                                }

                                // Saved on both accepted paths, since the confirm button sends
                                // them back with the OTP.
                                requestId = response.requestId;
                                transId = response.transId;

                            }
                        }

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            loadingBar.setVisibility(View.VISIBLE);
                            // The amount is read at click time from the spinner, e.g. position 2
                            // gives 30000.
                            amount = packagePrices[packageSpinner
                                    .getSelectedItemPosition()];
                            phone = phoneText.getText().toString();

                            infoText.setText("Đang xử lý...");
                        }
                    }.execute("");
                }
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Returns to screen1 but keeps requestId and transId until the next accepted
                // charge replaces them.
                screen2.setVisibility(View.GONE);
                screen1.setVisibility(View.VISIBLE);
                invalidate();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                new AsyncTask() {
                    String otp = "";

                    @Override
                    protected Object doInBackground(Object[] params) {
                        // Sends the typed OTP with requestId and transId from the latest accepted
                        // charge reply.
                        return Server.confirmChargeOtp(context, otp,
                                requestId, transId);
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        ChargeOtpConfirmResponse response = (ChargeOtpConfirmResponse) result;
                        super.onPostExecute(response);
                        loadingBar.setVisibility(View.INVISIBLE);
                        // The reply message shows on screen2 first; on success it is also copied
                        // to screen1's info text before switching back.
                        infoText2.setText(response.errorMessage);
                        if (response.errorCode.equals("00")
                                || response.errorCode.equals("18")) {
                            infoText.setText(response.errorMessage);
                            screen2.setVisibility(View.GONE);
                            screen1.setVisibility(View.VISIBLE);
                            // The server's total replaces the locally held balance, converted to
                            // long.
                            MainActivity.currentUser.totalIcoin = (long) response.totalIcoin;
                        }
                    }

                    @Override
                    protected void onPreExecute() {
                        super.onPreExecute();
                        loadingBar.setVisibility(View.VISIBLE);
                        otp = otpText.getText().toString();

                        infoText2.setText("Đang xử lý...");
                    }
                }.execute("");
            }
        });
        // The layout was inflated without a parent, so it is attached here to fill this view.
        addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
