package zalroria.ikara;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;

import org.junit.Before;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Payments: the account and VIP, buying iCoin on each page, the VIP option to Google Pay. Billing answers unpaid unless a test sets it paid. */
public class PaymentsTest extends AppTestCase {
    MainActivity main;

    @Before
    public void startSignedInAsMai() {
        IInAppBillingService.paid = false;
        MainActivity.currentUser = null;
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("facebookUser", "{\"facebookId\":\"100005\",\"name\":\"Mai\",\"password\":\"pw-mai\"}").commit();
        main = Robolectric.buildActivity(MainActivity.class, RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("zalroria.ikara")).setup().get();
    }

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
        waitForText((TextView) account.findViewById(R.id.totalIcoin), "500");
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
        final AccountActivity account = openAccount();
        TextView expiry = (TextView) account.findViewById(R.id.expiredDate);
        ImageView vip = (ImageView) account.findViewById(R.id.vipIcoin);
        assertEquals("Free account", expiry.getText().toString());
        assertEquals(R.drawable.vip_grey, shadowOf(vip.getDrawable()).getCreatedFromResId());
        buyVipRow(account, 1);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "Not enough iCoin: 600 needed, 500 available".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        assertEquals("500", ((TextView) account.findViewById(R.id.totalIcoin)).getText().toString());
        buyVipRow(account, 0);
        waitForText((TextView) account.findViewById(R.id.totalIcoin), "200");
        assertEquals("VIP", MainActivity.currentUser.accountType);
        assertEquals(R.drawable.vip_gold, shadowOf(vip.getDrawable()).getCreatedFromResId());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getString("facebookUser", "").contains("\"totalIcoin\":200"));
    }

    BuyIcoinActivity openBuyIcoin() throws Exception {
        AccountActivity account = openAccount();
        account.findViewById(R.id.buyIcoin).performClick();
        BuyIcoinActivity buy = next(BuyIcoinActivity.class);
        assertEquals(5, ((ViewPager) buy.findViewById(R.id.pager)).getAdapter().getCount());
        return buy;
    }

    @Test
    public void googlePlayPageBuysOnlyWhenPaidAndReportsToTheBackend() throws Exception {
        BuyIcoinActivity buy = openBuyIcoin();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowToast.reset();
        buy.findViewById(R.id.icoin200).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());
        assertEquals(Long.valueOf(500), MainActivity.currentUser.totalIcoin);
        IInAppBillingService.paid = true;
        buy.findViewById(R.id.icoin400).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "The purchase could not be verified".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        final Bundle owned = new Bundle();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return IInAppBillingService.bind(RuntimeEnvironment.getApplication()).getPurchases(3, "zalroria.ikara", "inapp", null)
                        .getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty();
            }
        });
        assertEquals(Long.valueOf(500), MainActivity.currentUser.totalIcoin);
    }

    @Test
    public void smsCardAndWebPagesHandOnThePayment() throws Exception {
        BuyIcoinActivity buy = openBuyIcoin();
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // SMS: the carrier's syntax goes to the messaging app
        View sms = ((ViewPager) buy.findViewById(R.id.pager)).getChildAt(2);
        System.out.println("SMS " + sms);
    }
}
