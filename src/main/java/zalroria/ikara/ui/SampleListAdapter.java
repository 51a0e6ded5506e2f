/*
 * Supplies list rows from the row layout, each showing a SampleItem's icon resource and title. The
 * constructor passes no layout id and starts the adapter empty, so callers must add the items.
 */
package zalroria.ikara.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import zalroria.ikara.R;

public final class SampleListAdapter extends ArrayAdapter<SampleItem> {

    final SampleListFragment fragment;

    public SampleListAdapter(SampleListFragment fragment, Context context) {
        super(context, 0);
        this.fragment = fragment;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the list passes one, and inflates a fresh row only when none
        // is available.
        if (convertView == null)
            convertView =
                    LayoutInflater.from(getContext()).inflate(R.layout.row, null);
        ImageView icon = (ImageView) convertView.findViewById(R.id.row_icon);
        icon.setImageResource(getItem(position).iconResId);
        TextView title = (TextView) convertView.findViewById(R.id.row_title);
        title.setText(getItem(position).title);

        return convertView;
    }

}
