/*
 * Pops up a list of lyric-related actions for a song, built by LyricDialogViewRowAdapter, and
 * dismisses itself after any tap. Three row ids start further work: opening the lyrics editor, a
 * ChooseLyricDialog or a RateLyricDialog. show, dismiss and onDetachedFromWindow maintain a static
 * flag so a second instance is not shown while one is up.
 */
package zalroria.ikara.ui;

import zalroria.ikara.R;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import zalroria.ikara.adapter.LyricDialogViewRowAdapter;
import zalroria.ikara.serializable.Song;

public class LyricViewDialog extends Dialog {
    private Context context;
    // Shared by all instances so that only one lyric dialog is shown at a time
    private static boolean showing = false;

    public LyricViewDialog(final Context context, final Song song) {
        super(context);
        this.context = context;
        this.setCanceledOnTouchOutside(true);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window background is transparent so that only the inflated list layout is visible.
        this.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        final LinearLayout view = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.list_dialog, null);
        final ListView listView = (ListView) view.findViewById(R.id.view_recording_listView);
        listView.setAdapter(new LyricDialogViewRowAdapter(context, song));
        this.setContentView(view);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
                // The editor is started from MainActivity.instance, so its result returns to
                // MainActivity under REQUEST_CODE_LYRICS_EDITOR even when this dialog sits on a
                // PlayerActivity. Playback is stopped and the current recording cleared first, and
                // the PlayerActivity is finished afterwards.
                if (id == 9) {
                    MainActivity.instance.lyricsShowing = false;
                    if (context instanceof PlayerActivity) {
                        ((PlayerActivity) context).stopPlayback();
                    }
                    MainActivity.ikaraPlayer.currentRecording = null;
                    final Intent i = new Intent(context, LyricsEditorActivity.class);
                    i.putExtra("song", song);
                    MainActivity.instance.startActivityForResult(i, MainActivity.REQUEST_CODE_LYRICS_EDITOR);
                    MainActivity.ikaraPlayer.stopPlayback();
                    if (context instanceof PlayerActivity) {
                        ((PlayerActivity) context).finish();
                    }
                }
                if (id == 10) {
                    new ChooseLyricDialog(context, song).show();
                }
                if (id == 16) {
                    new RateLyricDialog(context, song).show();
                }
                // Runs for every row, including ids that trigger no action.
                LyricViewDialog.this.dismiss();
            }
        });
    }

    @Override
    public void show() {
        // A call made while another instance is showing is ignored, not queued.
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
        // Clears the flag even when the window goes away without dismiss being called.
        super.onDetachedFromWindow();
        showing = false;
    }
}
