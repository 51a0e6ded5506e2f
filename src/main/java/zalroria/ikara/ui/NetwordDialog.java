/*
 * Dialog shown when the server connection fails, with the upgrade button hidden and an exit button
 * that dismisses it; a static flag keeps a second instance from being shown while one is up, and
 * every dismiss resets the server address.
 */
package zalroria.ikara.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import zalroria.ikara.R;
import zalroria.ikara.common.Server;

public class NetwordDialog extends Dialog {

    /**
     * Static, so it is shared by all instances; set by show and cleared by dismiss and on detach.
     */
    private static boolean isShowing = false;

    public NetwordDialog(Context context) {
        super(context);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setCanceledOnTouchOutside(true);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        this.setContentView(R.layout.share_progress_dialog);

        TextView txtMsg = ((TextView) findViewById(R.id.progress_dialog_text_tv));
        txtMsg.setText("Ikara kết nối máy chủ không thành công! Bạn nên refresh lại trang!");

        Button btnUpgrade = (Button) findViewById(R.id.progress_dialog_upgrade_btn);
        btnUpgrade.setVisibility(View.GONE);

        Button btnExit = (Button) findViewById(R.id.progress_dialog_exit_btn);
        btnExit.setText(context.getString(R.string.exit));
        btnExit.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                dismiss();
            }
        });
    }


    @Override
    public void show() {
        // Calls made while any instance is showing are ignored.
        if (!isShowing) {
            super.show();
            isShowing = true;
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
        isShowing = false;
        // Runs on every dismiss, including the exit button, so the app returns to this fixed
        // server address.
        Server.setServer("https://www.karaoke-server.example");
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isShowing = false;
    }

}
