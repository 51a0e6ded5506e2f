/*
 * Builds the dialog that links or unlinks the user's Facebook or phone account with the app's
 * server and with Firebase. Pressing the login button starts a Facebook login through the host
 * activity. On success the access token goes to the server, which returns a jid, a password and a
 * Firebase custom token. Those are stored in the static MainActivity.currentUser and saved as JSON
 * under the "facebookUser" preference, account info is refreshed, and a Firebase sign-in dismisses
 * the dialog when it succeeds. A ProfileTracker keeps the user's name and picture in step with
 * Facebook, and calls disconnect() when the profile becomes null, which undoes the link on the
 * server and locally. The dialog depends on shared static state: MainActivity's user, flags and
 * caches, plus a static shown flag that all instances of this dialog share.
 */
package zalroria.ikara.ui;

import zalroria.ikara.common.AppConstants;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Arrays;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import zalroria.ikara.R;
import zalroria.ikara.common.Constants;
import zalroria.ikara.common.DigitalSignature;
import zalroria.ikara.common.DigitalSignature2;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.ConnectUsingFacebookRequest;
import zalroria.ikara.serializable.ConnectUsingFacebookResponse;
import zalroria.ikara.serializable.DisconnectFacebookAccountRequest;
import zalroria.ikara.serializable.DisconnectFacebookAccountResponse;
import zalroria.ikara.serializable.GetAccountInfoRequest;
import zalroria.ikara.serializable.GetAccountInfoResponse;
import zalroria.ikara.serializable.User;

/**
 * Every host-specific branch casts the Context to the activity it matched, and each final else
 * casts it to MainActivity, so a host of any other type throws ClassCastException when one of
 * those else branches runs.
 */
public class FacebookConnectDialog extends Dialog {
    /**
     * Borrowed from the host activity's static field. The Facebook SDK only delivers a login
     * result when CallbackManager.onActivityResult is called, so the host has to pass its activity
     * results to this same manager.
     */
    public CallbackManager callbackManager;

    /**
     * The runtime class of this host picks the CallbackManager, the Activity given to
     * LoginManager, and the Firebase completion branch used after a server connect.
     */
    Context context;

    /**
     * Holds FirebaseAuth.getInstance(). It is used for the custom-token sign-in and for adding and
     * removing authStateListener in onStart and onStop.
     */
    FirebaseAuth firebaseAuth;
    Button loginButton;
    /**
     * Created and started in the constructor, started again by show(), and stopped by dismiss(),
     * by onDetachedFromWindow() and by a show() call made while shown is already true.
     */
    private ProfileTracker profileTracker;
    /**
     * Active only between onStart and onStop. When a Firebase user exists it writes the profile to
     * the Realtime Database and resets the main sections.
     */
    private FirebaseAuth.AuthStateListener authStateListener;

    public FacebookConnectDialog(final Context context) {
        super(context);
        this.context = context;
        // This must come before setContentView at the end of the constructor, because Android
        // rejects a window feature request once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(true);
        // Replaces the default dialog window background with a transparent colour, so only the
        // inflated layout is drawn.
        getWindow().setBackgroundDrawableResource(
                android.R.color.transparent);

        // main content
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The layout is inflated with no parent. It becomes the window content only when
        // setContentView(content) runs as the last step of the constructor.
        RelativeLayout content = (RelativeLayout) inflater.inflate(
                R.layout.facebook_dialog, null);

        firebaseAuth = FirebaseAuth.getInstance();
        // The first matching instanceof wins. A host not named here falls through to
        // MainActivity's static manager.
        if (this.context instanceof SettingActivity)
            callbackManager = SettingActivity.callbackManager;
        else if (this.context instanceof OnlineRecordingActivity)
            callbackManager = OnlineRecordingActivity.facebookCallbackManager;
        else if (this.context instanceof FriendsListActivity)
            callbackManager = FriendsListActivity.callbackManager;
        else if (this.context instanceof UserActivity)
            callbackManager = UserActivity.callbackManager;
        else if (this.context instanceof ContestDetailsActivity)
            callbackManager = ContestDetailsActivity.callbackManager;
        else if (this.context instanceof EnterMessageRecordingActivity)
            callbackManager = EnterMessageRecordingActivity.callbackManager;
        else
            callbackManager = MainActivity.callbackManager;

        // registerCallback ties login results passing through the chosen CallbackManager to the
        // anonymous handler below, and that handler captures this dialog and its context.
        final LoginManager loginManager = LoginManager.getInstance();
        loginManager.registerCallback(callbackManager,
                new FacebookCallback() {
                    @Override
                    public void onSuccess(Object o) // Success to login facebook
                    {
                        // The callback is declared with the raw FacebookCallback type, so the
                        // result arrives as Object and is cast to LoginResult. A result of any
                        // other type would throw here.
                        final LoginResult result = (LoginResult) o;

                        // Success to login facebook then we are logging in
                        // Ikara server
                        ConnectUsingFacebookRequest request = new ConnectUsingFacebookRequest();
                        // The cached device id becomes the userId. The same id is sent by
                        // disconnect() and refreshAccountInfo().
                        request.userId = Utils.getCachedDeviceId(context);
                        request.platform = "ANDROID";
                        request.language = AppConstants.language;
                        // The token string from the fresh login is what the server uses to link
                        // this device to the Facebook account.
                        request.accessToken = result.getAccessToken().getToken();

                        // The request is serialised to JSON and passed through
                        // DigitalSignature2.sign. The disconnect and account-info requests in this
                        // class use DigitalSignature instead.
                        Call<ConnectUsingFacebookResponse> responseCall = Server.apiService
                                .connectUsingFacebook(DigitalSignature2
                                        .sign(Utils.toJson(request)));

                        // Retrofit runs the call in the background and, on Android, delivers
                        // onResponse or onFailure on the main thread, which is why those callbacks
                        // can show toasts and call dismiss().
                        responseCall
                                .enqueue(new Callback<ConnectUsingFacebookResponse>() {

                                    @Override
                                    public final void onResponse(
                                            Response<ConnectUsingFacebookResponse> response) {
                                        // A null response.body() and a non-OK status both leave the
                                        // dialog open. A null response.body() shows the generic
                                        // failed-login text, and a non-OK status shows the
                                        // server's own message.
                                        if (response.body() != null) {
                                            // compareTo(...) == 0 is an exact, case-sensitive
                                            // match. For example, a status of "OK" takes this
                                            // branch, while "ok" falls to the else branch that
                                            // shows the server's message.
                                            if ("OK".compareTo(response.body().status) == 0) {
                                                // Server credentials are stored only when a current
                                                // user exists. Without one, the user sees a
                                                // failed-login toast even though the Facebook login
                                                // succeeded.
                                                if (MainActivity.currentUser != null) {
                                                    // The jid is stored before the Firebase sign-in
                                                    // starts, so it is already on currentUser when any
                                                    // completion listener runs.
                                                    MainActivity.currentUser.jid = response.body().jid;
                                                    if(response.body().jid.contains("@xmpp.example")) {
                                                        MainActivity.currentUser.facebookId = response.body().jid.replace("@xmpp.example","");
                                                    }
                                                    // The server password is kept on currentUser so that
                                                    // refreshAccountInfo() can send it together with
                                                    // facebookId.
                                                    MainActivity.currentUser.password = response
                                                            .body().password;
                                                    // Saves the whole user as JSON under "facebookUser".
                                                    // The profile tracker, disconnect() and
                                                    // refreshAccountInfo() write the same key, so
                                                    // whichever apply() runs last decides what is
                                                    // stored.
                                                    SharedPreferences.Editor editor = PreferenceManager
                                                            .getDefaultSharedPreferences(
                                                                    context)
                                                            .edit();
                                                    editor.putString(
                                                            "facebookUser",
                                                            Utils.toJson(MainActivity.currentUser));
                                                    // apply() updates the in-memory preferences at once
                                                    // and writes to disk in the background, so it never
                                                    // blocks this main-thread callback.
                                                    editor.apply();

                                                    {
                                                        // This runs after jid, facebookId and password are
                                                        // set, so the account-info request already carries
                                                        // the new credentials. It runs at the same time as
                                                        // the Firebase sign-in below, and its result does
                                                        // not affect dismissal.
                                                        refreshAccountInfo();
                                                    }

                                                    // Firebase sign in using
                                                    // Firebase token
                                                    if (context instanceof SettingActivity)
                                                        firebaseAuth
                                                                .signInWithCustomToken(
                                                                        response.body().firebaseToken)
                                                                .addOnCompleteListener(
                                                                        (SettingActivity) context,
                                                                        new OnCompleteListener<AuthResult>() {
                                                                            // Because the host activity is passed, Firebase
                                                                            // removes this listener when that activity stops. A
                                                                            // sign-in that finishes later is then ignored and
                                                                            // the dialog stays open.
                                                                            @Override
                                                                            public void onComplete(
                                                                                    Task<AuthResult> task) {
                                                                                // A failed task shows nothing and leaves the dialog
                                                                                // open. This branch does not change
                                                                                // MainActivity.isPhoneLogin, which the login button
                                                                                // already set to false.
                                                                                if (task.isSuccessful()) {
                                                                                    Utils.showToast(
                                                                                            context,
                                                                                            context.getResources()
                                                                                                    .getString(
                                                                                                            R.string.success_facebook_login));
                                                                                    // dismiss() also clears the static shown flag and
                                                                                    // stops the profile tracker.
                                                                                    dismiss();
                                                                                }
                                                                            }
                                                                        });

                                                    else if (context instanceof OnlineRecordingActivity)
                                                        firebaseAuth
                                                                .signInWithCustomToken(
                                                                        response.body().firebaseToken)
                                                                .addOnCompleteListener(
                                                                        (OnlineRecordingActivity) context,
                                                                        new OnCompleteListener<AuthResult>() {
                                                                            // Only the OnlineRecordingActivity and
                                                                            // ContestDetailsActivity branches notify their host
                                                                            // (loadCommentAvatar(), loadContestDetails()).
                                                                            @Override
                                                                            public void onComplete(
                                                                                    Task<AuthResult> task) {
                                                                                // The host reloads its comment avatar before the
                                                                                // flag change and the toast, so it runs while the
                                                                                // new Firebase user is already signed in.
                                                                                if (task.isSuccessful()) {
                                                                                    ((OnlineRecordingActivity) context)
                                                                                            .loadCommentAvatar();
                                                                                    // Keeping isPhoneLogin false makes the disconnect
                                                                                    // button take the Facebook logout path instead of
                                                                                    // the AccountKit one.
                                                                                    MainActivity.isPhoneLogin = false;
                                                                                    Utils.showToast(
                                                                                            context,
                                                                                            context.getResources()
                                                                                                    .getString(
                                                                                                            R.string.success_facebook_login));
                                                                                    dismiss();
                                                                                }
                                                                            }
                                                                        });
                                                    else if (context instanceof UserActivity)
                                                        firebaseAuth
                                                                .signInWithCustomToken(
                                                                        response.body().firebaseToken)
                                                                .addOnCompleteListener(
                                                                        (UserActivity) context,
                                                                        new OnCompleteListener<AuthResult>() {
                                                                            @Override
                                                                            public void onComplete(
                                                                                    Task<AuthResult> task) {
                                                                                // Same outcome as the other branches: clear the
                                                                                // phone-login flag, show the success toast and
                                                                                // close. A failed task leaves the dialog open and
                                                                                // silent.
                                                                                if (task.isSuccessful()) {
                                                                                    MainActivity.isPhoneLogin = false;
                                                                                    Utils.showToast(
                                                                                            context,
                                                                                            context.getResources()
                                                                                                    .getString(
                                                                                                            R.string.success_facebook_login));
                                                                                    dismiss();
                                                                                }
                                                                            }
                                                                        });
                                                    else if (context instanceof EnterMessageRecordingActivity)
                                                        firebaseAuth
                                                                .signInWithCustomToken(
                                                                        response.body().firebaseToken)
                                                                .addOnCompleteListener(
                                                                        (EnterMessageRecordingActivity) context,
                                                                        new OnCompleteListener<AuthResult>() {
                                                                            @Override
                                                                            public void onComplete(
                                                                                    Task<AuthResult> task) {
                                                                                // Shows the success toast and closes only when the
                                                                                // sign-in task succeeded. A failure shows no
                                                                                // message.
                                                                                if (task.isSuccessful()) {
                                                                                    MainActivity.isPhoneLogin = false;
                                                                                    Utils.showToast(
                                                                                            context,
                                                                                            context.getResources()
                                                                                                    .getString(
                                                                                                            R.string.success_facebook_login));
                                                                                    dismiss();
                                                                                }
                                                                            }
                                                                        });

                                                    else if (context instanceof FriendsListActivity)
                                                        firebaseAuth
                                                                .signInWithCustomToken(
                                                                        response.body().firebaseToken)
                                                                .addOnCompleteListener(
                                                                        (FriendsListActivity) context,
                                                                        new OnCompleteListener<AuthResult>() {
                                                                            @Override
                                                                            public void onComplete(
                                                                                    Task<AuthResult> task) {
                                                                                // Only this listener, tied to the
                                                                                // FriendsListActivity host, reacts to the result.
                                                                                // The host itself is not told anything.
                                                                                if (task.isSuccessful()) {
                                                                                    MainActivity.isPhoneLogin = false;
                                                                                    Utils.showToast(
                                                                                            context,
                                                                                            context.getResources()
                                                                                                    .getString(
                                                                                                            R.string.success_facebook_login));
                                                                                    dismiss();
                                                                                }
                                                                            }
                                                                        });
                                                    else if (context instanceof ContestDetailsActivity)
                                                        firebaseAuth
                                                                .signInWithCustomToken(
                                                                        response.body().firebaseToken)
                                                                .addOnCompleteListener(
                                                                        (ContestDetailsActivity) context,
                                                                        new OnCompleteListener<AuthResult>() {
                                                                            @Override
                                                                            public void onComplete(
                                                                                    Task<AuthResult> task) {
                                                                                // loadContestDetails() runs first, so the contest
                                                                                // view reloads under the new Firebase user before
                                                                                // the dialog closes.
                                                                                if (task.isSuccessful()) {
                                                                                    ((ContestDetailsActivity) context)
                                                                                            .loadContestDetails();
                                                                                    MainActivity.isPhoneLogin = false;
                                                                                    Utils.showToast(
                                                                                            context,
                                                                                            context.getResources()
                                                                                                    .getString(
                                                                                                            R.string.success_facebook_login));
                                                                                    dismiss();
                                                                                }
                                                                            }
                                                                        });
                                                    else
                                                        firebaseAuth
                                                                .signInWithCustomToken(
                                                                        response.body().firebaseToken)
                                                                .addOnCompleteListener(
                                                                        (MainActivity) context,
                                                                        new OnCompleteListener<AuthResult>() {
                                                                            // This is the fallback for every host not matched
                                                                            // above. The cast on the previous argument needs the
                                                                            // host to be a MainActivity.
                                                                            @Override
                                                                            public void onComplete(
                                                                                    Task<AuthResult> task) {
                                                                                // On success this branch does the same as the
                                                                                // UserActivity branch: clear the phone-login flag,
                                                                                // show the toast, dismiss.
                                                                                if (task.isSuccessful()) {

                                                                                    MainActivity.isPhoneLogin = false;
                                                                                    Utils.showToast(
                                                                                            context,
                                                                                            context.getResources()
                                                                                                    .getString(R.string.success_facebook_login));
                                                                                    dismiss();
                                                                                }
                                                                            }
                                                                        });

                                                } else
                                                    Utils.showToast(
                                                            context,
                                                            context.getResources()
                                                                    .getString(
                                                                            R.string.member_failed_login));
                                            } else
                                                Utils.showToast(
                                                        context,
                                                        response.body().message);
                                        } else
                                            Utils.showToast(
                                                    context,
                                                    context.getResources()
                                                            .getString(
                                                                    R.string.member_failed_login));

                                    }

                                    // Network and conversion errors end here with the generic
                                    // failed-login toast. The dialog stays open, so the user can
                                    // try again.
                                    @Override
                                    public final void onFailure(Throwable t) {
                                        Utils.showToast(
                                                context,
                                                context.getResources()
                                                        .getString(
                                                                R.string.member_failed_login));
                                    }
                                });
                    }

                    // A cancelled Facebook login shows nothing and keeps the dialog open.
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException e) {
                        // The SDK's exception message is shown as is, so it may not match the
                        // app's language setting.
                        Utils.showToast(context, e.getMessage());
                    }
                });

        // buttons
        ImageView closeButton = (ImageView) content
                .findViewById(R.id.cancel_button_fb);
        // Closing only hides the dialog. It does not log out of Facebook or Firebase.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        loginButton = (Button) content
                .findViewById(R.id.facebook_login_button);
        // All seven branches request the same three read permissions. They differ only in which
        // activity class the host is cast to.
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set to false before the login starts, so it reads false even if the
                // login is later cancelled or fails.
                MainActivity.isPhoneLogin = false;
                if (context instanceof SettingActivity) {
                    loginManager.logInWithReadPermissions(
                            (SettingActivity) context,
                            Arrays.asList("public_profile", "user_friends",
                                    "email"));
                } else if (context instanceof OnlineRecordingActivity) {
                    loginManager.logInWithReadPermissions(
                            (OnlineRecordingActivity) context,
                            Arrays.asList("public_profile", "user_friends",
                                    "email"));
                } else if (context instanceof UserActivity) {
                    loginManager.logInWithReadPermissions(
                            (UserActivity) context,
                            Arrays.asList("public_profile", "user_friends",
                                    "email"));
                } else if (context instanceof EnterMessageRecordingActivity) {
                    loginManager.logInWithReadPermissions(
                            (EnterMessageRecordingActivity) context,
                            Arrays.asList("public_profile", "user_friends",
                                    "email"));
                } else if (context instanceof FriendsListActivity) {
                    loginManager.logInWithReadPermissions(
                            (FriendsListActivity) context,
                            Arrays.asList("public_profile", "user_friends",
                                    "email"));
                } else if (context instanceof ContestDetailsActivity) {
                    loginManager.logInWithReadPermissions(
                            (ContestDetailsActivity) context,
                            Arrays.asList("public_profile", "user_friends",
                                    "email"));
                } else
                    loginManager.logInWithReadPermissions(
                            (MainActivity) context,
                            Arrays.asList("public_profile", "user_friends",
                                    "email"));
            }
        });

        // Facebook reports a new profile after a login and a null profile after
        // LoginManager.logOut(). The disconnect button's Facebook path depends on that null
        // callback to run disconnect().
        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile,
                                                   Profile currentProfile) {
                if (currentProfile != null) {
                    // If no user exists yet, a new one is created so the profile fields have
                    // somewhere to go. That user has no jid or password until a server connect
                    // succeeds.
                    if (MainActivity.currentUser == null)
                        MainActivity.currentUser = new User();
                    // The Facebook id is logged at error level under the tag "FACEBOOKID".
                    Log.e("FACEBOOKID", currentProfile.getId());
                    // The 100 by 100 profile picture URI is stored as a string. The
                    // authStateListener later writes this value as profileUrl.
                    MainActivity.currentUser.profileImageLink = currentProfile
                            .getProfilePictureUri(100, 100).toString();
                    MainActivity.currentUser.name = currentProfile.getName();
                    // The user is saved here with the new name and picture, before the server sync
                    // below has finished.
                    SharedPreferences.Editor editor = PreferenceManager
                            .getDefaultSharedPreferences(context).edit();
                    editor.putString("facebookUser",
                            Utils.toJson(MainActivity.currentUser));
                    editor.apply();

                    // The result of this sync is handled by MainActivity.profileHandler, not by
                    // this dialog.
                    Server.syncFacebookProfile(context,
                            currentProfile.getId(),
                            MainActivity.profileHandler);
                    // The player's info section is redrawn straight away from the currentUser
                    // fields just set.
                    MainActivity.ikaraPlayer
                            .refreshInfoSection();
                } else {
                    // A null profile means the Facebook session has ended, so the account is
                    // unlinked on the server and local state is cleared.
                    disconnect();
                }

            }

        };
        // Tracking starts in the constructor, before the dialog is shown. A later show() calls
        // startTracking() again on the same tracker.
        profileTracker.startTracking();

        // FirebaseAuth calls this listener once when it is added and again on each sign-in state
        // change.
        authStateListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(
                    FirebaseAuth firebaseAuth) {
                // Both a Firebase user and a facebookId must be present. After disconnect() signs
                // out of Firebase and clears facebookId, the listener does nothing.
                if (firebaseAuth.getCurrentUser() != null
                        && MainActivity.currentUser.facebookId != null) {
                    // The path is built from the facebookId. For example, facebookId "12345"
                    // writes the name to ikara/users/12345/name and the picture link to
                    // ikara/users/12345/profileUrl.
                    FirebaseDatabase
                            .getInstance()
                            .getReference("ikara/users")
                            .child(MainActivity.currentUser.facebookId)
                            .child("name").setValue(
                            MainActivity.currentUser.name);
                    FirebaseDatabase
                            .getInstance()
                            .getReference("ikara/users")
                            .child(MainActivity.currentUser.facebookId)
                            .child("profileUrl")
                            .setValue(
                                    MainActivity.currentUser.profileImageLink);
                    // The three loaded flags are reset before the show calls below run, so these
                    // sections are marked as not loaded for the newly signed-in account.
                    MainActivity.friendsLoaded = false;
                    MainActivity.downloadsLoaded = false;
                    MainActivity.notificationsLoaded = false;
                    MainActivity.ikaraPlayer
                            .showMainFriends();
                    MainActivity.ikaraPlayer
                            .showMainDownloads();
                    MainActivity.ikaraPlayer
                            .showMainNotifications();
                    MainActivity.ikaraPlayer
                            .showMainLibrary();
                    MainActivity.ikaraPlayer
                            .showMainSearch();
                }
            }
        };

        // Phone login goes through AccountKit instead of LoginManager. Its result comes back
        // through the host activity, not through the Facebook callback above.
        Button phoneLoginButton = (Button) content
                .findViewById(R.id.phone_login_button);
        phoneLoginButton
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Setting the flag to true makes a later disconnect press call
                        // AccountKit.logOut() and disconnect() directly.
                        MainActivity.isPhoneLogin = true;
                        final Intent intent = new Intent(
                                context,
                                AccountKitActivity.class);
                        // The AccountKit screen is configured for a phone login that returns a
                        // token, not an authorization code.
                        AccountKitConfiguration.AccountKitConfigurationBuilder configurationBuilder = new AccountKitConfiguration.AccountKitConfigurationBuilder(
                                LoginType.PHONE,
                                AccountKitActivity.ResponseType.TOKEN);
                        // Android delivers the outcome of this launch to the host's
                        // onActivityResult with request code 94. The cast needs the host to extend
                        // BaseActivity.
                        intent.putExtra(
                                AccountKitActivity.ACCOUNT_KIT_ACTIVITY_CONFIGURATION,
                                configurationBuilder
                                        .build());
                        ((BaseActivity) context)
                                .startActivityForResult(
                                        intent,
                                        94);
                        // The dialog closes as soon as AccountKit starts, so nothing here waits
                        // for the phone login to finish.
                        dismiss();
                    }
                });

        final LinearLayout lnLogin, lnLogout;
        lnLogin = (LinearLayout) content
                .findViewById(R.id.ln_connect_facebook);
        lnLogout = (LinearLayout) content
                .findViewById(R.id.ln_disconnect_facebook);
        Button disconnect = (Button) content
                .findViewById(R.id.facebook_logout_button);
        // The two logout paths differ. A phone logout calls disconnect() directly, because no
        // Facebook profile change will follow. A Facebook logout only calls logOut(), and
        // disconnect() then runs from the profile tracker when the profile becomes null.
        disconnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainActivity.isPhoneLogin) {
                    AccountKit.logOut();
                    disconnect();
                } else
                    loginManager.logOut();
            }
        });

        // The connect or disconnect section is chosen once, when the dialog is built, from
        // facebookId. It is not updated while the dialog stays open. currentUser must not be null
        // at this point.
        if (MainActivity.currentUser.facebookId != null) {
            lnLogin.setVisibility(View.GONE);
            lnLogout.setVisibility(View.VISIBLE);
        } else {
            lnLogin.setVisibility(View.VISIBLE);
            lnLogout.setVisibility(View.GONE);
        }

        // Setting the content last means the window feature request and every listener are in
        // place before the layout is attached.
        setContentView(content);
    }

    /**
     * The server request is sent only when a facebookId exists, but the local reset below always
     * runs, whatever the server answers.
     */
    final void disconnect() {
        if (MainActivity.currentUser != null
                && MainActivity.currentUser.facebookId != null) {
            // The request carries the facebookId that is being unlinked, along with the device id,
            // language and platform.
            DisconnectFacebookAccountRequest request = new DisconnectFacebookAccountRequest();
            request.userId = Utils.getCachedDeviceId(context);
            request.language = AppConstants.language;
            request.platform = "ANDROID";
            request.facebookId = MainActivity.currentUser.facebookId;

            // Unlike the connect request, this JSON is signed with DigitalSignature.
            Call<DisconnectFacebookAccountResponse> responseCall = Server.apiService
                    .disconnectFacebookAccount(DigitalSignature
                            .sign(Utils.toJson(request)));

            responseCall.enqueue(new Callback<DisconnectFacebookAccountResponse>() {

                @Override
                public final void onResponse(
                        Response<DisconnectFacebookAccountResponse> response) {
                    // Success needs a body whose status is exactly "OK". A missing body, a null
                    // status or any other value shows the failure toast and keeps the dialog open.
                    if (response.body() != null
                            && response.body().status != null
                            && "OK".compareTo(response.body().status) == 0) {
                        Utils.showToast(
                                context,
                                context.getResources().getString(
                                        R.string.success_disconnect_from_facebook));
                        // Because facebookId has already been cleared by then, this refresh sends
                        // only the device id and language, with no facebookId and no password.
                        refreshAccountInfo();
                        dismiss();
                    } else
                        Utils.showToast(
                                context,
                                context.getResources()
                                        .getString(
                                                R.string.error_failed_disconnect_from_facebook));
                }

                // A network failure only shows the toast. The local state has already been
                // cleared.
                @Override
                public final void onFailure(Throwable t) {
                    Utils.showToast(
                            context,
                            context.getResources()
                                    .getString(
                                            R.string.error_failed_disconnect_from_facebook));
                }
            });
        }

        // These five main sections are shown again, and the friends, messages and notifications
        // caches are cleared, whether or not the server request was sent or succeeded.
        MainActivity.ikaraPlayer.showMainCharts();
        MainActivity.ikaraPlayer.showMainRecordings();
        MainActivity.ikaraPlayer.showMainArtists();
        MainActivity.ikaraPlayer.showMainGenres();
        MainActivity.ikaraPlayer.showMainQueue();
        MainActivity.friendsCache = null;
        MainActivity.messagesCache = null;
        MainActivity.notificationsCache = null;
        // Signing out makes the authStateListener fire with no current user, so its database
        // writes are skipped.
        FirebaseAuth.getInstance().signOut();

        // Only facebookId is cleared. jid, password, name and picture stay on the user and are
        // written into the stored JSON below.
        if (MainActivity.currentUser != null)
            MainActivity.currentUser.facebookId = null;
        // If currentUser is null, the JSON of a null user is what gets stored under
        // "facebookUser".
        SharedPreferences.Editor editor = PreferenceManager
                .getDefaultSharedPreferences(context).edit();
        editor.putString("facebookUser",
                Utils.toJson(MainActivity.currentUser));
        editor.apply();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Because Firebase calls the listener as soon as it is added, an existing sign-in plus a
        // facebookId trigger the database writes each time the dialog starts.
        firebaseAuth.addAuthStateListener(authStateListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The listener is always set in the constructor, so this check only guards the removal.
        if (authStateListener != null) {
            firebaseAuth.removeAuthStateListener(authStateListener);
        }
    }

    /**
     * This method is also called after a connect and after a disconnect. currentUser must not be
     * null here, because its facebookId is read directly. Without a facebookId, only the device id
     * and language are sent.
     */
    public final void refreshAccountInfo() {
        // Fetch the account info of the current user
        GetAccountInfoRequest request = new GetAccountInfoRequest();
        request.userId = Utils.getCachedDeviceId(context);
        request.language = AppConstants.language;
        // facebookId and password are sent together, using the values saved by the connect flow.
        if (MainActivity.currentUser.facebookId != null) {
            // If the current user already login to facebook then we set the
            // facebook id and password
            request.facebookId = MainActivity.currentUser.facebookId;
            request.password = MainActivity.currentUser.password;
        }
        // The request is signed with DigitalSignature, the same as in disconnect().
        Call<GetAccountInfoResponse> responseCall = Server.apiService
                .getAccountInfo(DigitalSignature.sign(Utils.toJson(request)));

        responseCall.enqueue(new Callback<GetAccountInfoResponse>() {

            // Only accountType, expiredDate, totalIcoin and message are copied. Each is replaced
            // by the response value, even when that value is null.
            @Override
            public final void onResponse(Response<GetAccountInfoResponse> response) {
                // A null response.body() leaves both the local and the stored user unchanged.
                if (response.body() != null) {
                    MainActivity.currentUser.accountType = response
                            .body().accountType;
                    MainActivity.currentUser.expiredDate = response
                            .body().expiredDate;
                    MainActivity.currentUser.totalIcoin = response
                            .body().totalIcoin;
                    MainActivity.currentUser.message = response
                            .body().message;
                    // The updated user is saved under the same "facebookUser" key as the other
                    // writers.
                    SharedPreferences.Editor editor = PreferenceManager
                            .getDefaultSharedPreferences(context)
                            .edit();
                    editor.putString("facebookUser",
                            Utils.toJson(MainActivity.currentUser));
                    editor.apply();
                }
            }

            // A failed refresh is ignored. The user keeps the account values it had before.
            @Override
            public final void onFailure(Throwable t) {
            }
        });
    }

    /**
     * Because this flag is static, all instances share it. For example, if dialog A is showing,
     * calling show() on dialog B does not display B and stops B's tracker, until a dismiss or
     * detach on either dialog sets the flag back to false.
     */
    private static boolean shown = false;
    @Override
    public void show() {
        // The first call displays the dialog and turns on tracking. A call made while the flag is
        // already true only stops this instance's tracker.
        if (!shown) {
            super.show();
            shown = true;
            profileTracker.startTracking();
        } else
            profileTracker.stopTracking();
    }

    /**
     * Closing clears the shared flag and stops profile tracking, so later Facebook profile changes
     * no longer update currentUser or call disconnect() through this dialog.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        shown = false;
        profileTracker.stopTracking();
    }

    @Override
    public void onDetachedFromWindow() {
        // A window that is detached without dismiss() also resets the shared flag. Otherwise a
        // later show() on any instance would be ignored.
        super.onDetachedFromWindow();
        shown = false;
        profileTracker.stopTracking();
    }
}
