/*
 * Shows three purchase tiles, for packages of 200, 400 and 800. Each tile opens IkaraWebActivity
 * on a hosted payment page URL passed as the "url" extra. The URL's custom parameter carries the
 * user identifier, and os0 names the package size.
 */
package zalroria.ikara.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import zalroria.ikara.R;
import zalroria.ikara.common.Utils;

public class VisaCardPaymentView extends RelativeLayout
{
    private Context context;

    public VisaCardPaymentView(Context viewContext)
    {
        super(viewContext);
        context = viewContext;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.payment_visa_card, null);

        RelativeLayout icoin200 = (RelativeLayout) view.findViewById(R.id.icoin200);

        String deviceId = Utils.getCachedDeviceId(context);
        // The identifier is the facebookId when it is set, and otherwise the cached device id. It
        // is read once here, so a later change to currentUser does not change the URLs built by
        // this view.
        final String userId = MainActivity.currentUser.facebookId != null
                ? MainActivity.currentUser.facebookId : deviceId;

        icoin200.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The three handlers differ only in the package number inside os0. The identifier
                // is concatenated into the query string as it stands.
                String url = "https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_HOSTED_BUTTON_ID&custom="+userId+"&os0=200%20iCoin%20-&currency_code=USD";
                Intent intent = new Intent(context, IkaraWebActivity.class);
                Bundle b = new Bundle();
                b.putString("url", url);
                intent.putExtras(b);
                // The web activity reads the page address from the "url" key of the extras bundle.
                context.startActivity(intent);
            }
        });

        RelativeLayout icoin400 = (RelativeLayout) view.findViewById(R.id.icoin400);
        icoin400.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_HOSTED_BUTTON_ID&custom="+userId + "&os0=400%20iCoin%20-&currency_code=USD";
                Intent intent = new Intent(context, IkaraWebActivity.class);
                Bundle b = new Bundle();
                b.putString("url", url);
                intent.putExtras(b);
                context.startActivity(intent);
            }
        });

        RelativeLayout icoin800 = (RelativeLayout) view.findViewById(R.id.icoin800);
        icoin800.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String url = "https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_HOSTED_BUTTON_ID&custom="+userId + "&os0=800%20iCoin%20-&currency_code=USD";
                Intent intent = new Intent(context, IkaraWebActivity.class);
                Bundle b = new Bundle();
                b.putString("url", url);
                intent.putExtras(b);
                context.startActivity(intent);
            }
        });

        // The inflated layout is added to fill this view in both directions.
        addView(view,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    
    }
}
