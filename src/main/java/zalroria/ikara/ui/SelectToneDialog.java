/*
 * Lets the user pick a key shift for a song and then opens the recording screen, asking the server
 * for a pitch-shifted copy when the shift is not zero. A nonzero choice switches the layout to a
 * countdown screen; countdownRunnable ticks on the UI handler every second and polls
 * Server.getPitchShiftedSongLink four times, swapping songUrl for the returned link once it is
 * READY. In record mode, the audio and video buttons run prepareRecording() instead, which
 * downloads the song through DownloadRecordingTask when no suitable local copy exists and then
 * starts audio or camera recording. A static flag keeps a second instance from showing while one
 * is on screen.
 */
package zalroria.ikara.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import zalroria.ikara.R;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.AppUtils;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.GetPitchShiftedSongLinkResponse;
import zalroria.ikara.serializable.Song;

public class SelectToneDialog extends Dialog {
	private MainActivity mainActivity;
	/**
	 * Twice the displayed tone value, so tones -3..3 give -6..6; sent with each pitch-shift poll.
	 */
	private long selectedPitch;
	private Song song;
	/**
	 * True when opened for recording: the tone controls are hidden and the audio/video record
	 * buttons replace the start button.
	 */
	private boolean recordMode;
	private Handler handler = new Handler();
	private TextView progressView;
	private String recordingType;
	/**
	 * Static, so it is shared by every instance: while one dialog is showing, show() on any other
	 * does nothing.
	 */
	private static boolean showing = false;
	/**
	 * Where DownloadRecordingTask writes the song; also the file deleted on cancel or after a
	 * download error.
	 */
	private String tempFilePath;
	/**
	 * Counts downloads started by prepareRecording and is never reset, which limits the
	 * sample-rate retry to one.
	 */
	int downloadAttempts = 0;

	TextView toneValueView;
	LinearLayout selectToneScreen;
	LinearLayout changeToneScreen;

	// Counts down once a second and polls for the pitch-shifted link at 29, 20, 10 and 0
	final Runnable countdownRunnable = new Runnable() {
		public void run() {
			// Reposting first keeps the tick going each second until dismiss() or the cancel
			// button removes the callback. Starting from "30", the first tick shows 29 and polls
			// at once, so polls happen about 1, 10, 20 and 30 seconds after the countdown starts.
			handler.postDelayed(this, 1000);

			// The countdown lives only in progressView's text, which must hold an integer; both
			// start paths set it to 30 before posting this runnable.
			int countdown = Integer.parseInt(progressView.getText().toString()) - 1;
			progressView.setText(String.valueOf(countdown));

			if (countdown == 29 || countdown == 20 || countdown == 10 || countdown == 0) {

				AsyncTask<Integer, Integer, GetPitchShiftedSongLinkResponse> checkLinkTask = new AsyncTask<Integer, Integer, GetPitchShiftedSongLinkResponse>() {
					// Overwritten in doInBackground with the tick that started this poll;
					// onPostExecute reads it to tell the final poll (0) from earlier ones.
					int countdown = 30;

					@Override
					protected GetPitchShiftedSongLinkResponse doInBackground(Integer... countdown) {
						this.countdown = countdown[0];
						return Server.getPitchShiftedSongLink(mainActivity, song._id, selectedPitch);
					}

					@Override
					protected void onPostExecute(GetPitchShiftedSongLinkResponse response) {
						super.onPostExecute(response);

						// The last poll closes the dialog whatever the answer; a non-READY status
						// and a null response each show their own toast.
						if (countdown == 0) {
							if (response != null) {
								if (response.status.equals("READY")) {
									// originalSongUrl keeps only the first unshifted URL, so
									// repeated shifts never overwrite it and a later tone of 0 can
									// restore it.
									if (song.originalSongUrl == null) {
										song.originalSongUrl = song.songUrl;
									}
									song.songUrl = response.link;
									song.pitchShift = selectedPitch;
									MainActivity.ikaraPlayer.openRecordingScreen(song, recordMode, "AUDIO_RECORDING");
								} else {
									Utils.showToast(mainActivity, mainActivity.getResources().getString(R.string.dont_change_tone));
								}
							} else {
								Utils.showToast(mainActivity, mainActivity.getResources().getString(R.string.error_change_tone));
							}
							dismiss();
						} else {
							// Earlier polls act only on a READY answer; anything else waits for
							// the next scheduled poll.
							if (response != null) {
								if ("READY".compareTo(response.status) == 0) {
									if (song.originalSongUrl == null) {
										song.originalSongUrl = song.songUrl;
									}
									song.songUrl = response.link;
									song.pitchShift = selectedPitch;
									MainActivity.ikaraPlayer.openRecordingScreen(song, recordMode, "AUDIO_RECORDING");
									dismiss();
								}
							}
						}
					}
				};
				checkLinkTask.execute(countdown);
			}
		}
	};

	public SelectToneDialog(final MainActivity activity, Song song, boolean recordMode) {
		super(activity);

		mainActivity = activity;
		this.song = song;
		this.recordMode = recordMode;

		// Transparent background and no dimming, so only the layout's own views appear over the
		// activity.
		getWindow().setBackgroundDrawable(new ColorDrawable(0));
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// Target directory for DownloadRecordingTask, created up front so the FileOutputStream can
		// open its file.
		File tempYoutubeMP3Dir = new File(MainActivity.appDataPath + "tempYoutubeMP3/");
		if (!tempYoutubeMP3Dir.exists()) {
			tempYoutubeMP3Dir.mkdirs();
		}

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setCanceledOnTouchOutside(true);

		LinearLayout dialogContainerView = (LinearLayout) ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.select_tone_popup_menu, null);
		this.setContentView(dialogContainerView);

		Button startButton = (Button) dialogContainerView.findViewById(R.id.startButton);
		Button audioRecordButton = (Button) dialogContainerView.findViewById(R.id.audioRecordButton);
		Button videoRecordButton = (Button) dialogContainerView.findViewById(R.id.videoRecordButton);
		TextView subtractButton = (TextView) dialogContainerView.findViewById(R.id.subtractButton);
		TextView plusButton = (TextView) dialogContainerView.findViewById(R.id.plusButton);
		TextView headerTone = (TextView) dialogContainerView.findViewById(R.id.headerTone);
		Button cancelButton = (Button) dialogContainerView.findViewById(R.id.cancelButton);
		LinearLayout recordButton = (LinearLayout) dialogContainerView.findViewById(R.id.recordButton);
		LinearLayout lnTone = (LinearLayout) dialogContainerView.findViewById(R.id.lnTone);
		toneValueView = (TextView) dialogContainerView.findViewById(R.id.toneValue);

		if (recordMode) {
			recordButton.setVisibility(View.VISIBLE);
			startButton.setVisibility(View.GONE);
			headerTone.setVisibility(View.GONE);
			lnTone.setVisibility(View.GONE);
		} else {
			recordButton.setVisibility(View.GONE);
			startButton.setVisibility(View.VISIBLE);
		}

		selectToneScreen = (LinearLayout) dialogContainerView.findViewById(R.id.selectToneScreen);
		changeToneScreen = (LinearLayout) dialogContainerView.findViewById(R.id.changeToneScreen);
		progressView = (TextView) dialogContainerView.findViewById(R.id.progressValue);

		subtractButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tone exists only as toneValueView's text and is clamped to -3..3 by
				// comparing that text before each step; for example, at "-3" this press only shows
				// a toast.
				if (toneValueView.getText().toString().equals("-3")) {
					Utils.showToast(activity, activity.getResources().getString(R.string.error_change_tone_three_1));
				} else {
					toneValueView.setText(String.valueOf(Integer.parseInt(toneValueView.getText().toString()) - 1));
				}
			}
		});

		plusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (toneValueView.getText().toString().equals("3")) {
					Utils.showToast(activity, activity.getResources().getString(R.string.error_change_tone_three_2));
				} else {
					toneValueView.setText(String.valueOf(Integer.parseInt(toneValueView.getText().toString()) + 1));
				}
			}
		});

		startButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				int toneValue = Integer.parseInt(toneValueView.getText().toString());
				// Tone 0 restores the unshifted URL if an earlier shift replaced it, and opens
				// recording at once without contacting the server.
				if (toneValue == 0) {
					if (song.originalSongUrl != null) {
						song.songUrl = song.originalSongUrl;
					}
					MainActivity.ikaraPlayer.openRecordingScreen(song, recordMode, "AUDIO_RECORDING");
					// If dismiss() throws, the dialog is hidden instead so the click still closes
					// it.
					try {
						dismiss();
					} catch (Exception e) {
						hide();
					}
				} else {
					// Example: tone 2 gives selectedPitch 4, and the countdown screen then waits
					// up to 30 seconds for the server's shifted link.
					selectToneScreen.setVisibility(View.GONE);
					changeToneScreen.setVisibility(View.VISIBLE);
					progressView.setText("30");
					selectedPitch = 2 * toneValue;
					handler.postDelayed(countdownRunnable, 1000);
				}
			}
		});

		audioRecordButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// recordingType must be set before prepareRecording(), since startRecordingMode()
				// compares it, possibly only after a download finishes.
				recordingType = "AUDIO_RECORDING";
				try {
					dismiss();
				} catch (Exception e) {
					hide();
				}
				prepareRecording();
			}
		});

		videoRecordButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				recordingType = "CAMERA_RECORDING";
				try {
					dismiss();
				} catch (Exception e) {
					hide();
				}
				prepareRecording();
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					// Stops further polls; a poll task already running still delivers its result
					// when it completes.
					handler.removeCallbacks(countdownRunnable);
					dismiss();
				} catch (Exception e) {
					hide();
				}
			}
		});
	}

	@Override
	public void show() {
		if (!showing) {
			super.show();
			showing = true;
		}
	}

	@Override
	public void dismiss() {
		super.dismiss();
		showing = false;
		// Removing the callback here ends the countdown on every close that goes through
		// dismiss(), including the final poll's.
		handler.removeCallbacks(countdownRunnable);
	}

	@Override
	public void onDetachedFromWindow() {
		// Clears the static flag when the window goes away without dismiss(), so later dialogs can
		// still be shown.
		super.onDetachedFromWindow();
		showing = false;
	}

	/**
	 * Chooses between downloading and starting recording. A sample rate that cannot be read stays
	 * 0 and counts as a mismatch. Example with no local file: attempts becomes 1 and a download
	 * starts; its onPostExecute calls back here, and if the file is still not 44100 Hz, attempts
	 * becomes 2 and recording starts with isPlayMp3Stream false.
	 */
	public final void prepareRecording() {
		if (song.localSongUrl != null) {
			// MediaExtractor needs API 16, so older devices skip the check and never use the MP3
			// stream.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
				int sampleRateInHz = 0;
				MediaExtractor extractor = new MediaExtractor();
				try {
					extractor.setDataSource(this.song.localSongUrl);
					// Only the first track's format is checked.
					MediaFormat format = extractor.getTrackFormat(0);
					sampleRateInHz = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
				} catch (IOException e) {
				}

				// Files not at 44.1 kHz are downloaded again once before falling back
				if (sampleRateInHz != 44100) {
					this.downloadAttempts++;
					if (this.downloadAttempts < 2) {
						DownloadRecordingTask downloadTask = new DownloadRecordingTask();
						downloadTask.execute(new String[] { "mp3" });
					} else {
						this.song.isPlayMp3Stream = false;
						startRecordingMode();
					}
				} else {
					this.song.isPlayMp3Stream = true;
					startRecordingMode();
				}

				extractor.release();
			} else {
				this.song.isPlayMp3Stream = false;
				startRecordingMode();
			}
		} else {
			this.downloadAttempts++;
			DownloadRecordingTask downloadTask = new DownloadRecordingTask();
			downloadTask.execute(new String[] { "mp3" });
		}
	}

	private void startRecordingMode() {

		// Audio recording goes through the same pitch-shift countdown as the start button; camera
		// recording does not read the tone.
		if (recordingType.compareTo("AUDIO_RECORDING") == 0) {
			int toneValue = Integer.parseInt(toneValueView.getText().toString());
			if (toneValue == 0) {
				if (song.originalSongUrl != null) {
					song.songUrl = song.originalSongUrl;
				}
				MainActivity.ikaraPlayer.openRecordingScreen(song, recordMode, "AUDIO_RECORDING");
			} else {
				selectToneScreen.setVisibility(View.GONE);
				changeToneScreen.setVisibility(View.VISIBLE);
				progressView.setText("30");
				selectedPitch = 2 * toneValue;
				handler.postDelayed(countdownRunnable, 1000);
			}
		} else {
			// In portrait, auto-rotation is switched on and the song waits in
			// player.pendingSong with waitingForOrientation set. Cancel or No clears both.
			if (MainActivity.screenOrientation == Configuration.ORIENTATION_PORTRAIT) {
				// Writes the system-wide auto-rotate setting to 1; the Cancel and No handlers
				// below leave it on.
				Settings.System.putInt(mainActivity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
				IkaraPlayer.waitingForOrientation = true;
				mainActivity.pendingSong = song;
				AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
				builder.setMessage(R.string.msg_orientation_recording);
				builder.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						IkaraPlayer.waitingForOrientation = false;
						mainActivity.pendingSong = null;
					}
				});
				builder.setNegativeButton(R.string.no, new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						IkaraPlayer.waitingForOrientation = false;
						mainActivity.pendingSong = null;
					}
				});
				try {
					// Kept in a static IkaraPlayer field so it stays reachable after this method
					// returns; a failure to show is only logged.
					IkaraPlayer.orientationDialog = builder.create();
					IkaraPlayer.orientationDialog.show();
				} catch (Exception e) {
					Utils.logException(e);
				}
			} else {	
				MainActivity.ikaraPlayer.openRecordingScreen(song, true, "CAMERA_RECORDING");
				// Counted only on this landscape path, not when the orientation prompt is shown.
				MainActivity.cameraRecordingCount++;
			}
		}
	}

	/**
	 * Copies song.songUrl into tempYoutubeMP3 as the song id plus the given extension, behind a
	 * cancellable progress dialog, and on success hands control back to prepareRecording().
	 * doInBackground returns null on success or an error message otherwise.
	 */
	private class DownloadRecordingTask extends AsyncTask<String, Integer, String> {
		ProgressDialog progressDialog;
		private int lastReportedProgress = 0;

		protected String doInBackground(String... extension) {
			String errorMessage = null;
			InputStream input = null;
			OutputStream output = null;
			try {
				// Set on the background thread before any network work; the cancel and error
				// handlers reset it to FAVORITE or NORMAL.
				song.status = Song.DOWNLOADING;

				String downloadUrl = song.songUrl;
				// With no URL yet, the processing message is returned as the error and shown in
				// the failure dialog.
				if (downloadUrl != null) {
					URL url = new URL(downloadUrl);
					URLConnection connection = url.openConnection();
					connection.connect();
					// A value of -1 when the server gives no length; progress is then never
					// published.
					int contentLength = connection.getContentLength();

					input = new BufferedInputStream(url.openStream());
					tempFilePath = MainActivity.appDataPath + "tempYoutubeMP3/" + song._id + "." + extension[0];
					output = new FileOutputStream(tempFilePath);

					byte data[] = new byte[1024];
					long total = 0;
					int count;
					// Checking isCancelled() ends the copy soon after the progress dialog is
					// cancelled; that cancel listener deletes the partial file.
					while ((count = input.read(data)) != -1 && !this.isCancelled()) {
						total += count;
						if (contentLength > 0) {
							// Example: 512 of 2048 bytes gives 25. Keeping total as a long avoids
							// overflow in total * 100.
							this.publishProgress((int) (total * 100 / contentLength));
						}
						output.write(data, 0, count);
					}

					output.flush();
					output.close();
					input.close();
				} else {
					errorMessage = mainActivity.getString(R.string.processing);
				}
			} catch (Exception e) {
				errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
			} finally {
				// Runs after the explicit closes too, so both streams are closed on the exception
				// path.
				AppUtils.closeQuietly(output);
				AppUtils.closeQuietly(input);
			}
			return errorMessage;
		}

		@Override
		protected void onPostExecute(String errorMessage) {
			progressDialog.dismiss();
			if (errorMessage != null) {
				showErrorDialog(mainActivity.getString(R.string.download_failure_title), errorMessage);
			} else {
				// Only a completed copy sets localSongUrl; prepareRecording() then rechecks the
				// new file's sample rate.
				song.localSongUrl = tempFilePath;
				song.status = Song.DOWNLOADED;
				mainActivity.saveSong(song, true);
				prepareRecording();
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			String progressMessage = mainActivity.getString(R.string.msg_download_song) + " " + song.songName + " " + values[0] + "%";
			progressDialog.setMessage(progressMessage);
			// The counter is capped at 99 while downloading, and the placeholder refresh runs only
			// after a rise of more than 5: from 0, a value of 6 refreshes and sets the mark to 6,
			// while a later 11 does not.
			song.counter = values[0];
			if (song.counter == 100) {
				song.counter = 99;
			}
			if (song.counter - lastReportedProgress > 5) {
				mainActivity.clearSearchFragmentPlaceholder();
				lastReportedProgress = song.counter;
			}
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(mainActivity);
			progressDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// cancel(true) also interrupts the worker thread; the partial file is then
					// removed and the song returns to its pre-download status.
					DownloadRecordingTask.this.cancel(true);
					Utils.deleteFile(tempFilePath);
					song.localSongUrl = null;
					if (FavoriteFragment.favoriteSongs.contains(song)) {
						song.status = Song.FAVORITE;
					} else {
						song.status = Song.NORMAL;
					}
					mainActivity.clearSearchFragmentPlaceholder();
				}
			});
			progressDialog.setMessage(mainActivity.getResources().getString(R.string.downloading));
			progressDialog.show();
		}
	}

	/**
	 * Shows the failure message; pressing OK discards the partial file and resets the song the
	 * same way a cancelled download does.
	 */
	protected final void showErrorDialog(String titleMessage, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
		builder.setTitle(titleMessage);
		builder.setMessage(msg);
		builder.setNegativeButton(mainActivity.getString(R.string.ok), new OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Utils.deleteFile(tempFilePath);
				song.localSongUrl = null;
				if (FavoriteFragment.favoriteSongs.contains(song)) {
					song.status = Song.FAVORITE;
				} else {
					song.status = Song.NORMAL;
				}
				mainActivity.clearSearchFragmentPlaceholder();
			}
		});
		builder.show();
	}
}
