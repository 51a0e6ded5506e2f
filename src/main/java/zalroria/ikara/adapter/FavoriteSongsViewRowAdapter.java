/*
 * Fills rows of a song list with the song name, singer, uploader name, a compact view count and a
 * thumbnail. setSongs swaps the list and notifies the view, and getView recycles rows and binds
 * fresh listeners that look the song up again by position when clicked. Tapping the row opens
 * ChooseTypeRecordingActivity with the song, while the sing area and the sing button open a
 * SongDialog, which needs the context to be a MainActivity.
 */
package zalroria.ikara.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import zalroria.ikara.R;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.Song;
import zalroria.ikara.ui.ChooseTypeRecordingActivity;
import zalroria.ikara.ui.MainActivity;
import zalroria.ikara.ui.SongDialog;

public class FavoriteSongsViewRowAdapter extends BaseAdapter {

    /**
     * Per instance; each constructor sets it to the inflater of its own context.
     */
    private LayoutInflater inflater = null;

    /**
     * Empty until setSongs is called; setSongs keeps the given list object itself, so a null list
     * would make getCount throw.
     */
    private ArrayList<Song> songs = new ArrayList<Song>();

    private Context context;

    public FavoriteSongsViewRowAdapter(Context context) {
        super();
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public final void setSongs(ArrayList<Song> data) {
        this.songs = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return songs.size();
    }

    @Override
    public Object getItem(int position) {
        // A position at or past the end is logged and answered with null here, or 0 in getItemId,
        // instead of an exception.
        if (position < songs.size()) {
            return songs.get(position);
        }
        Log.e("UNKNOWN ERROR",
                "SearchViewRowAdapter.getItem(position=" + position + ") data.size() = "
                        + songs.size());
        return null;
    }

    @Override
    public long getItemId(int position) {
        if (position < songs.size()) {
            return position;
        }
        Log.e("UNKNOWN ERROR",
                "SearchViewRowAdapter.getItemId(position=" + position + ") data.size() = "
                        + songs.size());
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is used as is; every field below is overwritten for the new song, except
        // for an out-of-range position, where the old values stay.
        View vi = convertView;
        if (vi == null)
            vi = inflater.inflate(R.layout.favoriteview_songrow, parent, false);

        TextView songName = (TextView) vi.findViewById(R.id.songName);
        TextView singerName = (TextView) vi.findViewById(R.id.singerName);
        Button btnSing = (Button) vi.findViewById(R.id.btnSing);
        ImageView songIcon = (ImageView) vi.findViewById(R.id.songIcon);
        TextView counter = (TextView) vi.findViewById(R.id.counter);
        TextView ownerName = (TextView) vi.findViewById(R.id.ownerName);
        LinearLayout lnSing = (LinearLayout) vi.findViewById(R.id.ln1);

        if (position < songs.size()) {
            Song song = songs.get(position);
            songName.setText(song.songName);
            singerName.setText(song.singerName);

            // A missing owner or owner name shows the unknown-name string.
            if ((song.owner != null) && (song.owner.name != null)) {
                ownerName.setText(song.owner.name);
            } else {
                ownerName.setText(context.getResources().getString(R.string.unkown_name));
            }

            if (song.viewCounter != null) {
                // viewCounter is a string parsed as a double before compact formatting, so a
                // non-numeric value throws NumberFormatException; a null counter shows 0.
                double vCounter = Double.parseDouble(song.viewCounter);
                counter.setText(Utils.formatCompactNumber(vCounter));
            } else {
                counter.setText("0");
            }

            Picasso.with(context)
                    .load(song.thumbnailUrl)
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.default_placeholder)
                    .into(songIcon);
        } else {
            Log.e("UNKNOWN ERROR",
                    "SearchViewRowAdapter.getView(position=" + position + ") data.size() = "
                            + songs.size());
        }

        // These listeners call songs.get(position) when clicked, not when bound, so they read
        // whatever list is current at that moment, and an out-of-range position throws there.
        vi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ChooseTypeRecordingActivity.class);
                Bundle b = new Bundle();
                b.putSerializable("song", songs.get(position));
                intent.putExtras(b);
                context.startActivity(intent);
            }
        });
        lnSing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast to MainActivity and the dialog creation sit inside the try, so a
                // failure is logged through Utils instead of ending the click handler with an
                // exception.
                try {
                    new SongDialog((MainActivity) context, songs.get(position)).show();
                } catch (Exception e) {
                    Utils.logException(e);
                }
            }
        });
        btnSing.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    new SongDialog((MainActivity) context, songs.get(position)).show();
                } catch (Exception e) {
                    Utils.logException(e);
                }
            }
        });
        return vi;
    }
}
