/*
 * Lists the Lyric versions offered in a selection dialog and shows each one's id, average rating
 * and rating count. The list is fixed when the adapter is built. The item id given to the list
 * view is the lyric's privatedId, not its position.
 */
package zalroria.ikara.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.List;

import zalroria.ikara.R;
import zalroria.ikara.serializable.Lyric;

public class ChooseLyricDialogViewRowAdapter extends BaseAdapter {

    private List<Lyric> lyrics;
    private LayoutInflater inflater;
    private Context context;

    public ChooseLyricDialogViewRowAdapter(Context context, List<Lyric> lyrics) {
        this.lyrics = lyrics;
        this.context = context;
        this.inflater = (LayoutInflater) (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE));
    }

    @Override
    public int getCount() {
        return lyrics.size();
    }

    @Override
    public Object getItem(int position) {
        return lyrics.get(position);
    }

    @Override
    public long getItemId(int position) {
        // A selection listener therefore receives the lyric's own id and can use it without
        // looking the lyric up again.
        return lyrics.get(position).privatedId;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // A recycled row is reused; a new one is inflated only when none is given.
        if (view == null) {
            view = inflater.inflate(R.layout.song_item_layout_view, null);
        }


        TextView title = (TextView) view.findViewById(R.id.title);
        TextView ratingCountTextView = (TextView) view.findViewById(R.id.rating_count);
        RatingBar ratingBar = (RatingBar) view.findViewById(R.id.rvAvg);

        final Lyric lyric = lyrics.get(position);
        // A lyric with no ratings shows an empty bar, which also avoids dividing by zero.
        if (lyric.ratingCount > 0) {
            ratingBar.setRating(lyric.totalRating / lyric.ratingCount);
        } else {
            ratingBar.setRating(0);
        }
        ratingCountTextView.setText(lyric.ratingCount + " " + context.getResources().getString(R.string.rating_count));

        // For example, privatedId 42 shows "MS: 42".
        title.setText("MS: " + lyric.privatedId);
        return view;
    }
}
