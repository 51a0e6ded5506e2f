package zalroria.ikara.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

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
public final class ViewPagerAdapterForBuyIcoin extends PagerAdapter {
	private final View[] pages;
	private final String[] titles;

	public ViewPagerAdapterForBuyIcoin(BuyIcoinActivity activity, IabHelper billingHelper) {
		pages = new View[] { new GooglePlayInappView(activity, billingHelper), new MobileCardPaymentView(activity),
				new SmsPaymentView(activity), new SmsOtpPaymentView(activity), new VisaCardPaymentView(activity) };
		titles = new String[] { "Google Play", "Th\u1ebb c\u00e0o", "SMS", "SMS OTP", "Visa/Master" };
	}

	@Override
	public int getCount() {
		return pages.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(pages[position]);
		return pages[position];
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
