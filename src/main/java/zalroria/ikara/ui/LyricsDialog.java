/*
 * Builds a dialog with no title from the context_dialog layout. Its list shows song.lyrics through
 * LyricRatingAdapter, and a LyricClickListener makes a row tap pick that lyric and queue the song.
 * The adapter and the listener read the same song.lyrics list, which keeps row positions and list
 * indices in step.
 */
package zalroria.ikara.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;

import zalroria.ikara.R;
import zalroria.ikara.adapter.LyricRatingAdapter;
import zalroria.ikara.serializable.Song;

/**
 * Dialog listing the lyrics of a song to choose from.
 */
public final class LyricsDialog extends Dialog {

    /**
     * Instantiates a new dialog.
     *
     * @param song
     *            the song
     */
    public LyricsDialog(MainActivity activity, Song song) {
        super(activity);
        // requestWindowFeature must run before setContentView, because the window feature cannot
        // be requested once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LayoutInflater inflater =
                (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout alertLayout = (LinearLayout) inflater.inflate(R.layout.context_dialog, null);
        ListView listView = (ListView) alertLayout.findViewById(R.id.listView1);

        listView.setAdapter(new LyricRatingAdapter(activity, song.lyrics));
        setContentView(alertLayout);

        listView.setOnItemClickListener(new LyricClickListener(this, song, activity));
    }

}
