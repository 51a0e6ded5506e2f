/*
 * Dialog listing a song's lyric versions; picking one stores it as the song's selected lyric,
 * saves the song when needed, closes the dialog and opens the song in the screen that fits the
 * calling context.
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
import zalroria.ikara.adapter.ChooseLyricDialogViewRowAdapter;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.Song;

public class ChooseLyricDialog extends Dialog {

    public ChooseLyricDialog(final Context context, final Song song) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(true);

        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout)inflater.inflate(R.layout.dialog_choose_lyric, null);

        final ListView listView = (ListView)layout.findViewById(R.id.listView);

        ChooseLyricDialogViewRowAdapter adapter = new ChooseLyricDialogViewRowAdapter(context, song.lyrics);

        listView.setAdapter(adapter);

        setContentView(layout);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The song is saved only when its status differs from Song.NORMAL.
                song.selectedLyric = song.lyrics.get(position);
                if(song.status != Song.NORMAL) {
                    Utils.saveSong(context, song);
                }
                // If dismiss throws, the dialog is hidden instead, so the song still opens.
                try {
                    ChooseLyricDialog.this.dismiss();
                }
                catch (final Exception ex) {
                    hide();
                }

                // A dialog shown from EditLyricForDuetActivity reopens the song there; from any
                // other context it goes to PlayerActivity.
                if((context instanceof EditLyricForDuetActivity) == true) {
                    EditLyricForDuetActivity.openSong(song);
                }
                else {
                    PlayerActivity.playSong(song);
                }
            }
        });

    }
}
