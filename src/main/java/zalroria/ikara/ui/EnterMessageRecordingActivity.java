/*
 * Collects a message and a privacy choice for a recording passed in through intent extras, then
 * either forwards it to an upload screen or saves it on the server. When the type is 1, the main
 * button leads to openUploadScreen, which hands the recording to one of two upload activities;
 * users without a Facebook id first see a prompt. For any other type, the button sends the trimmed
 * message, and only after that call answers OK does it send the privacy level, update the cached
 * list in MyRecordingFragment and return the message as the activity result. The recording object
 * is changed in place by the privacy switch and by both paths, and keyboardVisible is shared by
 * the back control and a layout listener that recomputes it.
 */
package zalroria.ikara.ui;

import zalroria.ikara.common.AppConstants;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import zalroria.ikara.R;
import zalroria.ikara.common.Constants;
import zalroria.ikara.common.DigitalSignature2;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.SetPrivacyLevelRecordingRequest;
import zalroria.ikara.serializable.SetPrivacyLevelRecordingResponse;
import zalroria.ikara.serializable.UpdateRecordingMessageRequest;
import zalroria.ikara.serializable.UpdateRecordingMessageResponse;

public class EnterMessageRecordingActivity extends BaseActivity {
	/**
	 * Read from the "recording" extra; onCreate dereferences it without a null check, so the
	 * activity cannot start without that extra.
	 */
	Recording recording;
	/**
	 * 1 selects the share-and-upload flow; any other value, including 0 when there are no extras,
	 * selects editing an existing message.
	 */
	int recordingType;
	EditText messageInput;
	TextView charCounter;
	SwitchCompat privacySwitch;
	/**
	 * Written by the back control and overwritten by the global layout listener on every layout
	 * pass, so a manual toggle holds only until the next layout.
	 */
	boolean keyboardVisible;
	public static CallbackManager callbackManager;
	/**
	 * Every result is forwarded to the Facebook callback manager, so a login flow registered on it
	 * receives its result here.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.enter_message_recording);
		
		// Static and replaced on each onCreate, so only the most recently created instance's
		// manager is live.
		callbackManager = CallbackManager.Factory.create();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			recording = (Recording) extras.getSerializable("recording");
			recordingType = extras.getInt("type");
		}
		// Despite its id, this control does not leave the screen; it hides the keyboard if the
		// flag says it is shown and force-shows it otherwise.
		final LinearLayout backBtn = (LinearLayout) findViewById(R.id.back_caller);
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (keyboardVisible) {
					inputManager.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
					keyboardVisible = false;
				} else {
					inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
					keyboardVisible = true;
				}
			}
		});
		// Both of these buttons close the screen without saving; edits to the message or switch
		// are dropped.
		final RelativeLayout recordNowBtn = (RelativeLayout) findViewById(R.id.editor_sing_now);
		recordNowBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
				finish();
			}
		});
		final Button singNowButton = (Button) findViewById(R.id.singNowButton);
		singNowButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
				finish();
			}
		});
		// Gender maps to "f" only on an exact "female" match; null or any other value gives "m".
		recording.sex = "m";
		if (MainActivity.currentUser.gender != null && MainActivity.currentUser.gender.compareTo("female") == 0)
			recording.sex = "f";
		recording.deviceName = Build.MANUFACTURER;
		if (recording.performanceType != null && "DUET".compareTo(recording.performanceType) == 0)
			recording.owner = MainActivity.currentUser;
		// Assumed shown because the input is focused just below; the layout listener corrects it
		// once layout runs.
		keyboardVisible = true;
		messageInput = (EditText) findViewById(R.id.editor_message_input);
		charCounter = (TextView) findViewById(R.id.editor_input_char_counter);
		messageInput.requestFocus();

		privacySwitch = (SwitchCompat) findViewById(R.id.editor_privacy);
		TextView editorTitle = (TextView) findViewById(R.id.editor_title_text);
		final Button uploadButton = (Button) findViewById(R.id.upload_recording);
		if (recordingType == 1) {
			editorTitle.setText(getString(R.string.ikara_enter_message_share_title));
			uploadButton.setText(getString(R.string.upload_sharing));
			MainActivity.instance.refreshViews();
			// The switch listener is attached further down, so this does not write privacyLevel;
			// the recording keeps its incoming level until the user flips the switch.
			privacySwitch.setChecked(true);
		} else {
			editorTitle.setText(getString(R.string.messages));
			uploadButton.setText(getString(R.string.save));
			messageInput.setText(recording.message);
			if (recording.message != null)
				charCounter.setText(recording.message.length() + "/280");
			else
				charCounter.setText("0/280");
			// privacyLevel must be non-null in edit mode; any value other than "PUBLIC" shows the
			// switch off.
			if (recording.privacyLevel.compareTo("PUBLIC") == 0)
				privacySwitch.setChecked(true);
			else
				privacySwitch.setChecked(false);
		}
		messageInput.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Counts trimmed text, while the initial edit-mode counter uses the untrimmed
				// length; a stored " hi" shows 3/280 first and 2/280 after any edit. The 280 limit
				// is only displayed, never enforced here.
				charCounter.setText(messageInput.getText().toString().trim().length() + "/" + "280");
			}

			public void afterTextChanged(Editable s) {
			}
		});

		privacySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Writes straight into the shared recording, so whichever path runs next sends the
				// current choice.
				if (isChecked)
					recording.privacyLevel = "PUBLIC";
				else
					recording.privacyLevel = "PRIVATE";
			}
		});

		uploadButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (recordingType == 1) {
					// Without a Facebook id a nag dialog appears: connecting opens
					// FacebookConnectDialog and does not upload, while cancel goes on to the
					// upload screen anyway.
					if (MainActivity.currentUser.facebookId != null) {
						openUploadScreen();
					} else {
						final Dialog dialog = new Dialog(EnterMessageRecordingActivity.this);
						dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
						dialog.setContentView(R.layout.activity_main_fb_nag);
						TextView mainText = (TextView) dialog.findViewById(R.id.talent_flow_dialog_main_text);
						mainText.setText(getResources().getString(R.string.fb_nag));
						Button mFbConnectBtn = (Button) dialog.findViewById(R.id.talent_flow_dialog_fb_connect_btn);
						mFbConnectBtn.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								dialog.dismiss();
								new FacebookConnectDialog(EnterMessageRecordingActivity.this).show();
							}
						});

						Button cancelBtn = (Button) dialog.findViewById(R.id.talent_flow_dialog_cancel_btn);
						cancelBtn.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								dialog.dismiss();
								openUploadScreen();
							}
						});
						dialog.show();
					}
				} else {
					// Empty or whitespace-only input gets a toast and no request.
					if (messageInput.getText().toString().trim().length() == 0) {
						Utils.showToast(EnterMessageRecordingActivity.this, getString(R.string.empty_message_received));
					} else {
						UpdateRecordingMessageRequest request = new UpdateRecordingMessageRequest();
						request.userId = Utils.getCachedDeviceId(EnterMessageRecordingActivity.this);
						request.language = AppConstants.language;
						request.recordingId = recording.recordingId;
						request.message = messageInput.getText().toString().trim();
						Call<UpdateRecordingMessageResponse> call = Server.service.updateRecordingMessage(DigitalSignature2.sign(Utils
								.toJson(request)));
						call.enqueue(new Callback<UpdateRecordingMessageResponse>() {
							public final void onResponse(Response<UpdateRecordingMessageResponse> response) {
								// The privacy call is chained inside this success branch, so a
								// failed message update never changes the privacy level. A non-OK
								// body shows the server message; a null body shows nothing.
								if (response.body() != null && response.body().status.equals("OK")) {
									recording.message = messageInput.getText().toString().trim();
									final EnterMessageRecordingActivity activity = EnterMessageRecordingActivity.this;

									final SetPrivacyLevelRecordingRequest request = new SetPrivacyLevelRecordingRequest();
									request.userId = Utils.getCachedDeviceId(activity);
									// The whole recording is sent, carrying the privacyLevel set
									// by the switch.
									request.recording = recording;
									Call<SetPrivacyLevelRecordingResponse> privacyCall = Server.service
											.setPrivacyLevelRecording(DigitalSignature2.sign(Utils.toJson(request)));
									privacyCall.enqueue(new Callback<SetPrivacyLevelRecordingResponse>() {
										public final void onResponse(Response<SetPrivacyLevelRecordingResponse> response) {
											// The body of the privacy response is not inspected;
											// any response updates the cached copy, if indexOf
											// finds an equal recording, and returns RESULT_OK with
											// the message.
											int index = MyRecordingFragment.recordings.indexOf(recording);
											if (index >= 0) {
												Recording r = MyRecordingFragment.recordings.get(index);
												if ("PUBLIC".compareTo(recording.privacyLevel) == 0)
													r.privacyLevel = "PUBLIC";
												else
													r.privacyLevel = "PRIVATE";
											}
											MainActivity.instance.refreshViews();
											Intent i = new Intent();
											i.putExtra("message", recording.message);
											setResult(RESULT_OK, i);
											finish();
										}

										// Finishing without setResult leaves the caller with
										// RESULT_CANCELED, even though the message update already
										// succeeded.
										public final void onFailure(Throwable t) {
											activity.finish();
										}
									});
								} else if (response.body() != null) {
									Utils.showToast(EnterMessageRecordingActivity.this, response.body().message);
								}
								// Runs right after the first response, while the privacy call may
								// still be pending.
								InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								inputManager.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
							}

							// A failed message request closes the screen without saving or showing
							// an error.
							public final void onFailure(Throwable t) {
								InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								inputManager.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
								finish();
							}
						});
					}
				}
			}

		});

		final View activityRootView = findViewById(R.id.enter_message_main_layout);
		// the soft keyboard is taken as shown when the root view shrinks by more than 200dp
		activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				// With dpToPx(200) at 400 pixels, a root height of 1920 and a layout height of
				// 1300 give a difference of 620, so the keyboard counts as shown; a difference of
				// 300 counts as hidden.
				int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
				if (heightDiff > Utils.dpToPx(EnterMessageRecordingActivity.this, 200.0F)) {
					keyboardVisible = true;
				} else {
					keyboardVisible = false;
				}
			}
		});
		// Each animation starts the other when it ends, so the upload button bounces for as long
		// as the screen is shown.
		final Animation bounce = AnimationUtils.loadAnimation(this, R.anim.bounce);
		final Animation bounce_down = AnimationUtils.loadAnimation(this, R.anim.bounce_down);

		uploadButton.startAnimation(bounce);
		bounce.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				uploadButton.startAnimation(bounce_down);
			}
		});
		bounce_down.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				uploadButton.startAnimation(bounce);
			}
		});
	}
	
	public void onBackPressed() {
		super.onBackPressed();
		// super has already finished the activity; this only resets the flag.
		keyboardVisible = false;
	}
	final void openUploadScreen() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
		// Stores the untrimmed text, unlike the save path, which trims.
		recording.message = messageInput.getText().toString();
		Intent t;
		// Only camera recordings on API levels above JELLY_BEAN with useNewUploader set go to
		// UploadRecordingActivity; every other case uses UploadRecordingActivityApiOld.
		// typeRecoring must be non-null.
		if (recording.typeRecoring.compareTo("CAMERA_RECORDING") == 0) {
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
				if (MainActivity.useNewUploader) {
					Log.d("ABCD","UploadRecordingActivity");
					t = new Intent(this, UploadRecordingActivity.class);
				} else {
					Log.d("ABCD","CAMERA_RECORDING UploadRecordingActivityApiOld");
					t = new Intent(this, UploadRecordingActivityApiOld.class);
				}
			} else {
				Log.d("ABCD","CAMERA_RECORDING UploadRecordingActivityApiOld");
				t = new Intent(this, UploadRecordingActivityApiOld.class);
			}
		} else {
			Log.d("ABCD","AUDIO_RECORDING UploadRecordingActivityApiOld");
			t = new Intent(this, UploadRecordingActivityApiOld.class);
		}
		Bundle b = new Bundle();
		b.putSerializable("recording", recording);
		t.putExtras(b);
		startActivity(t);
		// Finishing here means Back from the upload screen does not return to this editor.
		finish();
	}
}
