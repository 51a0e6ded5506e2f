/*
 * Dispatches a tap in a recording's context menu by the item's id to its action: editing, viewing
 * or rating lyrics, playing, downloading, editing, deleting, converting or uploading the
 * recording, more options, or refreshing the player. Each id is checked with its own if, and the
 * menu dialog is dismissed after every tap, even one whose id matches no item.
 */
package zalroria.ikara.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.AdapterView;

import java.io.File;

import zalroria.ikara.ContextMenuItem;
import zalroria.ikara.common.db.IkaraContentProvider;
import zalroria.ikara.R;
import zalroria.ikara.common.AppUtils;
import zalroria.ikara.common.DownloadDialogHelper;
import zalroria.ikara.common.RecordingConverter;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.Song;

final class RecordingMenuClickListener implements AdapterView.OnItemClickListener {

	private final MainActivity activity;
	private final Song song;
	private final Recording recording;
	final RecordingMenuDialog dialog;

	RecordingMenuClickListener(RecordingMenuDialog d, MainActivity a, Song s, Recording r) {
		dialog = d;
		activity = a;
		song = s;
		recording = r;
	}

	public final void onItemClick(AdapterView<?> parentView, View v, int position, long resourceId) {
		// The id compared is the adapter's row id, not the list position.
		if (resourceId == ContextMenuItem.EDIT_LYRICS) {
			Intent myIntent = new Intent(activity, LyricsEditorActivity.class);
			myIntent.putExtra("song", song);
			activity.startActivityForResult(myIntent, MainActivity.songRequestCode);
			activity.stopPlayback();
		}
		if (resourceId == ContextMenuItem.VIEW_LYRICS) {
			LyricsDialog lyricsDialog = new LyricsDialog(activity, song);
			lyricsDialog.show();
		}
		if (resourceId == ContextMenuItem.RATE_LYRICS) {
			RateLyricsDialog rateLyricsDialog = new RateLyricsDialog(activity, song);
			rateLyricsDialog.show();
		}
		if (resourceId == ContextMenuItem.PLAY) {
			activity.playRecordingWithAd(recording);
		}
		if (resourceId == ContextMenuItem.DOWNLOAD) {
			DownloadDialogHelper downloadDialogHelper = new DownloadDialogHelper(activity);
			downloadDialogHelper.downloadVocal(recording, "", "mp3");
		}
		if (resourceId == ContextMenuItem.EDIT_RECORDING) {
			if (recording.vocalUrl != null) {
				File fx = new File(recording.vocalUrl);
				// A recording whose vocal file is gone is removed from the database as in a
				// confirmed delete, with a toast; otherwise it opens in the player.
				if (!fx.exists()) {
					AppUtils.showToastRes(activity, R.string.recordingIsNotExisted);
					Uri recordingUri = Uri.parse(IkaraContentProvider.recordingsUri + "/" + recording._id);
					activity.getContentResolver().delete(recordingUri, null, null);
					AppUtils.deleteFile(recording.vocalUrl);
				} else {
					activity.playRecording(recording);
				}
			} else {
				// Without a local vocal path, a fixed toast message is shown instead.
				AppUtils.showToast(activity, "KH\u00d4NG TH\u1ec2 CH\u1ec8NH S\u1eecA B\u00c0I THU N\u00c0Y");
			}
		}
		if (resourceId == ContextMenuItem.DELETE) {
			AlertDialog.Builder adb = new AlertDialog.Builder(activity);
			adb.setMessage(R.string.confirmDeleting);
			// Deletion happens only from the Yes button; No uses a handler with an empty body.
			DialogInterface.OnClickListener okListener = new DeleteRecordingListener(this, recording, activity);
			adb.setNegativeButton(R.string.no, new CancelDeleteListener(this));
			adb.setPositiveButton(R.string.yes, okListener);
			adb.show();
		}
		if (resourceId == ContextMenuItem.CONVERT) {
			// Only one conversion runs at a time: while a current song is set, the user is told
			// which recording must finish first, with a fallback name when it has no song.
			if (!MainActivity.hasCurrentSong()) {
				RecordingConverter converter = new RecordingConverter();
				converter.start(activity, recording);
			} else {
				Recording cr = activity.getCurrentRecording();
				String songName = "thu";
				if (cr != null && cr.song != null) {
					songName = cr.song.songName;
				}
				AppUtils.showToast(activity, String.format(activity.getResources().getString(R.string.waitForConverting2), songName));
			}
		}
		if (resourceId == ContextMenuItem.UPLOAD) {
			// A recording whose status is 1 is not uploaded; the user gets the wait-for-converting
			// message instead.
			if (recording.status == 1) {
				AppUtils.showToastRes(activity, R.string.waitForConverting);
			} else {
				// Likewise only one upload runs at a time; the pending recording's song name fills
				// the message.
				if (!MainActivity.hasCurrentRecording()) {
					UploadRecordingDialog uploadRecordingDialog = new UploadRecordingDialog(activity, recording);
					uploadRecordingDialog.show();
				} else {
					Recording cr = activity.getPendingRecording();
					AppUtils.showToast(activity, String.format(activity.getResources().getString(R.string.waitForUploading), cr.song.songName));
				}
			}
			// An interstitial is shown, if loaded, after any upload tap, whichever branch ran.
			activity.showInterstitialIfLoaded();
		}
		if (resourceId == ContextMenuItem.RECORDING_OPTIONS) {
			RecordingContextDialog d = new RecordingContextDialog(activity, recording);
			d.show();
		}
		if (resourceId == ContextMenuItem.REFRESH) {
			activity.refreshPlayerFragment();
			activity.showInterstitialIfLoaded();
		}
		dialog.dismiss();
	}
}
