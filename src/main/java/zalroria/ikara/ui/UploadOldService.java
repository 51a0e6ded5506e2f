package zalroria.ikara.ui;

import zalroria.ikara.common.AppConstants;
import android.app.IntentService;
import android.content.Intent;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import zalroria.ikara.R;
import zalroria.ikara.common.Constants;
import zalroria.ikara.common.DigitalSignature2;
import zalroria.ikara.common.ProgressRequestBody;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.StatusUploadRecording;
import zalroria.ikara.serializable.UploadRecordingRequest;
import zalroria.ikara.serializable.UploadRecordingResponse;

public class UploadOldService extends IntentService implements
		ProgressRequestBody.UploadCallbacks {
	/**
	 * Set from the intent and changed in place at each step, so every save writes the latest URLs
	 * and status.
	 */
	private Recording recording;
	GetStatusUploadRecordingListener statusListener;
	DatabaseReference processRef;

	public UploadOldService() {
		super("UploadOldService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// These flags are set before any network call, so they hold for the whole upload.
		recording = (Recording) intent.getSerializableExtra("recording");
		statusListener = new GetStatusUploadRecordingListener();
		MainActivity.isUploading = true;
		MainActivity.uploadingRecording = recording;

		Server.init();
		// Audio needs only a vocal URL. Other types skip the uploads when either online URL is
		// already set; otherwise they start over with the vocal file.
		if ("AUDIO_RECORDING".compareTo(recording.typeRecoring) == 0) {
			if (recording.onlineVocalUrl == null) {
				uploadVocal(recording.vocalUrl);
			} else {
				submitRecording(recording.onlineVocalUrl, null);
			}

		}

		else {

			if ((recording.onlineVocalUrl == null)
					&& (recording.onlineVideoUrl == null)) {
				uploadVocal(recording.vocalUrl);
			} else {
				submitRecording(recording.onlineVocalUrl,
						recording.onlineVideoUrl);
			}
		}
	}

	/**
	 * Sends the metadata once the media are online; onlineVideoUrl is null for audio-only uploads.
	 */
	public final void submitRecording(String onlineVocalUrl,
			String onlineVideoUrl) {
		try {
			MainActivity.uploadStatusText = getString(R.string.msg_star_upload);
			MainActivity.uploadingRecording = recording;

			recording.onlineVocalUrl = onlineVocalUrl;
			recording.onlineVideoUrl = onlineVideoUrl;
			final UploadRecordingRequest request = new UploadRecordingRequest();
			request.userId = Utils.getCachedDeviceId(this);
			request.language = AppConstants.language;
			request.yourName = MainActivity.currentUser.name;
			request.message = recording.message;
			request.facebookId = MainActivity.currentUser.facebookId;

			// Latency is flagged for measurement only when the recording still uses the default
			// delay.
			if (MainActivity.defaultDelay == recording.delay) {
				request.measureLatency = true;
			}

			// A clone is sent so the song object can give way to its id without touching the kept
			// recording. A failed clone only prints the stack trace and sends nothing.
			Recording r = (Recording) recording.clone();
			r.songId = recording.song._id;
			r.song = null;

			request.recording = r;
			if (request.recording.selectedLyric == null) {
				request.recording.selectedLyric = UUID.randomUUID().toString();
			}

			String jsonRequest = Utils.toJson(request);
			String sigature = DigitalSignature2.sign(jsonRequest);

			Call<UploadRecordingResponse> call = Server.apiService
					.uploadRecording(sigature);
			call.enqueue(new Callback<UploadRecordingResponse>() {
				@Override
				public final void onResponse(
						Response<UploadRecordingResponse> response) {

					// A body means the server accepted the metadata. The id and URL are copied
					// back, status becomes 4, and owner and singer names come from the current
					// user before the recording is saved.
					if (response.body() != null) {
						recording.recordingId = response.body().recording.recordingId;
						recording.onlineRecordingUrl = response.body().recording.onlineRecordingUrl;
						recording.status = 4;

						recording.owner.name = MainActivity.currentUser.name;
						recording.song.singerName = MainActivity.currentUser.name;
						recording.owner.profileImageLink = MainActivity.currentUser.profileImageLink;
						MainActivity.uploadStatusText = getString(R.string.msg_star_upload);
						MainActivity.uploadingRecording = response.body().recording;

						Server.setServer(Server.mainServer);
						Utils.saveRecording(getApplicationContext(), recording);

						// From here on, progress comes from the process node of this recording in
						// Firebase, keyed by the _id the response returned.
						processRef = FirebaseDatabase
								.getInstance()
								.getReference("ikara/recordings")
								.child(String
										.valueOf(response.body().recording._id))
								.child("process");
						processRef.addValueEventListener(statusListener);
					} else {
						// No body counts as a rejected submit: status 2 is saved and the service
						// stops.
						MainActivity.isUploading = false;
						MainActivity.uploadFailed = true;
						MainActivity.uploadStatusText = getString(R.string.err_upload_recording);

						recording.status = 2;
						Utils.saveRecording(getApplicationContext(), recording);

						stopSelf();
					}
				}

				@Override
				public final void onFailure(Throwable t) {
					MainActivity.isUploading = false;
					MainActivity.uploadFailed = true;
					MainActivity.uploadStatusText = getString(R.string.err_upload_recording);

					recording.status = 2;
					Utils.saveRecording(getApplicationContext(), recording);

					stopSelf();
				}
			});
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies each processing message into uploadStatusText. ERROR and MIXED are final: either one
	 * detaches this listener and stops the service. Any other status only updates the text.
	 */
	private class GetStatusUploadRecordingListener implements ValueEventListener {
		@Override
		public void onDataChange(DataSnapshot dataSnapshot) {
			StatusUploadRecording status = dataSnapshot
					.getValue(StatusUploadRecording.class);
			if (status != null) {
				MainActivity.uploadStatusText = status.message;

				if (status.status.compareTo("ERROR") == 0) {
					MainActivity.uploadStatus = "ERROR";
					MainActivity.isUploading = false;
					MainActivity.uploadFinished = true;
					MainActivity.uploadingRecording = recording;

					processRef.removeEventListener(this);

					stopSelf();
				}

				if (status.status.compareTo("MIXED") == 0) {
					MainActivity.uploadStatus = "MIXED";
					MainActivity.isUploading = false;
					MainActivity.uploadFinished = true;
					MainActivity.uploadingRecording = recording;

					processRef.removeEventListener(this);

					stopSelf();
				}

			}

		}

		/**
		 * Losing the Firebase read leaves the same state as a rejected submit.
		 */
		@Override
		public void onCancelled(DatabaseError databaseError) {
			MainActivity.isUploading = false;
			MainActivity.uploadFailed = true;
			MainActivity.uploadStatusText = getString(R.string.err_upload_recording);

			recording.status = 2;
			Utils.saveRecording(getApplicationContext(), recording);

			stopSelf();
		}
	};

	/**
	 * Receives progress from the ProgressRequestBody objects this service is passed to; a value of
	 * 42 yields the upload message followed by 42%.
	 */
	@Override
	public final void updateProgress(int percentage) {
		MainActivity.uploadStatusText = getString(R.string.msg_do_upload) + " "
				+ String.valueOf(percentage) + "%";
	}

	private void uploadVocal(String mp3File) {
		recording.status = 3;
		final File file = new File(mp3File);
		ProgressRequestBody fileBody = new ProgressRequestBody(file, this);
		final MultipartBody.Part body = MultipartBody.Part.createFormData("uploadedfile",
				file.getName(), fileBody);
		Call<ResponseBody> uploadFile = Server.apiService.fileUpload(Constants.uploadServer, fileBody);
		uploadFile.enqueue(new Callback<ResponseBody>() {
			@Override
			public final void onResponse(Response<ResponseBody> response) {

				if (response.body() == null) {
					MainActivity.isUploading = false;
					MainActivity.uploadFailed = true;
					MainActivity.uploadStatusText = getString(R.string.err_upload_recording);
					recording.status = 2;
					Utils.saveRecording(getApplicationContext(), recording);

					// A reply without a body switches uploadServer, so the next attempt goes
					// elsewhere: 2 becomes 3, and any other value becomes 2.
					if (Constants.uploadServer == 2) {
						Constants.uploadServer = 3;
					} else {
						Constants.uploadServer = 2;
					}
				} else {
					try {
						final String onlineUrl = new String(response.body().bytes());

						// Camera recordings also upload the video file. This upload is nested
						// here, so it starts only after the vocal URL is known, and both URLs then
						// reach submitRecording together.
						if (onlineUrl.startsWith("http://")) {

							// upload mp4 for camera recording
							if ("CAMERA_RECORDING"
									.compareTo(recording.typeRecoring) == 0) {
								final File file = new File(
										recording.localVideoUrl);
								ProgressRequestBody fileBody = new ProgressRequestBody(
										file, UploadOldService.this);
								final MultipartBody.Part body = MultipartBody.Part
										.createFormData("uploadedfile", file.getName(),
												fileBody);
								Call<ResponseBody> uploadFile = Server.apiService
										.fileUploadForMp4(Constants.uploadServer, fileBody);
								uploadFile.enqueue(new Callback<ResponseBody>() {
									@Override
									public final void onResponse(
											Response<ResponseBody> response) {

										if (response.body() == null) {
											MainActivity.isUploading = false;
											MainActivity.uploadFailed = true;
											MainActivity.uploadStatusText = getString(R.string.err_upload_recording);
											recording.status = 2;
											Utils.saveRecording(
													getApplicationContext(),
													recording);

											if (Constants.uploadServer == 2) {
												Constants.uploadServer = 3;
											} else {
												Constants.uploadServer = 2;
											}
										} else {
											try {
												String content = new String(
														response.body().bytes());
												if (content
														.startsWith("http://")) {
													// Both uploads returned URLs, so the metadata can be
													// submitted.
													submitRecording(onlineUrl,
															content);
												} else {
													MainActivity.isUploading = false;
													MainActivity.uploadFailed = true;
													MainActivity.uploadStatusText = getString(R.string.err_upload_recording);
													recording.status = 2;
													Utils.saveRecording(
															getApplicationContext(),
															recording);

													if (Constants.uploadServer == 2) {
														Constants.uploadServer = 3;
													} else {
														Constants.uploadServer = 2;
													}
												}

											} catch (IOException e) {
												MainActivity.isUploading = false;
												MainActivity.uploadFailed = true;
												MainActivity.uploadStatusText = getString(R.string.err_upload_recording);
												recording.status = 2;
												Utils.saveRecording(
														getApplicationContext(),
														recording);

												if (Constants.uploadServer == 2) {
													Constants.uploadServer = 3;
												} else {
													Constants.uploadServer = 2;
												}
											}
										}
									}

									// A transport failure reports the server as busy, keeps the
									// current upload server and does not call stopSelf.
									@Override
									public final void onFailure(Throwable t) {
										MainActivity.isUploading = false;
										MainActivity.uploadFailed = true;
										MainActivity.uploadStatusText = UploadOldService.this.getResources()
												.getString(R.string.err_iKara_server_busy);

										recording.status = 2;
										Utils.saveRecording(
												getApplicationContext(),
												recording);
									}
								});
							} else {
								// Recordings that are not camera recordings submit with no video
								// URL.
								submitRecording(onlineUrl, null);
							}
						}

						else {
							MainActivity.isUploading = false;
							MainActivity.uploadFailed = true;
							MainActivity.uploadStatusText = getString(R.string.err_upload_recording);
							recording.status = 2;
							Utils.saveRecording(getApplicationContext(), recording);

							if (Constants.uploadServer == 2) {
								Constants.uploadServer = 3;
							} else {
								Constants.uploadServer = 2;
							}
						}
					} catch (IOException e) {
						// A body that cannot be read is handled like a bad reply, including the
						// server switch.
						MainActivity.isUploading = false;
						MainActivity.uploadFailed = true;
						MainActivity.uploadStatusText = getString(R.string.err_upload_recording);
						recording.status = 2;
						Utils.saveRecording(getApplicationContext(), recording);

						if (Constants.uploadServer == 2) {
							Constants.uploadServer = 3;
						} else {
							Constants.uploadServer = 2;
						}
					}
				}
			}

			// A network failure of the vocal upload shows the busy message and saves status 2, but
			// leaves uploadServer unchanged.
			@Override
			public final void onFailure(Throwable t) {
				MainActivity.isUploading = false;
				MainActivity.uploadFailed = true;
				MainActivity.uploadStatusText = getString(R.string.err_iKara_server_busy);

				recording.status = 2;
				Utils.saveRecording(getApplicationContext(), recording);
			}

		});
	}
}
