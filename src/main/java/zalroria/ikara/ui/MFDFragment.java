/*
 * Lists the lyric lines of the hosting LyricsEditorActivity through an MDFViewRowAdapter, with a
 * reset button that clears the sex value on each line. refresh pushes the activity's current lines
 * into the adapter and does nothing until onCreateView has created the adapter.
 */
package zalroria.ikara.ui;

import zalroria.ikara.R;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import zalroria.ikara.adapter.MDFViewRowAdapter;
import zalroria.ikara.serializable.XmlLine;

public class MFDFragment extends Fragment {
	private Context activity;
	public MDFViewRowAdapter adapter;

	public MFDFragment() {
		super();
		this.adapter = null;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		this.activity = this.getActivity();
		final View v = inflater.inflate(R.layout.mfd_view, container, false);
		final ListView list = (ListView) v.findViewById(R.id.listView1);
		final Button learnMdf = (Button) v.findViewById(R.id.resetButton);
		learnMdf.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				try {
					// The host must be a LyricsEditorActivity. Any exception, including a failed
					// cast, is only printed.
					for (final XmlLine line : ((LyricsEditorActivity) MFDFragment.this.activity).lyrics.lines) {
						line.sex = null;
					}
					MFDFragment.this.refresh();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		// No lines are handed over here; they arrive through refresh.
		this.adapter = new MDFViewRowAdapter(this.activity);
		list.setAdapter(this.adapter);
		return v;
	}

	public final void refresh() {
		if (this.adapter != null) {
			this.adapter.setLines(((LyricsEditorActivity) this.activity).lyrics.lines);
		}
	}
}
