/*
 * Shows a popup menu of actions for a song or recording, with its rows supplied by
 * PlayerDialogViewRowAdapter for the given menu type. A click is dispatched on the row id to start
 * the lyrics editor, open lyric, info or share dialogs, sing, download, open or delete the
 * recording, start a conversion, or switch fragments. The dialog then dismisses itself. A static
 * flag lets only one of these dialogs be shown at a time across all instances.
 */
package zalroria.ikara.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.File;

import zalroria.ikara.R;
import zalroria.ikara.adapter.PlayerDialogViewRowAdapter;
import zalroria.ikara.common.Converter;
import zalroria.ikara.common.DownloadRecording;
import zalroria.ikara.common.Utils;
import zalroria.ikara.common.db.IkaraContentProvider;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.Song;

public class PlayerViewDialog extends Dialog{

	/**
	 * This flag is shared by all instances, so while any one of these dialogs is showing, show()
	 * on another does nothing.
	 */
	private static boolean showing = false;
	private MainActivity activity;
	
	@Override
	public void show() {
		if(showing != true){
			super.show();
			showing = true;
		}
	}
	
	@Override
	public void dismiss() {
		super.dismiss();
		showing = false;
	}

	/**
	 * The flag is cleared here as well, so a window removed without dismiss() cannot leave the
	 * flag set and block later dialogs.
	 */
	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		showing = false;
	}
	
	public PlayerViewDialog(final MainActivity activity, int menuType, final Song song,final Recording recording) {
		super(activity);
		this.activity  = activity;
		this.setCanceledOnTouchOutside(true);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.popup_menu, null);
		ListView list = (ListView)layout.findViewById(R.id.menuListView);
		list.setAdapter(new PlayerDialogViewRowAdapter(activity, menuType, song, recording));
		
		this.setContentView(layout);
		AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Dispatch uses the row id from the adapter, not the position; the checks are
				// separate ifs, but the ids differ, so at most one branch runs.
				if(id == 9){
					// Playback is shut down before the editor opens: the manager is deactivated,
					// and a camera recording has its camera released. Playback is stopped and the
					// current recording cleared, and only then is the editor launched for a
					// result.
					MainActivity.playbackManager.active = false;
					if(MainActivity.playbackManager.currentRecording != null && "CAMERA_RECORDING".compareTo(MainActivity.playbackManager.currentRecording.typeRecoring)==0){
						MainActivity.ikaraPlayer.cameraCapture.releaseCamera();
					}
					activity.stopPlayback();
					MainActivity.playbackManager.currentRecording = null;
					Intent lyricEditorView = new Intent(activity, LyricsEditorActivity.class);
					lyricEditorView.putExtra("song", song);
					activity.startActivityForResult(lyricEditorView,MainActivity.REQUEST_CODE_LYRICS_EDITOR);
					MainActivity.playbackManager.stop();
					
				}
				if (id == 10) {
					new ChooseLyricDialog(activity, song).show();
				}
				if (id == 16) {
					new RateLyricDialog(activity, song).show();
				}
				if (id == 7) {
					activity.sing(recording, "NORMAL");
				}
				if (id == 18) {
					new DownloadRecording(activity)
					.download(recording, "","mp3");
				}
				if (id == 17) {
					// A recording without a vocal path cannot be opened, so the user only gets a
					// toast.
					if(recording.vocalUrl != null){
						File f = new File(recording.vocalUrl);
						boolean isExisted = f.exists();
						if(isExisted){
							activity.openPlayer(recording);
						}else{
							Utils.showToastById(activity, R.string.recordingIsNotExisted);
							Uri uri = Uri.parse(IkaraContentProvider.recordingsUri
									+ "/"
									+ recording._id);
							activity.getContentResolver().delete(
									uri, null,
									null);
							Utils.deleteFile(recording.vocalUrl);
						}
					}else{
						Utils.showToast(activity,"KHÔNG THỂ CHỈNH SỬA BÀI THU NÀY");
					}
				}
				// The row and the file are deleted only after the user confirms; the negative
				// button does nothing.
				if (id == 4) {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setMessage(R.string.confirmDeleting);
					builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Uri uri = Uri.parse(IkaraContentProvider.recordingsUri + "/" + recording._id);
							activity.getContentResolver().delete(uri, null, null);
							Utils.deleteFile(recording.vocalUrl);
						}
					});
					builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.show();
				}
				
				if (id == 8) {
					// A conversion starts only when no song is current; otherwise the toast names
					// the current recording's song, with "thu" used when there is no recording or
					// song.
					if (!MainActivity.hasCurrentSong()){
						new Converter().start(activity, recording);
					} else {
						Recording r = activity.getCurrentRecording();
						String songName = "thu";
						if(r != null && r.song != null){
							songName = r.song.songName;
						}
						Utils.showToast(activity, String.format(activity.getResources().getString(R.string.waitForConverting2), songName));
					}
				}
				if (id == 11) {
					// A recording with status 1 only gets a toast. Otherwise the info dialog opens
					// unless another recording is pending upload. The options menu is invalidated
					// in every case.
					if (recording.status == 1){
						Utils.showToastById(activity, R.string.waitForConverting);
					} else{
						if (!MainActivity.hasCurrentRecording()) {
							new RecordingInfoDialog(activity,recording).show();
						}
						else {
							Utils.showToast(activity, String.format(activity.getResources().getString(R.string.waitForUploading), activity.getPendingRecording().song.songName));
						}
					}
					activity.supportInvalidateOptionsMenu();
				}
				if (id == 12) {
					new ShareViewDialog(activity, recording).show();
				}
				if(id == 19){
					activity.showFragment(10);
					activity.supportInvalidateOptionsMenu();
				}
				// The dialog closes after every click, including ids that match no branch.
				PlayerViewDialog.this.dismiss();
			}
		};
		list.setOnItemClickListener(listener);
	}
}
