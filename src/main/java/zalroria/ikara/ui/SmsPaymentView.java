/*
 * Guides the user through buying coins by SMS: pick a carrier and package, see the receiver number
 * and message text, then open the SMS app prefilled with them. Carrier packs, receiver and
 * per-carrier syntax come from a GetSmsSyntaxResponse loaded first from a JSON copy in default
 * shared preferences, else from built-in packs with empty texts, and later replaced by a fresh
 * server reply that is cached in turn. Choosing a carrier rebuilds the package spinner and records
 * the matching pack list in shownPacks, which the buy button uses to turn the package position
 * into a price for Utils.formatSmsSyntax. The back and sent buttons act on screen2.
 */
package zalroria.ikara.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import zalroria.ikara.R;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.GetSmsSyntaxResponse;

public class SmsPaymentView extends RelativeLayout {

    /**
     * Replaced when the server reply arrives; the handlers read it at event time, so later taps
     * see the newer data.
     */
    GetSmsSyntaxResponse syntaxResponse;
    private Context context;
    /**
     * Written by the buy button and sent as the SMS body by the sent button, which sits on screen2
     * and is reached only through buy.
     */
    private String syntax;
    /**
     * The same list the package spinner was filled from, so its positions line up with the
     * spinner's items.
     */
    private List<Integer> shownPacks;

    public SmsPaymentView(final Context context) {
        super(context);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final SharedPreferences preferences = PreferenceManager
                .getDefaultSharedPreferences(context);
        String lastSyntax = preferences.getString("lastSmsSyntax", null);
        // A cached copy that fails to parse is ignored and treated as no cache.
        if (lastSyntax != null) {
            try {
                syntaxResponse = Utils.fromJson(
                        GetSmsSyntaxResponse.class, lastSyntax);
            } catch (Exception e) {
                //Do nothing
            }
        }
        // Fallback so the spinners have packs before any server reply: four amounts per carrier
        // and empty receiver and syntax texts.
        if (syntaxResponse == null) {
            syntaxResponse = new GetSmsSyntaxResponse();
            syntaxResponse.receiver = "";
            syntaxResponse.mobiPacks = Arrays.asList(10000, 20000, 30000, 50000);
            syntaxResponse.vinaPacks = Arrays.asList(10000, 20000, 30000, 50000);
            syntaxResponse.viettelPacks = Arrays.asList(10000, 20000, 30000, 50000);
            syntaxResponse.mobiSyntax = "";
            syntaxResponse.vinaSyntax = "";
            syntaxResponse.viettelSyntax = "";
        }

        // Fetches the current syntax without blocking the UI; only a non-null reply replaces the
        // data and is saved.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                return Server.getSmsSyntax(context);

            }

            @Override
            protected void onPostExecute(Object result) {
                GetSmsSyntaxResponse response = (GetSmsSyntaxResponse) result;
                super.onPostExecute(response);
                if (response != null) {
                    syntaxResponse = response;
                    SharedPreferences.Editor editor = preferences.edit();
                    editor.putString("lastSmsSyntax", Utils.toJson(syntaxResponse));
                    // commit writes the JSON synchronously, so the next construction of this view
                    // starts from this reply.
                    editor.commit();
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }
        }.execute("");

        View view = inflater.inflate(R.layout.payment_sms, null);
        final Button buyIcoinButton = (Button) view
                .findViewById(R.id.buyIcoin);

        final LinearLayout screen1 = (LinearLayout) view
                .findViewById(R.id.screen1);
        final LinearLayout screen2 = (LinearLayout) view
                .findViewById(R.id.screen2);

        final Spinner providerSpinner = (Spinner) view
                .findViewById(R.id.spinnerProvider);
        final Spinner packageSpinner = (Spinner) view
                .findViewById(R.id.spinnerPackage);
        final TextView receiverText = (TextView) view
                .findViewById(R.id.receiver);
        final TextView receiverInPhoneText = (TextView) view
                .findViewById(R.id.receiverInPhone);
        final TextView contentText = (TextView) view.findViewById(R.id.content);
        final TextView contentInPhoneText = (TextView) view
                .findViewById(R.id.contentInPhone);

        final Button backButton = (Button) view.findViewById(R.id.back);
        final Button sentButton = (Button) view.findViewById(R.id.sent);

        providerSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                try {
                    List<String> spinnerArray = new ArrayList<String>();
                    // Position 0 maps to the mobi packs, 1 to vina, and any other position to
                    // viettel.
                    if (position == 0) {
                        for (Integer i : syntaxResponse.mobiPacks) {
                            // Each price is formatted for display by Utils.formatPackPrice, while
                            // the raw integers stay available through shownPacks.
                            spinnerArray.add(Utils.formatPackPrice(i));
                        }
                    } else if (position == 1) {
                        for (Integer i : syntaxResponse.vinaPacks) {
                            spinnerArray.add(Utils.formatPackPrice(i));
                        }
                    } else {
                        for (Integer i : syntaxResponse.viettelPacks) {
                            spinnerArray.add(Utils.formatPackPrice(i));
                        }
                    }

                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                            context, android.R.layout.simple_spinner_item,
                            spinnerArray);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    packageSpinner.setAdapter(adapter);
                    // Resets to the first package on each carrier change, so an old package
                    // position cannot point past the new list.
                    packageSpinner.setSelection(0);
                    // Picked by the same position test as the loops above, keeping shownPacks
                    // matched to the adapter just set.
                    shownPacks = position == 0 ? syntaxResponse.mobiPacks
                            : position == 1 ? syntaxResponse.vinaPacks
                            : syntaxResponse.viettelPacks;
                } catch (Exception e) {
                    //Do nothing
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        buyIcoinButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // The receiver is shown twice: in the instruction line and in the phone-style
                // preview.
                receiverText.setText("Gửi " + syntaxResponse.receiver);
                receiverInPhoneText.setText(syntaxResponse.receiver);
                // Only positions 0 to 2 are handled here; each builds the text from that carrier's
                // template and the price at the chosen package position, e.g. carrier 1 with
                // package 2 uses vinaSyntax and the third vina pack.
                switch (providerSpinner
                        .getSelectedItemPosition()) {
                case 0:
                    syntax = Utils
                            .formatSmsSyntax(syntaxResponse.mobiSyntax,
                                    shownPacks
                                            .get(packageSpinner
                                                    .getSelectedItemPosition()));
                    contentText.setText(syntax);
                    contentInPhoneText.setText(syntax);
                    break;
                case 1:
                    syntax = Utils
                            .formatSmsSyntax(syntaxResponse.vinaSyntax,
                                    shownPacks
                                            .get(packageSpinner
                                                    .getSelectedItemPosition()));
                    contentText.setText(syntax);
                    contentInPhoneText.setText(syntax);
                    break;
                case 2:
                    syntax = Utils
                            .formatSmsSyntax(syntaxResponse.viettelSyntax,
                                    shownPacks
                                            .get(packageSpinner
                                                    .getSelectedItemPosition()));
                    contentText.setText(syntax);
                    contentInPhoneText.setText(syntax);
                    break;
                }
                // screen2 is shown only after its texts are filled in.
                screen1.setVisibility(View.GONE);
                screen2.setVisibility(View.VISIBLE);
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                screen2.setVisibility(View.GONE);
                screen1.setVisibility(View.VISIBLE);
            }
        });
        sentButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {

                Intent smsIntent = new Intent(Intent.ACTION_VIEW);
                // The sms: URI carries the receiver and the sms_body extra prefills the message,
                // leaving the actual send to the user's SMS app.
                smsIntent.setData(Uri.parse("sms:" + syntaxResponse.receiver));
                smsIntent.putExtra("sms_body", syntax);
                context.startActivity(smsIntent);
            }
        });
        // The layout was inflated without a parent, so it is attached here to fill this view.
        addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }
}
