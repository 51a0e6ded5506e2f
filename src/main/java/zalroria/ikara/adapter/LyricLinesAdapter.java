/*
 * Lists lyric lines, each showing its joined word text and a spinner that assigns a voice code to
 * the line. The spinner reads and writes the line's sex field directly in the list passed to
 * setLines, so each choice changes that list. Picking a voice also fills the unassigned lines just
 * above the row, and the adapter refreshes when it does.
 */
package zalroria.ikara.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

import zalroria.ikara.R;
import zalroria.ikara.common.AppUtils;
import zalroria.ikara.serializable.XmlLine;

public final class LyricLinesAdapter extends BaseAdapter {

    /**
     * Each adapter holds its own inflater, built from the context it was given.
     */
    private LayoutInflater inflater = null;
    private Context context;
    /**
     * Null until setLines is called. Until then getCount reports zero rows, so no row is
     * requested.
     */
    ArrayList<XmlLine> lines;
    
    public void setLines(ArrayList<XmlLine> lines) {
        this.lines = lines;
        // Notifying makes the list view reread its count and rows from the new list.
        notifyDataSetChanged();
    }
    
    public LyricLinesAdapter(Context context) {
        super();
        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    @Override
    public int getCount() {
        return lines == null ? 0 : lines.size();
    }

    @Override
    public Object getItem(int position) {
        if (position < lines.size()) {
            return lines.get(position);
        } else {
            AppUtils.logDebug("MDFViewRowdapter.getItem(position=" + position + ") data.size() = " + lines.size());
            return null;
        }
        	
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (convertView == null) {
            view = inflater.inflate(R.layout.mfdview_lyricsrow, null);
        }

        TextView lyricsLine = (TextView) view.findViewById(R.id.lyricsLine);
        Spinner spinner1 = (Spinner) view.findViewById(R.id.spinner1);
        // The voice code maps to a spinner index: null is 0, b is 1, m is 2 and any other value is
        // 3. This mirrors the listener below, which writes f for index 3.
        if (lines.get(position).sex == null) {
            spinner1.setSelection(0);
        } else {
            if (lines.get(position).sex.equals("b")) {
                spinner1.setSelection(1);
            } else if (lines.get(position).sex.equals("m")) {
                spinner1.setSelection(2);
            } else {
                spinner1.setSelection(3);
            }
        }

        // The listener captures this row's position, and a new one is set on each bind, so it
        // writes to the line the row currently shows.
        spinner1.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int pos, long id) {
                switch (pos) {
                case 0:
                    lines.get(position).sex = null;
                    break;

                case 1:
                    lines.get(position).sex = "b";
                    break;

                case 2:
                    lines.get(position).sex = "m";
                    break;

                case 3:
                    lines.get(position).sex = "f";
                    break;

                }
                if (pos != 0) {
                    // carry the chosen voice back over the preceding unassigned lines
                    boolean used = false;
                    for (int i = position - 1; i >= 0; i--) {
                        if (lines.get(i).sex == null) {
                            lines.get(i).sex = lines.get(position).sex;
                            used = true;
                        } else {
                            break;
                        }
                    }
                    // Rows above only show their new voice after a refresh, so notifying is needed
                    // whenever any were filled. Index 0 only clears this line and fills nothing.
                    if (used) {
                        notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                return;
            }
        });

        StringBuilder builder = new StringBuilder();
        // Words are appended with no separator, so any spacing must come from the word text
        // itself.
        for (int i = 0; i < lines.get(position).words.size(); i++) {
            builder.append(lines.get(position).words.get(i).text);
        }
        lyricsLine.setText(builder.toString());
        return view;
    }
}
