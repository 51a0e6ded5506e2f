/*
 * Shows a dialog promoting another app: a description, an open/get button, and a "later" button
 * that stays disabled during a countdown. The constructor posts countdownTask once. Each run
 * lowers secondsLeft, relabels laterButton and reposts itself, until the last run enables the
 * button and makes the dialog cancelable. The open button either launches the installed package
 * named by storeId or opens its store page, then dismisses.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import zalroria.ikara.R;
import zalroria.ikara.common.Utils;

public class ShowHotApp extends Dialog {
    private Context context;
    /**
     * new Handler() binds to the looper of the thread that builds the dialog, so countdownTask
     * runs on that thread.
     */
    private Handler handler = new Handler();
    /**
     * The first tick comes after 1 s. The runs then label the button 5, 4, 3, 2, 1, and the sixth
     * run enables it, about 6 seconds after construction.
     */
    private int secondsLeft = 6;
    Button laterButton;

    // Counts down once per second before the "later" button becomes usable
    final Runnable countdownTask = new Runnable() {

        @Override
        public void run() {
            if (secondsLeft > 1) {
                secondsLeft--;
                handler.postDelayed(countdownTask, 1000);
                laterButton.setText(context.getResources().getString(R.string.action_later) + "(" + secondsLeft + ")");
            } else {
                laterButton.setText(context.getResources().getString(R.string.action_later));
                laterButton.setEnabled(true);
                // Removes any queued copy of this runnable; this branch does not post itself
                // again, so the countdown stops here.
                handler.removeCallbacks(countdownTask);
                ShowHotApp.this.setCanceledOnTouchOutside(true);
                ShowHotApp.this.setCancelable(true);
            }
        }
    };

    public ShowHotApp(final Context context, String descripton, final boolean isInstalled, final String storeId) {
        super(context);
        this.context = context;

        // A transparent background and no dimming mean only the inflated layout is drawn over the
        // screen.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setCanceledOnTouchOutside(false);
        // Until the countdown ends, neither the back key nor an outside tap closes the dialog.
        this.setCancelable(false);

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        LinearLayout root = (LinearLayout) inflater.inflate(
                R.layout.show_hot_app_view, null);
        setContentView(root);
        Button yesButton = (Button) root
                .findViewById(R.id.btnFragmentCloseDialog);
        laterButton = (Button) root.findViewById(R.id.btnFragmentQuitBack);

        TextView description = (TextView) root.findViewById(R.id.txtAppDescription);
        description.setText(descripton);
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isInstalled comes from the caller. If the package has no launch intent, nothing
                // starts, but the dialog is still dismissed below.
                if (isInstalled) {
                    Intent LaunchIntent = context.getPackageManager()
                            .getLaunchIntentForPackage(storeId);
                    if (LaunchIntent != null) {
                        // NEW_TASK is required because context may not be an Activity.
                        LaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(LaunchIntent);
                    }
                } else {
                    Utils.openLink(context, "market://details?id=" + storeId);
                }
                try {
                    dismiss();
                } catch (Exception ex) {
                    hide();
                }
            }
        });

        // The first tick is posted for one second from now, and the button is disabled at once, so
        // it cannot be pressed before the countdown ends.
        handler.postDelayed(countdownTask, 1000);
        laterButton.setEnabled(false);
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    dismiss();
                } catch (Exception ex) {
                    hide();
                }
            }
        });
    }
}
