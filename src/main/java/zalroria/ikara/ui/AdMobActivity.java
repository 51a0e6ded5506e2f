package zalroria.ikara.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/** The banner ads of the list screens, shown only while ads are enabled. */
public final class AdMobActivity {
	public static String adUnitId = "YOUR_ADMOB_AD_UNIT_ID";
	public static AdView bannerAdView;
	/** The ad slots of the recording lists: filled only once an ad has loaded. */
	public static InterstitialAd interstitialAd, primaryAd, tertiaryAd, fallbackAd;
	public static AdView primaryAdView, secondaryAdView, tertiaryAdView, fallbackAdView, nativeAdView, smallAdView;

	public static void setupAdView(MainActivity activity, LinearLayout adviewLayout, RelativeLayout rootLayout) {
		if (!MainActivity.adsEnabled || MainActivity.skipAds) {
			adviewLayout.setVisibility(View.GONE);
			return;
		}
		bannerAdView = new AdView(activity);
		bannerAdView.setAdUnitId(adUnitId);
		adviewLayout.addView(bannerAdView);
		bannerAdView.loadAd(new AdRequest.Builder().build());
	}

	public static void initAds(MainActivity activity, LinearLayout adviewLayout, RelativeLayout rootLayout) {
		setupAdView(activity, adviewLayout, rootLayout);
	}

	/** Shows or hides the banner after the account's ad setting changed. */
	public static void updateAds() {
		if (bannerAdView != null)
			bannerAdView.setVisibility(MainActivity.adsEnabled && !MainActivity.skipAds ? View.VISIBLE : View.GONE);
	}

	public static void reloadAd(Context context) {
		if (bannerAdView != null)
			bannerAdView.loadAd(new AdRequest.Builder().build());
	}
}
