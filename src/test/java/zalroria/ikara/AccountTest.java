package zalroria.ikara;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.github.machinarius.preferencefragment.PreferenceFragment;
import com.google.firebase.auth.FirebaseAuth;
import com.soundcloud.android.crop.CropImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.Callable;

import zalroria.ikara.common.DigitalSignature;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.SearchUsersRequest;
import zalroria.ikara.serializable.User;
import zalroria.ikara.ui.InformationAccounkitActivity;
import zalroria.ikara.ui.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in from the drawer's Settings: Facebook (and the account link it makes), phone, sign-out. */
public class AccountTest extends AppTestCase {
    MainActivity main;

    @Before
    public void startSignedOut() {
        System.clearProperty("facebook.profile");
        System.clearProperty("accountkit.phone");
        FirebaseAuth.getInstance().signOut();
        MainActivity.currentUser = null; // a fresh process: the user comes from the (empty) preferences
        main = Robolectric.buildActivity(MainActivity.class, RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("zalroria.ikara")).setup().get();
    }

    @After
    public void signOut() {
        FirebaseAuth.getInstance().signOut();
        MainActivity.currentUser = null;
    }

    /** Drawer "Settings", then the Facebook row: the connect dialog. */
    Dialog openConnectDialog() {
        main.showFragment(10);
        shadowOf(main.getMainLooper()).idle();
        PreferenceFragment settings = (PreferenceFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        settings.findPreference("connect_facebook").getView(null, (ViewGroup) settings.getView()).findViewById(R.id.rlLogin).performClick();
        return ShadowDialog.getLatestDialog();
    }

    String savedUser() {
        return PreferenceManager.getDefaultSharedPreferences(main).getString("facebookUser", "");
    }

    @Test
    public void facebookSignInLinksAccountAndSignOutClearsIt() throws Exception {
        System.setProperty("facebook.profile", "100001|Lan");
        final Dialog dialog = openConnectDialog();
        dialog.findViewById(R.id.facebook_login_button).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !dialog.isShowing() && FirebaseAuth.getInstance().getCurrentUser() != null;
            }
        });
        assertEquals("100001", MainActivity.currentUser.facebookId);
        assertEquals("pw-lan", MainActivity.currentUser.password);
        assertEquals("100001", FirebaseAuth.getInstance().getCurrentUser().getUid());
        assertTrue(savedUser().contains("pw-lan"));
        // the old API's account link (IkaraApi.linkFacebookAccount, from the profile sync) reached the server
        final SearchUsersRequest find = new SearchUsersRequest();
        find.query = "Lan";
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                User lan = Server.api.searchUsers(DigitalSignature.sign(Utils.toJson(find))).execute().body().users.get(0);
                return lan.profileImageLink.contains("graph.facebook.com/100001/picture");
            }
        });

        Dialog again = openConnectDialog();
        assertEquals(View.GONE, again.findViewById(R.id.ln_connect_facebook).getVisibility());
        again.findViewById(R.id.facebook_logout_button).performClick();
        shadowOf(main.getMainLooper()).idle();
        assertNull(MainActivity.currentUser.facebookId);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertTrue(!savedUser().contains("\"facebookId\""));
        again.dismiss();
    }

    @Test
    public void facebookSignInWithoutProfileIsCancelled() throws Exception {
        Dialog dialog = openConnectDialog();
        dialog.findViewById(R.id.facebook_login_button).performClick();
        Thread.sleep(300);
        shadowOf(main.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertNull(MainActivity.currentUser.facebookId);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        dialog.dismiss();
    }

    /** The phone sign-in's profile form, when its connect request can't reach the server, says so and closes. */
    @Test
    public void phoneSignInFormClosesWhenTheServerCantBeReached() throws Exception {
        backend.stop();
        backend = null;
        try {
            final Activity form = Robolectric.buildActivity(InformationAccounkitActivity.class).setup().get();
            waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return form.isFinishing();
                }
            });
            assertEquals(form.getString(R.string.networkErrorMessage), ShadowToast.getTextOfLatestToast());
        } finally {
            startBackend();
        }
    }

    /** The phone sign-in's profile form keeps the gender that the server has for the user. */
    @Test
    public void phoneSignInFormKeepsTheUsersGender() throws Exception {
        Robolectric.buildActivity(InformationAccounkitActivity.class, new Intent().putExtra("accessToken", "token-lan")).setup();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return "Lan".equals(MainActivity.currentUser.name);
            }
        });
        assertEquals("female", MainActivity.currentUser.gender);
    }

    @Test
    public void phoneSignInFinishesProfileWithPicture() throws Exception {
        System.setProperty("accountkit.phone", "+84900000001");
        openConnectDialog().findViewById(R.id.phone_login_button).performClick();
        Intent accountKit = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity phone = Robolectric.buildActivity(com.facebook.accountkit.ui.AccountKitActivity.class, accountKit).setup().get();
        shadowOf(main).receiveResult(accountKit, shadowOf(phone).getResultCode(), shadowOf(phone).getResultIntent());
        Intent information = shadowOf(main).getNextStartedActivity();
        final InformationAccounkitActivity form = Robolectric.buildActivity(InformationAccounkitActivity.class, information).setup().get();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return MainActivity.isPhoneLogin && FirebaseAuth.getInstance().getCurrentUser() != null;
            }
        });
        // the picture: picked (the test is the gallery), cropped by android-crop, stored in Firebase Storage
        form.findViewById(R.id.user_image).performClick();
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File("stubs/backend/files/avatar2.png").getAbsoluteFile())));
        Intent crop = shadowOf(form).getNextStartedActivityForResult().intent;
        final Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                cropper.findViewById(com.soundcloud.android.crop.R.id.btn_done).performClick();
                return cropper.isFinishing();
            }
        });
        shadowOf(form).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        shadowOf(form.getMainLooper()).idle();
        ((EditText) form.findViewById(R.id.input_name)).setText(" Anna ");
        form.findViewById(R.id.button_login_accountkit).performClick(); // a name under 6 letters is refused
        assertEquals("Tên phải có độ dài lớn hơn 6 ký tự", ShadowToast.getTextOfLatestToast());
        ((EditText) form.findViewById(R.id.input_name)).setText("Phone Singer");
        form.findViewById(R.id.button_login_accountkit).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return form.isFinishing();
            }
        });
        assertEquals("Phone Singer", MainActivity.currentUser.name);
        assertTrue(new File(Uri.parse(MainActivity.currentUser.profileImageLink).getPath()).isFile());
        assertTrue(savedUser().contains("Phone Singer"));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("isLoginAccountKit", false));
    }
}
