/*
 * Binds one locally stored recording to a row with a title, file size, thumbnail, and play and
 * delete controls. bind stores the recording and sets up the row. The click listeners made once in
 * the constructor read that field at click time, so they act on whatever recording was bound last.
 * Playing stops current playback, looks for the backing song or duet beat under
 * MainActivity.appDataPath, then opens the player through the hosting MainActivity; deleting asks
 * for confirmation first. A recording whose vocal file is gone is removed from the content
 * provider instead of played.
 */
package zalroria.ikara.ui;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import zalroria.ikara.R;
import com.squareup.picasso.Picasso;

import java.io.File;

import zalroria.ikara.common.Utils;
import zalroria.ikara.common.db.IkaraContentProvider;
import zalroria.ikara.serializable.Recording;

public class LocalRecordingViewHolder extends RecyclerView.ViewHolder {

	/**
	 * Expected to be a MainActivity, since deletion and playback both cast it to that type.
	 */
	private Context context;
	private Recording recording;
	TextView title;
	TextView fileSizeText;
	Button playButton;
	TextView statusText;
	ProgressBar progressBar;
	Button deleteButton;
	ImageView thumbnail;

	public LocalRecordingViewHolder(Context context, final View view){
		super(view);
		this.context = context;
		this.title = (TextView) view.findViewById(R.id.songName);
		this.fileSizeText = (TextView) view.findViewById(R.id.message);
		this.playButton = (Button) view.findViewById(R.id.playButton);
		this.statusText = (TextView) view.findViewById(R.id.statusText);
		this.progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
		this.deleteButton = (Button) view.findViewById(R.id.deleteButton);
		this.thumbnail =  (ImageView) view.findViewById(R.id.thumbnail);
		

		// The confirmation dialog is built anew on every tap. Its yes button deletes the recording
		// and its no button only closes the dialog.
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				final Dialog customDialog = new Dialog(context);
				customDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				customDialog.setContentView(R.layout.warning_dialog);
				((TextView) customDialog.findViewById(R.id.warning_dialog_textView)).setText(context.getResources().getString(R.string.confirmDeleting));
				((Button) customDialog.findViewById(R.id.warning_dialog_yes_button)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						customDialog.dismiss();
						try {
							final Uri uri = Uri.parse(IkaraContentProvider.recordingsUri + "/" + recording._id);
							// The in-memory list is changed and the fragment refreshed before the
							// provider row and files are removed, so the row leaves the screen
							// first. Any exception in these steps is only logged.
							MyRecordingFragment.recordings.remove(recording);
							((MainActivity) context).refreshRecordingFragment();
							context.getContentResolver().delete(uri, null, null);
							// Both the video file and the vocal file are deleted, along with the
							// provider row at recordingsUri/_id.
							Utils.deleteFile(recording.localVideoUrl);
							Utils.deleteFile(recording.vocalUrl);
						} catch (Exception e) {
							Utils.logException(e);
						}
					}
				});
				((Button) customDialog.findViewById(R.id.warning_dialog_no_button)).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View view) {
						customDialog.dismiss();
					}
				});
				customDialog.show();
			}
		});

		this.title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				playRecording();
			}
		});
		this.playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				playRecording();
			}
		});
	}

	public final void bind(Recording recording){
		this.recording = recording;
		// Every row starts with play and delete shown. The row matching
		// MainActivity.uploadingRecording, while it is uploading, shows the status text and
		// progress bar instead of play and delete.
		this.playButton.setVisibility(View.VISIBLE);
		this.deleteButton.setVisibility(View.VISIBLE);
		this.statusText.setVisibility(View.GONE);
		this.progressBar.setVisibility(View.GONE);
		if (MainActivity.uploadingRecording != null && MainActivity.uploadingRecording._id.compareTo(recording._id) == 0) {
			if (MainActivity.isUploading) {
				this.playButton.setVisibility(View.GONE);
				this.deleteButton.setVisibility(View.GONE);
				this.statusText.setVisibility(View.VISIBLE);
				this.progressBar.setVisibility(View.VISIBLE);
				this.statusText.setText(MainActivity.uploadStatusText);
			} else {
				this.playButton.setVisibility(View.VISIBLE);
				this.deleteButton.setVisibility(View.VISIBLE);
				this.statusText.setVisibility(View.GONE);
				this.progressBar.setVisibility(View.GONE);
			}
		}

		// Assumes recording.song is set; the title reads as "songName - singerName".
		this.title.setText(recording.song.songName + " - " + recording.song.singerName);
		// The size comes from the vocal file only, and a null path or a missing file shows as 0.
		long fileSize = 0;
		if (recording.vocalUrl != null) {
			final File file = new File(recording.vocalUrl);
			if (file.exists()) {
				fileSize = file.length();
			}
		}

		fileSizeText.setText(String.format(this.context.getResources().getString(R.string.file_size), Utils.formatFileSize(fileSize)));
		
		// Set again on every bind, replacing the listener from the previous recording.
		this.thumbnail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				playRecording();
			}
		});
		
		// The thumbnail falls back in order: the recording's own image, then the song's image,
		// then the default drawable. The default drawable also serves as the placeholder while
		// loading.
		if (recording.thumbnailImageUrl != null) {
			Picasso.with(this.context).load(recording.thumbnailImageUrl).fit().centerCrop().placeholder(R.drawable.default_picture).into(this.thumbnail);
		} else if (recording.song.thumbnailUrl != null) {
			Picasso.with(this.context).load(recording.song.thumbnailUrl).fit().centerCrop().placeholder(R.drawable.default_picture).into(this.thumbnail);
		} else {
			Picasso.with(this.context).load(R.drawable.default_picture).fit().centerCrop().into(this.thumbnail);
		}
	}

	/**
	 * Starts playback of the bound recording only when its backing audio is on disk. If the file
	 * is missing, nothing happens beyond stopping the current playback.
	 */
	final void playRecording() {
		// Check for play duet
		if (recording.performanceType != null && "DUET".compareTo(recording.performanceType) == 0) {
			MainActivity.instance.stopPlayback();
			// The duet beat is keyed by originalRecording. For example, "x1" gives appDataPath +
			// "beatforduet/x1.mp3", which is stored in localDuetSongUrl before opening.
			if (Utils.fileExists(MainActivity.appDataPath + "beatforduet/" + recording.originalRecording + ".mp3")) {
				recording.localDuetSongUrl = MainActivity.appDataPath + "beatforduet/" + recording.originalRecording + ".mp3";
				openRecording();
			}
		} else {
			MainActivity.instance.stopPlayback();
			// A pitch-shifted song is cached under a name with the shift appended. Song id "abc"
			// with pitchShift 2 looks for "tempYoutubeMP3/abc#2.mp3", while shift 0 looks for
			// "tempYoutubeMP3/abc.mp3".
			if (recording.song.pitchShift == 0) {
				if (Utils.fileExists(MainActivity.appDataPath + "tempYoutubeMP3/" + recording.song._id + ".mp3")) {
					recording.song.localSongUrl = MainActivity.appDataPath + "tempYoutubeMP3/" + recording.song._id + ".mp3";
					openRecording();
				}
			} else if (Utils.fileExists(MainActivity.appDataPath + "tempYoutubeMP3/" + recording.song._id + "#" + recording.song.pitchShift + ".mp3")) {
				recording.song.localSongUrl = MainActivity.appDataPath + "tempYoutubeMP3/" + recording.song._id + "#" + recording.song.pitchShift + ".mp3";
				openRecording();
			}
		}
	}

	/**
	 * Opens the player once the vocal file is confirmed on disk, and sets a missing
	 * performanceType to SOLO. All three branches end the same way. The first branch, taken on
	 * Jelly Bean or later with mixing supported and a camera recording, also sets isConvertToMp4
	 * when the video path's extension is mp4.
	 */
	private void openRecording(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && MainActivity.mixingSupported) {
			if ("CAMERA_RECORDING".compareTo(this.recording.typeRecoring) == 0) {
				if (MimeTypeMap.getFileExtensionFromUrl(recording.localVideoUrl).compareTo("mp4") == 0) {
					recording.isConvertToMp4 = true;
				}
				if (recording.performanceType == null) {
					recording.performanceType = "SOLO";
				}
				if (new File(recording.vocalUrl).exists()) {
					((MainActivity) this.context).openPlayer(recording);
				} else {
					// A missing vocal file marks a stale record: the user is shown a toast, the
					// provider row is deleted and deleteFile is called on the recorded path.
					Utils.showToastById(context, R.string.recordingIsNotExisted);
					final Uri uri = Uri.parse(IkaraContentProvider.recordingsUri + "/" + recording._id);
					context.getContentResolver().delete(uri, null, null);
					Utils.deleteFile(recording.vocalUrl);
				}
			} else {
				if (recording.performanceType == null) {
					recording.performanceType = "SOLO";
				}
				final String localFile = recording.vocalUrl;
				if (new File(localFile).exists()) {
					((MainActivity) this.context).openPlayer(recording);
				} else {
					Utils.showToastById(context, R.string.recordingIsNotExisted);
					final Uri uri = Uri.parse(IkaraContentProvider.recordingsUri + "/" + recording._id);
					this.context.getContentResolver().delete(uri, null, null);
					Utils.deleteFile(recording.vocalUrl);
				}
			}
		} else {
			if (recording.performanceType == null) {
				recording.performanceType = "SOLO";
			}
			final String localFile = recording.vocalUrl;
			if (new File(localFile).exists()) {
				((MainActivity) context).openPlayer(recording);
			} else {
				Utils.showToastById(context, R.string.recordingIsNotExisted);
				final Uri uri = Uri.parse(IkaraContentProvider.recordingsUri + "/" + recording._id);
				context.getContentResolver().delete(uri, null, null);
				Utils.deleteFile(recording.vocalUrl);
			}
		}
	}
}
