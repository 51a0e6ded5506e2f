/*
 * Completes a sign-in by fetching the user's profile from the server and letting the user set a
 * name, gender and avatar before saving it. onCreate sends a signed connect request built from the
 * intent's access token; the response fills the form, replaces MainActivity.currentUser and signs
 * into Firebase with the returned custom token. Once Firebase reports a signed-in user, the auth
 * listener attached in onStart writes the name and profile URL to the realtime database and
 * reloads the main screens. Tapping the avatar runs pick, then crop, then upload through
 * onActivityResult, which sets avatarUrl; saveProfile needs avatarUrl and a valid name before it
 * sends the update and stores currentUser in shared preferences.
 */
package zalroria.ikara.ui;

import zalroria.ikara.common.AppConstants;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.soundcloud.android.crop.Crop;
import com.squareup.picasso.Picasso;

import java.io.File;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import retrofit2.Response;

import zalroria.ikara.R;
import zalroria.ikara.common.Constants;
import zalroria.ikara.common.DigitalSignature2;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.ConnectUsingAccountKitRequest;
import zalroria.ikara.serializable.ConnectUsingAccountKitResponse;
import zalroria.ikara.serializable.ImageUser;
import zalroria.ikara.serializable.UpdateAccountKitInfoRequest;
import zalroria.ikara.serializable.UpdateAccountKitInfoResponse;
import zalroria.ikara.serializable.User;

public class InformationAccounkitActivity extends BaseActivity {
    private FirebaseAuth auth;
    private FirebaseAuth.AuthStateListener authListener;

    @Override
    protected void onStart() {
        super.onStart();
        // auth and authListener are both created in onCreate, which Android always runs before
        // onStart, so neither is null here.
        auth.addAuthStateListener(authListener);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (authListener != null) {
            auth.removeAuthStateListener(authListener);
        }
    }

    Context context;
    String avatarUrl = null;
    EditText nameInput;
    RadioButton maleButton;
    RadioButton femaleButton;
    ImageView avatarView;
    /**
     * Read from the "accessToken" intent extra; it stays null when the intent has no extras and is
     * sent as null in the connect request.
     */
    String accessToken;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information_accountkit);

        auth = FirebaseAuth.getInstance();

        context = this;
        RelativeLayout btn_menu = (RelativeLayout) findViewById(R.id.btn_back);
        btn_menu.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showCancelDialog();
            }
        });

        Button btn_back = (Button) findViewById(R.id.button_back);
        btn_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showCancelDialog();
            }
        });

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            accessToken = extras.getString("accessToken");
        }
        ConnectUsingAccountKitRequest connectUsingAccountKitRequest = new ConnectUsingAccountKitRequest();
        connectUsingAccountKitRequest.userId = Utils.getCachedDeviceId(this);
        connectUsingAccountKitRequest.platform = "ANDROID";
        connectUsingAccountKitRequest.language = AppConstants.language;
        connectUsingAccountKitRequest.packageName = "zalroria.ikara";
        connectUsingAccountKitRequest.accessToken = accessToken;

        String jsonRequest = Utils.toJson(connectUsingAccountKitRequest);

        // The request JSON is signed before sending. The callback uses nameInput, avatarView and
        // the radio buttons, which are only assigned further down in onCreate, so it depends on
        // being delivered after onCreate returns.
        retrofit2.Call<ConnectUsingAccountKitResponse> call = Server.api.connectUsingAccountKit(DigitalSignature2.sign(jsonRequest));
        call.enqueue(new retrofit2.Callback<ConnectUsingAccountKitResponse>() {
            @Override
            public final void onResponse(Response<ConnectUsingAccountKitResponse> response) {
                // Stored in the field declared after onCreate.
                accountKitResponse = response.body();
                if (accountKitResponse != null) {
                    if (accountKitResponse.user != null) {
                        // An existing profile image already satisfies saveProfile's avatar check,
                        // so a returning user does not have to pick a new picture.
                        avatarUrl = accountKitResponse.user.profileImageLink;

                        if (accountKitResponse.user.profileImageLink != null) {
                            Picasso.with(context).load(accountKitResponse.user.profileImageLink).transform(new CropCircleTransformation()).fit().centerCrop().placeholder(R.drawable.user_not_loged).into(avatarView);
                        } else {
                            Picasso.with(context).load(R.drawable.round_head).transform(new CropCircleTransformation()).fit().centerCrop().into(avatarView);
                        }

                        nameInput.setText(accountKitResponse.user.name);
                        // Only the exact string "female" selects the female button. A null gender
                        // or any other value selects male.
                        if (accountKitResponse.user.gender != null && accountKitResponse.user.gender.compareTo("female") == 0)
                            femaleButton.setChecked(true);
                        else
                            maleButton.setChecked(true);
                    }

                    if (accountKitResponse.user != null)
                        MainActivity.currentUser = accountKitResponse.user;
                    else
                        MainActivity.currentUser = new User();

                    // The gender is set again here because currentUser was replaced just above,
                    // and the radio listeners wrote to the previous object.
                    MainActivity.currentUser.gender = femaleButton.isChecked() ? "female" : "male";

                    if (accountKitResponse.jid != null)
                        MainActivity.currentUser.jid = accountKitResponse.jid;
                    if (accountKitResponse.password != null)
                        MainActivity.currentUser.password = accountKitResponse.password;

                    // Signing in triggers authListener. On success, isPhoneLogin is set, and
                    // saveProfile later stores it as "isLoginAccountKit".
                    if (accountKitResponse.firebaseToken != null) {
                        auth.signInWithCustomToken(accountKitResponse.firebaseToken)
                                .addOnCompleteListener(InformationAccounkitActivity.this, new OnCompleteListener<AuthResult>() {
                                    @Override
                                    public void onComplete(@NonNull Task<AuthResult> task) {
                                        if (task.isSuccessful()) {
                                            MainActivity.isPhoneLogin = true;
                                        }
                                    }
                                });
                    }
                }
            }

            // With no server response the screen cannot be filled, so the activity shows a network
            // error and closes.
            @Override
            public final void onFailure(Throwable t) {
                Utils.showToastById(context, R.string.networkErrorMessage);
                finish();
            }
        });

        // Does work only when Firebase has a signed-in user and currentUser has a facebookId. It
        // copies the name and image link under ikara/users/<facebookId> and clears the loaded
        // flags so that each main section reloads.
        authListener = new FirebaseAuth.AuthStateListener() {
            @Override
            public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
                if (firebaseAuth.getCurrentUser() != null) {
                    if (MainActivity.currentUser.facebookId != null) {
                        FirebaseDatabase.getInstance().getReference("ikara/users").child(MainActivity.currentUser.facebookId).child("name").setValue(MainActivity.currentUser.name);
                        FirebaseDatabase.getInstance().getReference("ikara/users").child(MainActivity.currentUser.facebookId).child("profileUrl").setValue(MainActivity.currentUser.profileImageLink);

                        MainActivity.friendsLoaded = false;
                        MainActivity.notificationsLoaded = false;
                        MainActivity.libraryLoaded = false;
                        MainActivity.ikaraPlayer.showMainFriends();
                        MainActivity.ikaraPlayer.showMainDownloads();
                        MainActivity.ikaraPlayer.showMainNotifications();
                        MainActivity.ikaraPlayer.showMainLibrary();
                        MainActivity.ikaraPlayer.showMainSearch();
                    }
                }
            }
        };

        nameInput = (EditText) findViewById(R.id.input_name);
        maleButton = (RadioButton) findViewById(R.id.MaleRadioButton);
        femaleButton = (RadioButton) findViewById(R.id.FemaleRadioButton);

        // These two listeners keep currentUser.gender in step with the selected button; the
        // unchecked button's call is ignored.
        maleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    MainActivity.currentUser.gender = "male";
            }
        });

        femaleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    MainActivity.currentUser.gender = "female";
            }
        });

        avatarView = (ImageView) findViewById(R.id.user_image);

        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked image comes back in onActivityResult with Crop.REQUEST_PICK.
                Crop.pickImage(InformationAccounkitActivity.this);
            }
        });

        Button loginAccountKit = (Button) findViewById(R.id.button_login_accountkit);
        loginAccountKit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveProfile();
            }
        });
    }

    ConnectUsingAccountKitResponse accountKitResponse;

    @Override
    public void onBackPressed() {
        showCancelDialog();
    }

    /**
     * Checks run in this order: avatar, empty name, then length. For example, "  Anna  " trims to
     * "Anna", which has length 4 and is rejected, while "Nguyen" has length 6 and passes.
     */
    void saveProfile() {
        if (avatarUrl == null) {
            Utils.showToast(context, "Vui lòng chọn avatar");
            return;
        }

        if (nameInput.getText().toString().trim().compareTo("") == 0) {
            Utils.showToast(context, "Vui lòng điền tên của bạn");
            return;
        }

        if (nameInput.getText().toString().trim().length() < 6) {
            Utils.showToast(context, "Tên phải có độ dài lớn hơn 6 ký tự");
            return;
        }

        // The values are copied into the shared currentUser before the request is built, because
        // the request sends currentUser itself.
        MainActivity.currentUser.profileImageLink = avatarUrl;
        MainActivity.currentUser.name = nameInput.getText().toString().trim();

        UpdateAccountKitInfoRequest updateAccountKitInfoRequest = new UpdateAccountKitInfoRequest();
        updateAccountKitInfoRequest.userId = Utils.getCachedDeviceId(context);
        updateAccountKitInfoRequest.platform = "ANDROID";
        updateAccountKitInfoRequest.language = AppConstants.language;
        updateAccountKitInfoRequest.facebookId = MainActivity.currentUser.facebookId;
        updateAccountKitInfoRequest.password = MainActivity.currentUser.password;
        updateAccountKitInfoRequest.user = MainActivity.currentUser;

        String jsonRequest = Utils.toJson(updateAccountKitInfoRequest);

        retrofit2.Call<UpdateAccountKitInfoResponse> call = Server.api.updateAccountKitInfo(DigitalSignature2.sign(jsonRequest));
        call.enqueue(new retrofit2.Callback<UpdateAccountKitInfoResponse>() {
            @Override
            public final void onResponse(Response<UpdateAccountKitInfoResponse> response) {
                // A null body does nothing. On status "OK", currentUser is saved as JSON under
                // "facebookUser" together with the phone-login flag, the info section is refreshed
                // and the screen closes. Any other status shows the server's message.
                if (response.body() != null) {
                    if ("OK".compareTo(response.body().status) == 0) {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                        editor.putString("facebookUser", Utils.toJson(MainActivity.currentUser));
                        editor.putBoolean("isLoginAccountKit", MainActivity.isPhoneLogin);
                        editor.apply();

                        MainActivity.ikaraPlayer.refreshInfoSection();
                        finish();
                    } else
                        Utils.showToast(context, response.body().message);
                }
            }

            @Override
            public final void onFailure(Throwable t) {

            }
        });
    }

    void showCancelDialog() {
        // Opens the confirm dialog unless the form would pass validation. Names of exactly 6
        // characters also open it, because this check uses <= while saveProfile uses <. For
        // example, "abcdef" opens the dialog, and a 7-character name with an avatar goes straight
        // to saveProfile.
        if (avatarUrl == null || nameInput.getText().toString().trim().compareTo("") == 0 || nameInput.getText().toString().trim().length() <= 6) {
            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.dialog_common_two_button);
            TextView dialog_message = (TextView) dialog.findViewById(R.id.dialog_message);
            dialog_message.setText("Bạn có muốn hủy Đăng nhập");

            Button btn_exit = (Button) dialog.findViewById(R.id.btn_exit);
            btn_exit.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Leaving signs out of Firebase and stores currentUser with facebookId
                    // cleared, so the saved "facebookUser" no longer carries a sign-in identity.
                    FirebaseAuth.getInstance().signOut();
                    if (MainActivity.currentUser != null)
                        MainActivity.currentUser.facebookId = null;
                    SharedPreferences.Editor editor = PreferenceManager
                            .getDefaultSharedPreferences(context).edit();
                    editor.putString("facebookUser", Utils.toJson(MainActivity.currentUser));
                    editor.apply();
                    dialog.dismiss();
                    InformationAccounkitActivity.this.finish();
                }
            });
            Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
            btn_cancel.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            saveProfile();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);
        // Pick and crop run in sequence: REQUEST_PICK starts the crop, and its output comes back
        // here as REQUEST_CROP.
        switch (requestCode) {
            case Crop.REQUEST_CROP:
                if (resultCode == Activity.RESULT_OK && result != null) {
                    final Uri imageUri = Uri.fromFile(new File(Crop.getOutput(result).getPath()));

                    StorageReference storageRef = FirebaseStorage.getInstance().getReference();
                    StorageReference photoRef = storageRef.child(MainActivity.currentUser.facebookId).child("photos/" + imageUri.getLastPathSegment());

                    UploadTask uploadTask = photoRef.putFile(imageUri);
                    uploadTask.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception exception) {
                        }
                    }).addOnSuccessListener(new OnSuccessListener() {
                        @Override
                        public void onSuccess(Object o) {
                            final UploadTask.TaskSnapshot downloadUrl = (UploadTask.TaskSnapshot) o;
                            final Uri imageUrl = downloadUrl.getDownloadUrl();
                            // avatarUrl is set as soon as the upload succeeds, before the database
                            // record is written, so saveProfile can proceed at once.
                            avatarUrl = imageUrl.toString();

                            // Record the uploaded avatar under the user's entry in the database
                            DatabaseReference databaseRef = FirebaseDatabase.getInstance().getReference("ikara/users").child("" + MainActivity.currentUser.facebookId).child("avatar");
                            // push() generates a new child key, and that key is also stored inside
                            // the record as idRef.
                            String id = databaseRef.push().getKey();

                            ImageUser m = new ImageUser();
                            m.imageUrl = imageUrl.toString();
                            m.idRef = id;
                            m.pathStorage = MainActivity.currentUser.facebookId + "/photos/" + imageUri.getLastPathSegment();

                            // The avatar view is updated only after the database write reports no
                            // error.
                            databaseRef.child(id).setValue(m.toMap(), new DatabaseReference.CompletionListener() {
                                @Override
                                public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                    if (databaseError == null) {
                                        Picasso.with(context).load(imageUrl).transform(new CropCircleTransformation()).fit().centerCrop().placeholder(R.drawable.user_not_loged).into(avatarView);
                                    }
                                }
                            });
                        }
                    });
                }
                break;
            case Crop.REQUEST_PICK:
                if (resultCode == Activity.RESULT_OK && result != null) {
                    // The cropped file is written as "cropped" in the app data directory and
                    // limited to a square of at most 500 by 500 pixels. start(this) returns the
                    // result with REQUEST_CROP.
                    Uri destination = Uri.fromFile(new File(MainActivity.appDataPath, "cropped"));
                    Crop.of(result.getData(), destination).asSquare().withMaxSize(500, 500).start(this);
                }
                break;
        }
    }
}
