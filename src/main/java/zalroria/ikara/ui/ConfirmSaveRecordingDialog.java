/*
 * Asks whether to keep a recording that has just finished, while a counter on screen counts up
 * from a value returned by Utils.randomInt(75, 90), once every 100 ms for ten steps. The yes
 * button sets confirmed and the no button clears it, and both then call dismiss. Dismiss deletes
 * the recording's local files and closes the player when the user declined, or hands the recording
 * on to be finished when the user accepted. The context must be a PlayerActivity, because dismiss
 * casts it. A static flag stops a second instance from showing while one is up.
 */
package zalroria.ikara.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import zalroria.ikara.R;
import zalroria.ikara.common.Utils;

public class ConfirmSaveRecordingDialog extends Dialog {
    private Context activity;

    private TextView counterText;

    private boolean confirmed;

    /**
     * Static, so it is shared by every instance. show() returns early while it is true. The yes
     * button, dismiss and onDetachedFromWindow set it back to false.
     */
    private static boolean showing = false;

    private Handler handler = new Handler();

    private int tickCount = 0;

    private int displayedCount = 0;

    /**
     * Each run shows displayedCount and then increments it, then reposts itself, up to ten runs.
     * For a start of 80 the screen shows 80 through 89. The eleventh run posts nothing, so the
     * counting stops.
     */
    final Runnable ticker = new Runnable() {
        public void run() {
            if (tickCount < 10) {
                tickCount++;
                counterText.setText(String.valueOf(displayedCount++));
                handler.postDelayed(this, 100);
            } else {
                handler.removeCallbacks(ticker);
            }
        }
    };

    public ConfirmSaveRecordingDialog(Context context) {
        super(context);
        activity = context;
        // Colour 0 is fully transparent, so only what the inflated layout draws is visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        displayedCount = Utils.randomInt(75, 90);

        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setCanceledOnTouchOutside(true);

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout parent = (LinearLayout) li.inflate(R.layout.confirm_save_recording_dialog, null);
        this.setContentView(parent);

        final Button beforeBtn = (Button) parent.findViewById(R.id.yes_btn);
        final Button afterBtn = (Button) parent.findViewById(R.id.no_btn);
        parent.findViewById(R.id.btn_close);
        counterText = (TextView) parent.findViewById(R.id.counter);

        // The first number appears 100 ms after construction, not at once.
        handler.postDelayed(ticker, 100);

        beforeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showing = false;

                try {
                    confirmed = true;
                } catch (Exception ex) {
                    Utils.logException(ex);
                }
                // If dismiss throws, hide() only makes the window invisible and does not run the
                // cleanup in the overridden dismiss.
                try {
                    ConfirmSaveRecordingDialog.this.dismiss();
                } catch (Exception ex) {
                    ConfirmSaveRecordingDialog.this.hide();
                }
            }
        });
        afterBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirmed = false;
                try {
                    ConfirmSaveRecordingDialog.this.dismiss();
                } catch (Exception ex) {
                    ConfirmSaveRecordingDialog.this.hide();
                }
            }
        });
    }

    @Override
    public void show() {
        if (showing == true) {
            return;
        }

        super.show();
        showing = true;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        showing = false;
        handler.removeCallbacks(ticker);
        PlayerActivity pa = ((PlayerActivity) activity);
        // Captures the user's choice before the branches below, so the camera listener receives
        // it.
        boolean temp = confirmed;
        // Declined: removes the vocal file, the recording's video file and the player's local
        // video file.
        if (!confirmed) {
            Utils.deleteFile(MainActivity.ikaraPlayer.currentRecording.vocalUrl);
            Utils.deleteFile(MainActivity.ikaraPlayer.currentRecording.localVideoUrl);
            Utils.deleteFile(MainActivity.ikaraPlayer.localVideoPath);
        }
        pa.inBackground = true;
        if (MainActivity.ikaraPlayer.audioRecorder != null) MainActivity.ikaraPlayer.audioRecorder.stop();
        // compareTo returning 0 means the strings are equal. For camera recordings the capture is
        // stopped and finished, and a listener carrying the choice takes over. For other
        // recordings the recording is finished only when confirmed, and currentRecording is
        // cleared either way.
        if ("CAMERA_RECORDING".compareTo(MainActivity.ikaraPlayer.currentRecording.typeRecoring) == 0){
            if(MainActivity.ikaraPlayer.cameraCapture != null){
                MainActivity.ikaraPlayer.cameraCapture.stopRecording();
                MainActivity.ikaraPlayer.cameraCapture.finishRecording();
                MainActivity.ikaraPlayer.cameraCapture.setOnlineListener(pa.new CameraGlutinatorListener(temp));

            }
        } else {
            if (confirmed) MainActivity.ikaraPlayer.finishRecording();
            MainActivity.ikaraPlayer.currentRecording = null;
        }


        pa.hideHint();
        // Declined recordings close the player screen as well as the dialog.
        if (!confirmed) {
            ((PlayerActivity) activity).finish();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        showing = false;
    }
}
