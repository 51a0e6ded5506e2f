/*
 * Pops up a transparent, undimmed, title-less score dialog over MainActivity that flickers random
 * scores before stopping on the last one. Construction hides both score images and both buttons,
 * then starts scoreTicker, which redraws the score every 100 ms until the countdown field reaches
 * 10. autoHideTicker counts the same field back down once a second, shows the remaining seconds
 * and dismisses at zero. A static flag shared by every instance lets show do nothing while one
 * such dialog is up; dismiss and detaching from the window clear it.
 */
package zalroria.ikara.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import zalroria.ikara.R;
import zalroria.ikara.common.Utils;

public class ShowScoreDialog extends Dialog {

    private Handler handler = new Handler();
    /**
     * Static, so it spans all instances: show on a second dialog is ignored while another is
     * showing.
     */
    private static boolean showing = false;
    private TextView scoreText;
    private ImageView leftScoreImage;
    private ImageView rightScoreImage;
    /**
     * Shared by both tickers: scoreTicker raises it to 10 and autoHideTicker lowers it again.
     */
    private int countdown = 0;
    private TextView hintText;
    private MainActivity activity;

    public ShowScoreDialog(final MainActivity mainActivity) {
        super(mainActivity);
        activity = mainActivity;
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(true);

        LayoutInflater inflater = (LayoutInflater) mainActivity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(
                R.layout.show_score_popup_menu, null);
        setContentView(layout);
        Button yesButton = (Button) layout.findViewById(R.id.yesButton);
        Button noButton = (Button) layout.findViewById(R.id.noButton);
        layout.findViewById(R.id.scoreLayout);
        scoreText = (TextView) layout.findViewById(R.id.score);
        leftScoreImage = (ImageView) layout.findViewById(R.id.scoreLeft);
        rightScoreImage = (ImageView) layout.findViewById(R.id.scoreRight);
        hintText = (TextView) layout.findViewById(R.id.textView1);
        scoreText.setVisibility(View.VISIBLE);
        leftScoreImage.setVisibility(View.GONE);
        rightScoreImage.setVisibility(View.GONE);
        yesButton.setVisibility(View.GONE);
        noButton.setVisibility(View.GONE);
        hintText.setText("");
        // The first random score appears 100 ms after construction, even before show is called.
        handler.postDelayed(scoreTicker, 100);
        yesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(mainActivity, AccountActivity.class);
                mainActivity.startActivity(intent);
                // If dismiss throws, the dialog is hidden instead, so the button still makes it
                // disappear.
                try {
                    dismiss();
                } catch (Exception e) {
                    hide();
                }
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    dismiss();
                } catch (Exception e) {
                    hide();
                }

            }
        });
    }

    // Shows random scores for a short while before settling
    final Runnable scoreTicker = new Runnable() {
        public void run() {
            // Ten ticks 100 ms apart give about a second of flicker; at 10 no repost happens and
            // the last random value stays on screen.
            if (countdown < 10) {
                countdown++;
                scoreText.setVisibility(View.VISIBLE);
                leftScoreImage.setVisibility(View.GONE);
                rightScoreImage.setVisibility(View.GONE);
                scoreText.setText(String.valueOf(Utils.randomInt(75, 100)));
                handler.postDelayed(this, 100);
            }

        }

    };

    final Runnable autoHideTicker = new Runnable() {
        public void run() {
            if (countdown > 0) {
                countdown--;
                // Reposts itself every second until countdown reaches zero; the hint shows the
                // value after the decrement.
                handler.postDelayed(this, 1000);

                hintText.setText("Tự động ẩn sau " + countdown + " giây");
            } else {

                // Reached once countdown is zero, closing the dialog.
                dismiss();

            }

        }

    };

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
        // Stops any pending score tick, so it no longer updates the views after the dialog closes.
        handler.removeCallbacks(scoreTicker);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Also cleared here so a window torn down without dismiss does not block later shows.
        showing = false;
    }

}
