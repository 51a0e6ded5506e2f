/*
 * Lists the lines of the host LyricsEditorActivity's xmlLyric through an MDFViewRowAdapter, with a
 * reset button that clears each line's sex field before redrawing. The constructor loads no lines,
 * so refresh must run once xmlLyric is set.
 */
package zalroria.ikara.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import zalroria.ikara.R;
import zalroria.ikara.adapter.MDFViewRowAdapter;
import zalroria.ikara.serializable.XmlLine;

public class MFDView extends RelativeLayout {
	private Context context;
	private LayoutInflater inflater;
	public MDFViewRowAdapter rowAdapter = null;
	public MFDView(final Context context) {
		super(context);
		this.context = context;
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = this.inflater.inflate(R.layout.mfd_view, null);
		this.addView(view);
		ListView listView = (ListView) view.findViewById(R.id.listView1);
		Button resetButton = (Button) view.findViewById(R.id.resetButton);
		resetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every line's sex is set to null, then refresh hands the same lines to the
				// adapter so the rows redraw.
				for (XmlLine line : ((LyricsEditorActivity) context).xmlLyric.lines) {
					line.sex = null;
				}
				refresh();
			}
		});
		this.rowAdapter = new MDFViewRowAdapter(context);
		listView.setAdapter(rowAdapter);
	}
	public final void refresh() {
		rowAdapter.setLines(((LyricsEditorActivity)context).xmlLyric.lines);
	}
}
