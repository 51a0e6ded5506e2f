package zalroria.ikara.adapter;

import android.view.View;

import zalroria.ikara.common.billing.IabHelper;
import zalroria.ikara.ui.BuyIcoinActivity;
import zalroria.ikara.ui.GooglePlayInappView;
import zalroria.ikara.ui.MobileCardPaymentView;
import zalroria.ikara.ui.SmsOtpPaymentView;
import zalroria.ikara.ui.SmsPaymentView;
import zalroria.ikara.ui.VisaCardPaymentView;

/**
 * The pages of the iCoin screen, one per way to pay. The Google Play page shares the screen's
 * billing helper.
 */
public final class ViewPagerAdapterForBuyIcoin extends ViewsPagerAdapter {

	public ViewPagerAdapterForBuyIcoin(BuyIcoinActivity activity, IabHelper billingHelper) {
		super(new View[] { new GooglePlayInappView(activity, billingHelper), new MobileCardPaymentView(activity),
				new SmsPaymentView(activity), new SmsOtpPaymentView(activity), new VisaCardPaymentView(activity) },
				new String[] { "Google Play", "Th\u1ebb c\u00e0o", "SMS", "SMS OTP", "Visa/Master" });
	}
}
