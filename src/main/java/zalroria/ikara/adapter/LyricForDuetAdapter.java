/*
 * Shows a song's lyric lines as a list for picking duet parts, with each row showing the line's
 * words joined into one string. A row is highlighted when its position is in the selected list and
 * coloured by which singer the line is assigned to. A caller sets the lyrics and selected
 * positions, then assigns a part to chosen lines with setSexForPositions. Each setter calls
 * notifyDataSetChanged so the list redraws. Part codes are relative to the current user's gender
 * in MainActivity.currentUser, so both the assignment and the colouring read it.
 */
package zalroria.ikara.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import zalroria.ikara.R;

import java.util.ArrayList;

import zalroria.ikara.serializable.Lyrics;
import zalroria.ikara.serializable.XmlLine;
import zalroria.ikara.serializable.XmlWord;
import zalroria.ikara.ui.ColorPickerPreference;
import zalroria.ikara.ui.MainActivity;

public class LyricForDuetAdapter extends BaseAdapter {
    private Lyrics lyrics;
    private LayoutInflater inflater = null;
    private Context context;
    TextView lyricView;
    /**
     * Positions are compared by value through indexOf when rows are drawn. The list passed to
     * setSelectedPositions replaces this reference rather than being copied.
     */
    private ArrayList<Integer> selectedPositions = new ArrayList<>();
    SharedPreferences preferences;

    public LyricForDuetAdapter(Context c, SharedPreferences preferences) {
        this.context = c;
        this.preferences = preferences;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public final void setLyrics(Lyrics data) {
        this.lyrics = data;
        notifyDataSetChanged();
    }

    public final void setSelectedPositions(ArrayList<Integer> data) {
        this.selectedPositions = data;
        notifyDataSetChanged();
    }

    /**
     * Maps a part choice to a line code: 1 is the user's own part, 3 the other part and 2 both
     * singers. For a user whose gender is "female", 1 stores "f" and 3 stores "m"; for any other
     * or unknown gender, 1 stores "m" and 3 stores "f". Other values change no line but still
     * redraw. Lyrics must already be set, and every position must fall within lyrics.lines.
     */
    public final void setSexForPositions(int sex, ArrayList<Integer> arrPostion) {
        if (sex == 1) {
            for (Integer position : arrPostion) {
                if (MainActivity.currentUser.gender != null && MainActivity.currentUser.gender.compareTo("female") == 0)
                    lyrics.lines.get(position).sex = "f";
                else
                    lyrics.lines.get(position).sex = "m";
            }
        }
        if (sex == 2) {
            for (Integer position : arrPostion) {
                lyrics.lines.get(position).sex = "b";
            }
        }
        if (sex == 3) {
            for (Integer position : arrPostion) {
                if (MainActivity.currentUser.gender != null && MainActivity.currentUser.gender.compareTo("female") == 0)
                    lyrics.lines.get(position).sex = "m";
                else
                    lyrics.lines.get(position).sex = "f";
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Reports zero rows until lyrics with a line list are set, so the list can be attached
        // before data arrives.
        return lyrics != null && lyrics.lines != null ? lyrics.lines.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        if (position < lyrics.lines.size()) {
            return lyrics.lines.get(position);
        } else {
            Log.e("UNKNOWN ERROR", "SearchViewRowAdapter.getItem(position=" + position + ") data.size() = " + lyrics.lines.size());
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        if (position < lyrics.lines.size()) {
            return position;
        } else {
            Log.e("UNKNOWN ERROR", "SearchViewRowAdapter.getItemId(position=" + position + ") data.size() = " + lyrics.lines.size());
            return 0;
        }

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        XmlLine currentNotification = lyrics.lines.get(position);
        // Each call inflates a new row and ignores convertView, so no highlight or text colour
        // from another line can carry over.
        final View view = inflater.inflate(R.layout.text_row_item, parent, false);
        lyricView = (TextView) view.findViewById(R.id.text);
        String line = "";
        for (XmlWord word : currentNotification.words) {
            line += word.text;
        }
        lyricView.setText(line);
        if (selectedPositions.indexOf(position) != -1)
            view.setBackgroundResource(R.color.app_primary_color);

        // Lines coded as the user's own gender, or "m" when the gender is unknown, take the colour
        // saved under color_of_male_lyric. Lines coded "b" take color_of_duet_lyric. Each falls
        // back to its default hex colour when no preference is stored, and any other line keeps
        // the layout's text colour.
        if (currentNotification.sex != null) {
            if (MainActivity.currentUser.gender != null) {
                if (MainActivity.currentUser.gender.compareTo("female") == 0) {
                    if (currentNotification.sex.compareTo("f") == 0)
                        lyricView.setTextColor(Color.parseColor(ColorPickerPreference.convertToARGB(preferences.getInt("color_of_male_lyric", ColorPickerPreference.convertToColorInt("#ff065BC4")))));
                } else {
                    if (currentNotification.sex.compareTo("m") == 0)
                        lyricView.setTextColor(Color.parseColor(ColorPickerPreference.convertToARGB(preferences.getInt("color_of_male_lyric", ColorPickerPreference.convertToColorInt("#ff065BC4")))));
                }
            } else if (currentNotification.sex.compareTo("m") == 0)
                lyricView.setTextColor(Color.parseColor(ColorPickerPreference.convertToARGB(preferences.getInt("color_of_male_lyric", ColorPickerPreference.convertToColorInt("#ff065BC4")))));
            if (currentNotification.sex.compareTo("b") == 0)
                lyricView.setTextColor(Color.parseColor(ColorPickerPreference.convertToARGB(preferences.getInt("color_of_duet_lyric", ColorPickerPreference.convertToColorInt("#ff4CB749")))));
        }

        return view;
    }
}
