/*
 * Shows a recording's action menu as an untitled popup list and runs the chosen action, keyed by
 * the item id the adapter reports: deleting locally and on the server after confirmation, opening
 * the web comment page, promoting, downloading, replaying the local file, or starting a duet
 * request. A static flag shared by every instance lets only one menu be on screen at a time; show
 * sets it, and dismiss or detaching from the window clears it. Several actions reach into
 * MainActivity's static user, player and instance. The delete success path and openRecording
 * finish the hosting context by casting it to OnlineRecordingActivity, so those paths need the
 * dialog to be created from that activity. After any item is handled, the menu closes itself.
 */
package zalroria.ikara.ui;

import zalroria.ikara.common.AppConstants;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Callback;
import retrofit2.Response;

import zalroria.ikara.R;
import zalroria.ikara.adapter.RecordingPopupMenuAdapter;
import zalroria.ikara.common.Constants;
import zalroria.ikara.common.DigitalSignature;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.common.db.IkaraContentProvider;
import zalroria.ikara.serializable.AllTaggableFriends;
import zalroria.ikara.serializable.DeleteRecordingRequest;
import zalroria.ikara.serializable.DeleteRecordingResponse;
import zalroria.ikara.serializable.PendingRequest;
import zalroria.ikara.serializable.PromoteRecordingResponse;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.User;

public class RecordingDialog extends Dialog {
	/**
	 * The recording every menu action works on; the replay path also writes fields such as the
	 * local song path and performance type back into it.
	 */
	Recording recording;
	Context context;
	/**
	 * Static, so it is shared by all instances rather than kept per dialog; show does nothing
	 * while it is true.
	 */
	private static boolean showing = false;

	public RecordingDialog(final Context context, Recording currentRecording) {
		super(context);
		// The window feature must be requested before setContentView below, otherwise Android
		// throws.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setCanceledOnTouchOutside(true);
		this.recording = currentRecording;
		this.context = context;

		// A transparent window background means only the inflated list layout is drawn, without
		// the default dialog frame colour.
		this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		LinearLayout layout = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.list_dialog, null);

		ListView listView = (ListView) layout.findViewById(R.id.view_recording_listView);
		// The adapter decides which items appear for this recording; the click listener switches
		// on the item id it reports, not on the row position, so those ids must match the cases
		// below.
		listView.setAdapter(new RecordingPopupMenuAdapter(context, currentRecording));
		this.setContentView(layout);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// An id with no case falls through the switch and only closes the menu.
				switch ((int) id) {

				case 4: {
					// Confirmation uses a separate plain Dialog; nothing is deleted unless its yes
					// button is pressed.
					final Dialog dialog = new Dialog(context);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.setContentView(R.layout.warning_dialog);

					TextView text = (TextView) dialog.findViewById(R.id.warning_dialog_textView);
					text.setText(context.getResources().getString(R.string.confirmDeleting));
					Button yesButton = (Button) dialog.findViewById(R.id.warning_dialog_yes_button);
					yesButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							try {
								// Only recordings stored in the local content provider have a
								// local id; the row is addressed by appending that id to the
								// recordings URI.
								if (recording._idLocal != null) {
									Uri deleteUri = Uri.parse(IkaraContentProvider.recordingsUri + "/" + recording._idLocal);
									context.getContentResolver().delete(deleteUri, null, null);
								}
								// Three local files are removed: the vocal path with .wav
								// appended, the local video, and the vocal file itself. Any
								// exception here is caught, so the list removal and the server
								// request below still run.
								Utils.deleteFile(recording.vocalUrl + ".wav");
								Utils.deleteFile(recording.localVideoUrl);
								Utils.deleteFile(recording.vocalUrl);

							} catch (Exception e) {
								e.printStackTrace();
							}
							// Ask-for-duet recordings are kept in a different static list from
							// ordinary ones; entries are matched by recordingId, and remove is
							// then called with this recording object on the list for its type.
							if ("ASK4DUET".equals(recording.performanceType)) {

								for (int i = 0; i < GetMyAsk4DuetRecordingsFragment.recordings.size(); i++) {
									if (GetMyAsk4DuetRecordingsFragment.recordings.get(i).recordingId.compareTo(recording.recordingId) == 0) {
										GetMyAsk4DuetRecordingsFragment.recordings.remove(recording);
									}
								}
							} else {
								for (int i = 0; i < MyRecordingFragment.recordings.size(); i++) {
									if (MyRecordingFragment.recordings.get(i).recordingId.compareTo(recording.recordingId) == 0) {
										MyRecordingFragment.recordings.remove(recording);
									}
								}
							}

							DeleteRecordingRequest deleteRecordingRequest = new DeleteRecordingRequest();
							deleteRecordingRequest.userId = Utils.getCachedDeviceId(RecordingDialog.this.context);
							deleteRecordingRequest.recordingId = recording.recordingId;
							// The Facebook id and password are added only for linked accounts;
							// otherwise the request carries just the cached device id as userId.
							if (MainActivity.currentUser.facebookId != null) {
								deleteRecordingRequest.facebookId = MainActivity.currentUser.facebookId;
								deleteRecordingRequest.password = MainActivity.currentUser.password;
							}
							deleteRecordingRequest.language = AppConstants.language;
							// The request is serialized to JSON and signed as one string, and that
							// signed string is the only argument sent to the server.
							String signed = DigitalSignature.sign(Utils.toJson(deleteRecordingRequest));
							Server.api.deleteRecording(signed).enqueue(new Callback<DeleteRecordingResponse>() {

								@Override
								public final void onResponse(Response<DeleteRecordingResponse> response) {
									// Success needs a body whose status is exactly "OK"; a null
									// body or any other status shows the failure toast. On
									// success, MainActivity's recording list and views are
									// refreshed and the hosting activity is closed.
									if (response.body() != null && response.body().status.equals("OK")) {
										Utils.showToast(context, context.getString(R.string.recording_deleted));
										MainActivity.instance.refreshRecordingFragment();
										MainActivity.instance.refreshViews();
										((OnlineRecordingActivity) context).finish();
									} else {
										Utils.showToast(context, context.getString(R.string.delete_recording_failed));
									}

									// The progress indicator is hidden on every outcome, including
									// the network failure handled below.
									MainActivity.instance.hideProgress();
								}

								@Override
								public final void onFailure(Throwable t) {
									Utils.showToast(context, context.getString(R.string.delete_recording_failed));
									MainActivity.instance.hideProgress();
								}
							});

						}
					});
					Button noButton = (Button) dialog.findViewById(R.id.warning_dialog_no_button);
					noButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.show();
					break;
				}
				case 14: {

					try {
						Intent commentRecording = new Intent(context, IkaraWebActivity.class);
						Bundle myBundle = new Bundle();
						// The page URL gets query flags for the full comment view with avatars,
						// plus the account's Facebook id and password when one is linked.
						myBundle.putString("url", recording.onlineRecordingUrl + "?onlycomment=false&noavatar=false"
								+ (MainActivity.currentUser.facebookId != null ? ("&facebookId=" + MainActivity.currentUser.facebookId + "&password=" + MainActivity.currentUser.password)
								: ""));

						commentRecording.putExtras(myBundle);
						RecordingDialog.this.context.startActivity(commentRecording);
					} catch (ActivityNotFoundException e) {
						Utils.logException(e);
						Utils.showToastById(context, R.string.cannot_open_page);
					}

					break;
				}
				case 23: {
					// Without a linked Facebook account, the user is offered the connect dialog
					// instead of a promotion.
					if (MainActivity.currentUser.facebookId != null) {
						new AsyncTask<String, Integer, PromoteRecordingResponse>() {

							@Override
							protected PromoteRecordingResponse doInBackground(String... params) {
								// The server call runs off the UI thread; fetchPromoteResponse
								// returns null if it throws.
								return fetchPromoteResponse();
							}

							@Override
							protected void onPostExecute(PromoteRecordingResponse response) {

								// A non-null response always has its message shown; a null one,
								// meaning the call threw, shows a fixed failure message instead.
								if (response != null) {

									Utils.showToast(context, response.message);
									SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
									// Taggable friends are read as cached JSON from the default
									// shared preferences; when none are cached, this step is
									// skipped.
									String facebookFriends = sharedPreferences.getString("taggableFriends", null);
									if (facebookFriends != null) {
										AllTaggableFriends allTaggableFriends = Utils.fromJson(AllTaggableFriends.class, facebookFriends);
										PendingRequest data = new PendingRequest();
										data.link = recording.onlineRecordingUrl;
										data.caption = recording.song.songName;
										data.description = recording.message;
										List<String> facebookIds = new ArrayList<String>();
										for (User u : allTaggableFriends.taggableFriends)
											facebookIds.add(u.facebookId);
									}
								} else {
									Utils.showToast(context, "Không thể quảng bá bản thu. Vui lòng thử lại sau.");
								}

							}

							private PromoteRecordingResponse fetchPromoteResponse() {
								PromoteRecordingResponse response = null;
								try {
									// The Facebook check is repeated here; when the account is
									// unlinked, a response with a fixed message is built locally
									// rather than calling the server.
									if (MainActivity.currentUser.facebookId != null) {
										response = Server.promoteRecording(context, recording);
									} else {
										response = new PromoteRecordingResponse();
										response.message = "Bạn cần liên kết tài khoản Facebook để sử dụng chức năng này";
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
								return response;
							}
						}.execute("");
					} else {
						FacebookConnectDialog facebookConnectDialog = new FacebookConnectDialog(context);
						facebookConnectDialog.show();
					}
					break;
				}
				case 18: {
					Utils.showToastById(context, R.string.start_download_message);
					// Downloading runs in DownloadRecordingService, with the recording passed as
					// the "recording" intent extra.
					Intent downloadSongServiceIntent = new Intent(context, DownloadRecordingService.class);
					downloadSongServiceIntent.putExtra("recording", recording);
					context.startService(downloadSongServiceIntent);
					break;
				}
				case 17: {
					// Duets replay against the downloaded duet backing track, and everything else
					// against the song's own track. In both cases openRecording runs only if a
					// local file is found.
					if (recording.performanceType != null && "DUET".compareTo(recording.performanceType) == 0) {
						MainActivity.instance.stopPlayback();
						// A stored path that still exists is used directly. Otherwise the cache
						// path storageFolder + "beatforduet/" + originalRecording + ".mp3" is
						// tried and saved into the recording if it exists; if neither exists,
						// nothing opens and the menu just closes.
						if (recording.localDuetSongUrl != null && Utils.fileExists(recording.localDuetSongUrl)) {
							openRecording();
							// This break leaves the switch, so control goes straight to closing
							// the menu.
							break;
						} else {
							String localMp3 = MainActivity.storageFolder + "beatforduet/" + recording.originalRecording + ".mp3";
							if (Utils.fileExists(localMp3)) {
								recording.localDuetSongUrl = localMp3;
								openRecording();
							}
						}

					} else {
						if (recording.song.localSongUrl != null && Utils.fileExists(recording.song.localSongUrl)) {
							openRecording();
							break;
						} else {
							// In this branch playback is stopped only when the stored song path is
							// missing, whereas the duet branch always stops it. The fallback path
							// is storageFolder + "tempYoutubeMP3/" + song _id + ".mp3".
							MainActivity.instance.stopPlayback();
							String localMp3 = MainActivity.storageFolder + "tempYoutubeMP3/" + recording.song._id + ".mp3";
							if (Utils.fileExists(localMp3)) {
								recording.song.localSongUrl = localMp3;
								openRecording();
							}
						}
					}
					break;
				}
				case 30: {

					Intent ask4Duet = new Intent(context, EnterMessageRecordingActivity.class);
					Bundle myBundle1 = new Bundle();
					// The duet request uses the player's current recording from MainActivity, not
					// this dialog's recording, with type 0.
					myBundle1.putSerializable("recording", MainActivity.ikaraPlayer.currentRecording);
					myBundle1.putInt("type", 0);
					ask4Duet.putExtras(myBundle1);
					context.startActivity(ask4Duet);

					break;
				}

				}
				// If dismiss throws, the dialog is hidden instead so the menu still leaves the
				// screen. Hiding does not clear the static showing flag; only dismiss or detaching
				// does.
				try {
					RecordingDialog.this.dismiss();
				} catch (Exception e) {
					RecordingDialog.this.hide();
				}
			}
		});

	}

	/**
	 * Replays a locally stored recording. It first finishes the hosting activity, then copies
	 * subVideoUrl into mixedRecordingVideoUrl and sets a null performance type to SOLO. Below
	 * Jelly Bean, or when MainActivity reports mixing as unsupported, the recording goes to
	 * playRecording; otherwise camera recordings whose local video has an mp4 extension are
	 * flagged for mp4 conversion, and all go to openPlayer. In every branch, if the vocal file is
	 * gone, a toast is shown, the provider row and the file are deleted, and nothing plays.
	 */
	final void openRecording() {

		((OnlineRecordingActivity) context).finish();
		recording.mixedRecordingVideoUrl = recording.subVideoUrl;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN || !MainActivity.mixingSupported) {
			if (recording.performanceType == null)
				recording.performanceType = "SOLO";
			String oldFileUrl = recording.vocalUrl;

			if (!new File(oldFileUrl).exists()) {
				Utils.showToastById(context, R.string.recordingIsNotExisted);
				Uri deleteUri = Uri.parse(IkaraContentProvider.recordingsUri + "/" + recording._idLocal);
				context.getContentResolver().delete(deleteUri, null, null);
				Utils.deleteFile(recording.vocalUrl);

			} else {
				MainActivity.instance.playRecording(recording);
			}

		} else {
			if ("CAMERA_RECORDING".compareTo(recording.typeRecoring) == 0) {
				// getFileExtensionFromUrl returns the text after the last dot, so "clip.mp4" gives
				// "mp4"; any other extension leaves isConvertToMp4 as it was.
				if (MimeTypeMap.getFileExtensionFromUrl(recording.localVideoUrl).compareTo("mp4") == 0)
					recording.isConvertToMp4 = true;
				if (recording.performanceType == null)
					recording.performanceType = "SOLO";

				String oldFileUrl = recording.vocalUrl;
				if (!new File(oldFileUrl).exists()) {
					Utils.showToastById(context, R.string.recordingIsNotExisted);
					Uri deleteUri = Uri.parse(IkaraContentProvider.recordingsUri + "/" + recording._idLocal);
					context.getContentResolver().delete(deleteUri, null, null);
					Utils.deleteFile(recording.vocalUrl);

				} else {
					MainActivity.instance.openPlayer(recording);
				}

			} else {
				if (recording.performanceType == null)
					recording.performanceType = "SOLO";
				String oldFileUrl = recording.vocalUrl;
				if (!new File(oldFileUrl).exists()) {
					Utils.showToastById(context, R.string.recordingIsNotExisted);
					Uri deleteUri = Uri.parse(IkaraContentProvider.recordingsUri + "/" + recording._idLocal);
					context.getContentResolver().delete(deleteUri, null, null);
					Utils.deleteFile(recording.vocalUrl);

				} else {
					MainActivity.instance.openPlayer(recording);
				}
			}

		}

	}

	@Override
	public void show() {
		// A second show while one menu is up is silently ignored; the flag is set only after
		// super.show returns.
		if (!showing) {
			super.show();
			showing = true;
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
		// Clearing the flag here and in onDetachedFromWindow lets a later menu open.
		showing = false;
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		showing = false;
	}
}
