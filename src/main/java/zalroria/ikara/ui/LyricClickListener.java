/*
 * Handles a tap in the lyric list shown by LyricsDialog. The tapped position indexes song.lyrics,
 * so the dialog's adapter must list those lyrics in the same order. A song whose status differs
 * from Song.NORMAL is stored through AppUtils.insertSong first; then the dialog is closed and
 * MainActivity.queueSong receives the same Song object.
 */
package zalroria.ikara.ui;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import zalroria.ikara.common.AppUtils;
import zalroria.ikara.serializable.Song;

/**
 * Selects the clicked lyric for the song and queues the song.
 */
final class LyricClickListener implements AdapterView.OnItemClickListener {

    /**
     * Instance of {@link LyricsDialog}.
     */
    final LyricsDialog dialog;

    /** The song. */
    private final Song song;

    /** The activity. */
    private final MainActivity activity;

    /**
     * Instantiates {@code LyricClickListener}.
     */
    LyricClickListener(LyricsDialog dialog, Song song, MainActivity activity) {
        this.dialog = dialog;
        this.song = song;
        this.activity = activity;
    }

    /** {@inheritDoc} */
    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The lyric is set on the song before the insert, so the insert sees the chosen lyric.
        this.song.selectedLyric = this.song.lyrics.get(position);
        if (this.song.status != Song.NORMAL) {
            Context context = this.activity;
            Song song = this.song;
            AppUtils.insertSong(context, song);
        }
        try {
            // If dismiss throws, hide is used instead, so the listener still reaches queueSong.
            this.dialog.dismiss();
        } catch (Exception e) {
            this.dialog.hide();
        }
        this.activity.queueSong(this.song);
    }
}
