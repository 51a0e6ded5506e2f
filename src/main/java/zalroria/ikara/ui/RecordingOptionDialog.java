/*
 * Pops up a titleless list of actions over a PlayerActivity and applies the chosen one to the
 * shared player state in MainActivity.ikaraPlayer. The item id chooses the action. Id 32 stops the
 * current take, deletes its files and starts the same performance type again. Id 33 stops playback
 * and finishes an audio recording once the recorder position passes 60000. Id 34 deletes the
 * take's files and closes the player screen. After the switch the dialog dismisses itself. A
 * static showing flag, cleared on dismiss and on detach, keeps a second instance from appearing
 * while one is up.
 */
package zalroria.ikara.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import zalroria.ikara.R;
import zalroria.ikara.adapter.RecordingOptionMenuAdapter;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.Recording;

public class RecordingOptionDialog extends Dialog {
	/**
	 * Static, so it is shared by every instance; set in show() and cleared in dismiss() and
	 * onDetachedFromWindow().
	 */
	private static boolean showing = false;
    Recording recording;
    Context context;
	/**
	 * The click handler casts context to PlayerActivity, so the dialog expects to be built with
	 * that activity.
	 */
	public RecordingOptionDialog(Context context, Recording showDialogRecording) {
		super(context);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCanceledOnTouchOutside(true);
		recording = showDialogRecording;
        this.context = context;
		this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.option_dialog_recording, null);
		ListView lv = (ListView) view.findViewById(R.id.list_view);

		RecordingOptionMenuAdapter adapter = new RecordingOptionMenuAdapter(context);
		lv.setAdapter(adapter);
		this.setContentView(view);

		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The id comes from RecordingOptionMenuAdapter's item ids.
				switch ((int) id) {
				case 32:
                    // Any exception in this restart sequence is printed, and the dialog is still
                    // dismissed below.
                    try{
                        ((PlayerActivity)RecordingOptionDialog.this.context).inBackground = true;
                        ((PlayerActivity)RecordingOptionDialog.this.context).karaokeDisplay.reset();
                        // The recording flag is cleared before the recorder is stopped.
                        MainActivity.ikaraPlayer.recording = false;
                        if (MainActivity.ikaraPlayer.audioRecorder != null) {
                            MainActivity.ikaraPlayer.audioRecorder.stop();
                        }

                        // Camera capture is stopped only for the CAMERA_RECORDING type; other
                        // types stop only the audio recorder.
                        if ("CAMERA_RECORDING".compareTo(MainActivity.ikaraPlayer.currentRecording.typeRecoring) == 0) {
                            MainActivity.ikaraPlayer.cameraCapture.stopRecording();

                        }

                        // The vocal file is removed both with and without the ".wav" suffix, along
                        // with the recording's video and the player's local video.
                        Utils.deleteFile(MainActivity.ikaraPlayer.currentRecording.vocalUrl + ".wav");
                        Utils.deleteFile(MainActivity.ikaraPlayer.currentRecording.vocalUrl);
                        Utils.deleteFile(MainActivity.ikaraPlayer.currentRecording.localVideoUrl);
                        Utils.deleteFile(MainActivity.ikaraPlayer.localVideoPath);

                        // The type is copied onto the player before stopPlayback, while
                        // currentRecording still holds it.
                        MainActivity.ikaraPlayer.recordingType = MainActivity.ikaraPlayer.currentRecording.typeRecoring;
                        MainActivity.ikaraPlayer.stopPlayback();

                        ((PlayerActivity)RecordingOptionDialog.this.context).countdownValue = 3;
                        ((PlayerActivity)RecordingOptionDialog.this.context).lyricsLayout.setVisibility(View.GONE);
                        // For a duet retake the singer part is swapped ("f" becomes "m", anything
                        // else becomes "f"), the id is reset to originalRecording, and the current
                        // song is attached before the duet restarts with the same type.
                        if ("DUET".compareTo(MainActivity.ikaraPlayer.performanceType) == 0) {
                            if (MainActivity.ikaraPlayer.currentRecording.sex != null) {
                                if (MainActivity.ikaraPlayer.currentRecording.sex.compareTo("f") == 0) {
                                    MainActivity.ikaraPlayer.currentRecording.sex = "m";
                                } else {
                                    MainActivity.ikaraPlayer.currentRecording.sex = "f";
                                }
                            }
                            MainActivity.ikaraPlayer.currentRecording.recordingId = MainActivity.ikaraPlayer.currentRecording.originalRecording;
                            MainActivity.ikaraPlayer.currentRecording.song = MainActivity.ikaraPlayer.currentSong;
                            MainActivity.ikaraPlayer.startDuetRecording(MainActivity.ikaraPlayer.currentRecording, MainActivity.ikaraPlayer.currentRecording.typeRecoring);

                        }
                        // ASK4DUET restarts as a plain song recording of the current song with the
                        // same type.
                        if ("ASK4DUET".compareTo(MainActivity.ikaraPlayer.performanceType) == 0) {
                            MainActivity.ikaraPlayer.startSongRecording(MainActivity.ikaraPlayer.currentSong, MainActivity.ikaraPlayer.currentRecording.typeRecoring);
                        }
                        // SOLO replays the current song with the second argument true.
                        if ("SOLO".compareTo(MainActivity.ikaraPlayer.performanceType) == 0) {
                            MainActivity.ikaraPlayer.playSong(MainActivity.ikaraPlayer.currentSong, true);
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }


					break;
				case 33:
					// Finishing is allowed only past a recorder position of 60000; below that, the
					// unable_to_finish toast is shown instead.
					if(MainActivity.ikaraPlayer.audioRecorder.getCurrentPosition()>60000) {
                        ((PlayerActivity)RecordingOptionDialog.this.context).inBackground = true;
                        ((PlayerActivity)RecordingOptionDialog.this.context).wasPlaying = false;
                        ((PlayerActivity)RecordingOptionDialog.this.context).stopPlayback();
                        // Only audio recordings go on to finishRecording; other types just stop
                        // playback.
                        if ("AUDIO_RECORDING".compareTo(MainActivity.ikaraPlayer.currentRecording.typeRecoring) == 0) {
                            MainActivity.ikaraPlayer.finishRecording();
                        }
                    }else{
						Utils.showToast(context,context.getString(R.string.unable_to_finish));
                    }
					break;
				case 34:
                    ((PlayerActivity)RecordingOptionDialog.this.context).inBackground = true;
                    ((PlayerActivity)RecordingOptionDialog.this.context).stopPlayback();
					// Discarding deletes the same files as a restart, then clears currentRecording
					// so no later code refers to the deleted take.
					Utils.deleteFile(MainActivity.ikaraPlayer.currentRecording.vocalUrl + ".wav");
					Utils.deleteFile(MainActivity.ikaraPlayer.currentRecording.vocalUrl);
					Utils.deleteFile(MainActivity.ikaraPlayer.currentRecording.localVideoUrl);
					Utils.deleteFile(MainActivity.ikaraPlayer.localVideoPath);
					MainActivity.ikaraPlayer.recording = false;
					MainActivity.ikaraPlayer.currentRecording = null;
					((PlayerActivity)RecordingOptionDialog.this.context).finish();

					break;
				default:
					break;
				}
                // If dismiss throws, the dialog is hidden instead, so it still leaves the screen.
                try {
                    RecordingOptionDialog.this.dismiss();
                } catch (Exception er) {
                    RecordingOptionDialog.this.hide();
                }
			}
		});
	}

	/**
	 * Does nothing while another instance is showing.
	 */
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
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		showing = false;
	}

}
