package zalroria.ikara;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

import zalroria.ikara.ui.AccountActivity;
import zalroria.ikara.ui.BuyIcoinActivity;
import zalroria.ikara.ui.GooglePayAcitivty;
import zalroria.ikara.ui.IkaraWebActivity;
import zalroria.ikara.ui.MainActivity;
import zalroria.ikara.ui.OptionOfVIPAcitivty;
import zalroria.ikara.ui.PayCoinAcitivty;
import zalroria.ikara.ui.ShowScoreDialog;
import zalroria.ikara.ui.SmsOtpPaymentView;
import zalroria.ikara.ui.SmsPaymentView;
import zalroria.ikara.ui.MobileCardPaymentView;
import zalroria.ikara.ui.VisaCardPaymentView;
import zalroria.ikara.common.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Payments: the account and VIP, buying iCoin on each page, the VIP option to Google Pay. Billing answers unpaid unless a test sets it paid. */
public class PaymentsTest extends AppTestCase {
    MainActivity main;

    /** A start of the app with the saved user restored; Mai has 500 iCoin, Lan none. */
    void start(String user) {
        MainActivity.currentUser = null;
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("facebookUser", user).commit();
        main = Robolectric.buildActivity(MainActivity.class, RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("zalroria.ikara")).setup().get();
    }

    @After
    public void unpaid() {
        IInAppBillingService.paid = false;
    }

    static final String MAI = "{\"facebookId\":\"100005\",\"name\":\"Mai\",\"password\":\"pw-mai\"}";
    static final String LAN = "{\"facebookId\":\"100001\",\"name\":\"Lan\",\"password\":\"pw-lan\"}";

    /** The next screen the app started (past the start's permission requests), built with the app's intent. */
    static <T extends Activity> T next(Class<T> type) {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        do
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (started.getComponent() == null);
        assertEquals(type.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(type, started).setup().get();
    }

    static void waitForText(final TextView view, final String text) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return view.getText().toString().contains(text);
            }
        });
    }

    AccountActivity openAccount() throws Exception {
        ShowScoreDialog score = new ShowScoreDialog(main);
        score.show();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        int shown = Integer.parseInt(((TextView) score.findViewById(R.id.score)).getText().toString());
        assertTrue(shown >= 75 && shown <= 100);
        score.findViewById(R.id.yesButton).performClick();
        AccountActivity account = next(AccountActivity.class);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return MainActivity.currentUser.accountType != null;
            }
        });
        assertReadable(picture(account.getWindow(), "account"), account.findViewById(R.id.action_bar));
        return account;
    }

    static void buyVipRow(AccountActivity account, int row) {
        account.findViewById(R.id.buyVip).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView packages = (ListView) dialog.findViewById(R.id.menuListView);
        packages.getAdapter().getView(row, null, packages).performClick();
    }

    @Test
    public void accountShowsBalanceAndVipIsPaidInIcoinOnly() throws Exception {
        start(MAI);
        final AccountActivity account = openAccount();
        assertEquals("500", ((TextView) account.findViewById(R.id.totalIcoin)).getText().toString());
        TextView expiry = (TextView) account.findViewById(R.id.expiredDate);
        ImageView vip = (ImageView) account.findViewById(R.id.vipIcoin);
        assertEquals("Free account", expiry.getText().toString());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getString("facebookUser", "").contains("\"totalIcoin\":500"));
        assertEquals(R.drawable.vip_grey, shadowOf(vip.getDrawable()).getCreatedFromResId());
        buyVipRow(account, 2);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "Not enough iCoin: 800 needed, 500 available".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals("500", ((TextView) account.findViewById(R.id.totalIcoin)).getText().toString());
        buyVipRow(account, 0); // 1 month: 200 iCoin
        waitForText((TextView) account.findViewById(R.id.totalIcoin), "300");
        assertEquals("VIP", MainActivity.currentUser.accountType);
        assertEquals(R.drawable.vip_gold, shadowOf(vip.getDrawable()).getCreatedFromResId());
    }

    BuyIcoinActivity openBuyIcoin() throws Exception {
        AccountActivity account = openAccount();
        account.findViewById(R.id.buyIcoin).performClick();
        BuyIcoinActivity buy = next(BuyIcoinActivity.class);
        ViewGroup tabs = (ViewGroup) ((ViewGroup) buy.findViewById(R.id.indicator)).getChildAt(0);
        assertEquals(5, tabs.getChildCount());
        assertEquals("SMS", ((TextView) tabs.getChildAt(2)).getText().toString());
        assertReadable(picture(buy.getWindow(), "buyicoin"), buy.findViewById(R.id.action_bar));
        return buy;
    }

    @Test
    public void googlePlayPageBuysOnlyWhenPaidAndReportsToTheBackend() throws Exception {
        start(LAN);
        BuyIcoinActivity buy = openBuyIcoin();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowToast.reset();
        tap(buy.getWindow(), buy.findViewById(R.id.icoin200));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());
        IInAppBillingService.paid = true;
        tap(buy.getWindow(), buy.findViewById(R.id.icoin400));
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "The purchase could not be verified".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        final IInAppBillingService billing = IInAppBillingService.bind(buy);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return owned(billing).isEmpty();
            }
        });
    }

    static <T extends View> T page(BuyIcoinActivity buy, Class<T> type) {
        ViewPager pager = (ViewPager) buy.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++)
            if (type.isInstance(pager.getChildAt(i)))
                return type.cast(pager.getChildAt(i));
        throw new AssertionError(type + " not shown");
    }

    @Test
    public void smsCardOtpAndVisaPagesHandOnThePayment() throws Exception {
        start(LAN);
        BuyIcoinActivity buy = openBuyIcoin();
        SmsPaymentView sms = page(buy, SmsPaymentView.class);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return PreferenceManager.getDefaultSharedPreferences(main).contains("lastSmsSyntax");
            }
        });
        ((Spinner) sms.findViewById(R.id.spinnerProvider)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        sms.findViewById(R.id.buyIcoin).performClick();
        assertEquals(View.VISIBLE, sms.findViewById(R.id.screen2).getVisibility());
        sms.findViewById(R.id.sent).performClick();
        Intent started;
        do
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        while (!Intent.ACTION_VIEW.equals(started.getAction()));
        assertEquals("sms:8000", started.getDataString());
        assertEquals("TEST 10000 " + Utils.getCachedDeviceId(buy), started.getStringExtra("sms_body"));

        MobileCardPaymentView card = page(buy, MobileCardPaymentView.class);
        TextView cardInfo = (TextView) card.findViewById(R.id.infoText);
        card.findViewById(R.id.buyIcoin).performClick();
        assertEquals("Vui lòng nhập mã thẻ cào", cardInfo.getText().toString());
        ((EditText) card.findViewById(R.id.editTextCardCode)).setText("123456789");
        ((EditText) card.findViewById(R.id.editTextSerial)).setText("987654321");
        card.findViewById(R.id.buyIcoin).performClick();
        waitForText(cardInfo, "The card was not accepted");

        SmsOtpPaymentView otp = page(buy, SmsOtpPaymentView.class);
        TextView otpInfo = (TextView) otp.findViewById(R.id.infoText);
        otp.findViewById(R.id.buyIcoin).performClick();
        assertEquals("Vui lòng nhập số điện thoại", otpInfo.getText().toString());
        ((EditText) otp.findViewById(R.id.editTextPhoneNumber)).setText("0900000000");
        otp.findViewById(R.id.buyIcoin).performClick();
        waitForText(otpInfo, "Mobile payment is not available");

        ((ViewPager) buy.findViewById(R.id.pager)).setCurrentItem(4, false);
        tap(buy.getWindow(), page(buy, VisaCardPaymentView.class).findViewById(R.id.icoin400));
        assertTrue(next(IkaraWebActivity.class).getIntent().getStringExtra("url").contains("custom=100001&os0=400%20iCoin"));
    }

    @Test
    public void vipOptionLeadsToGooglePay() throws Exception {
        start(LAN);
        OptionOfVIPAcitivty option = Robolectric.buildActivity(OptionOfVIPAcitivty.class,
                new Intent(main, OptionOfVIPAcitivty.class)).setup().get();
        option.findViewById(R.id.btn_pay_google).performClick();
        GooglePayAcitivty coins = next(GooglePayAcitivty.class);
        tap(coins.getWindow(), coins.findViewById(R.id.coin_500));
        next(PayCoinAcitivty.class);
    }

    static java.util.List<String> owned(IInAppBillingService billing) {
        return billing.getPurchases(3, "zalroria.ikara", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
    }
}
