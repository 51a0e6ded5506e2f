/*
 * Lists a song's lyric lines with a spinner on each row for assigning who sings the line, writing
 * the choice straight into the XmlLine objects passed to setLines. Spinner index 0 clears the
 * assignment, 1 means both, 2 male and 3 female. The same mapping is used to show a line's current
 * code and to store a new one. Choosing a singer also fills the unassigned lines directly above
 * and then redraws the list.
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

import zalroria.ikara.R;

import java.util.ArrayList;

import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.XmlLine;

public class MDFViewRowAdapter extends BaseAdapter {
    private ArrayList<XmlLine> lines;
    private LayoutInflater inflater = null;
    private Context context;

    public MDFViewRowAdapter(Context c) {
        this.context = c;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public final void setLines(ArrayList<XmlLine> data) {
        this.lines = data;
        notifyDataSetChanged();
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
            Utils.logError("MDFViewRowdapter.getItem(position=" + position + ") data.size() = " + lines.size());
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so callers cannot tell rows apart by id.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null)
            vi = inflater.inflate(R.layout.duet_line_item, null);
        TextView lyricsLine = (TextView) vi.findViewById(R.id.lyrics_line);
        Spinner mfd = (Spinner) vi.findViewById(R.id.male_female_duet);
        // Any code other than null, "b" or "m" shows as index 3.
        if (lines.get(position).sex == null)
            mfd.setSelection(0);
        else if (lines.get(position).sex.equals("b"))
            mfd.setSelection(1);
        else if (lines.get(position).sex.equals("m"))
            mfd.setSelection(2);
        else
            mfd.setSelection(3);
        // The listener is replaced on every bind, so a recycled row's spinner writes to the line
        // at the position it currently shows.
        mfd.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position2, long id) {
                switch (position2) {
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
                if (position2 != 0) {
                    // Propagate the chosen singer to the unassigned lines directly above
                    int actLine = position - 1;
                    boolean isUpdate = false;
                    while (actLine >= 0) {
                        if (lines.get(actLine).sex != null) {
                            break;
                        }
                        isUpdate = true;
                        lines.get(actLine).sex = lines.get(position).sex;
                        actLine--;
                    }
                    if (isUpdate) {
                        notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        StringBuilder lyricsLineInString=new StringBuilder();
        for(int i=0;i<lines.get(position).words.size();i++){
            lyricsLineInString.append(lines.get(position).words.get(i).text);
        }
        lyricsLine.setText(lyricsLineInString.toString());
        return vi;
    }
}
