/*
 * Shows recording search results using a view holder. Each newly inflated row gets a
 * RecordingViewHolder stored in its tag, and later binds reuse that holder instead of looking up
 * the views again.
 */
package zalroria.ikara.adapter;

import zalroria.ikara.R;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import zalroria.ikara.serializable.Recording;
import zalroria.ikara.ui.RecordingViewHolder;

public class SearchRecordingsViewRowAdapter extends BaseAdapter {
	private ArrayList<Recording> recordings = new ArrayList<Recording>();
	private LayoutInflater inflater = null;
	private Context context;

	public SearchRecordingsViewRowAdapter(Context a,
			ArrayList<Recording> data) {
		context = a;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The caller's list is kept as given and must be non-null, since getCount reads its size.
		recordings = data;
	}

	@Override
	public int getCount() {
		return recordings.size();
	}

	@Override
	public Object getItem(int position) {
		// An out-of-range position is logged and returns null, and getItemId returns 0 in the same
		// case.
		if (position < recordings.size()) {
			return recordings.get(position);
		} else {
			Log.e("UNKNOWN ERROR", "SearchViewRowAdapter.getItem(position="
					+ position + ") data.size() = " + recordings.size());
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		if (position < recordings.size()) {
			return position;
		} else {
			Log.e("UNKNOWN ERROR", "SearchViewRowAdapter.getItemId(position="
					+ position + ") data.size() = " + recordings.size());
			return 0;
		}
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final Recording current = recordings.get(position);
		RecordingViewHolder holder;

		// A recycled row is assumed to come from this adapter, since its tag is cast to
		// RecordingViewHolder.
		if (convertView != null) {
			holder = (RecordingViewHolder) convertView.getTag();
		} else {
			convertView = inflater.inflate(R.layout.search_recording_row, null);
			holder = new RecordingViewHolder(context, convertView);
			convertView.setTag(holder);
		}

		// All per-item field binding is done by the holder.
		holder.bind(current);

		return convertView;
	}
}
