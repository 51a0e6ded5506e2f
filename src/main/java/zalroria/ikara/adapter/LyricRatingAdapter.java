/*
 * Lists candidate lyrics in a choice dialog. Each row shows the lyric's average rating on a rating
 * bar, how many ratings it has, and its id. The lyric's privatedId also serves as the row id.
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

public final class LyricRatingAdapter extends BaseAdapter {
    private Context context;
    private List<Lyric> lyrics;
    private LayoutInflater inflater = null;
    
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
        return lyrics.get(position).privatedId;
    }
    
    public LyricRatingAdapter(final Context context, final List<Lyric> lyrics) {
        super();
        this.lyrics = lyrics;
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Rows are inflated without a parent and reused as is; every view is set below, so
            // nothing from an earlier lyric remains.
            convertView = inflater.inflate(R.layout.choose_lyric_dialog_row, null);
        }
        TextView privatedId = (TextView) convertView.findViewById(R.id.privateId);
        TextView textViewRatingsCount = (TextView) convertView.findViewById(R.id.textViewRatingsCount);
        RatingBar ratingBar = (RatingBar) convertView.findViewById(R.id.ratingBar1);
        Lyric lyric = lyrics.get(position);
        // The average is totalRating divided by ratingCount; for example, a total of 12 from 3
        // ratings shows 3. A lyric with no ratings shows 0, so no division by zero happens.
        if (lyric.ratingCount > 0) {
            ratingBar.setRating(lyric.totalRating / lyric.ratingCount);
        } else {
            ratingBar.setRating(0);
        }
        // The count is followed by the localized word for ratings from string resources.
        textViewRatingsCount.setText(lyric.ratingCount + " "
                + context.getResources().getString(R.string.ratings));
        privatedId.setText("MS: " + lyric.privatedId);
        return convertView;
    }
}
