/*
 * Editor page that lists the lyric lines of the hosting LyricsEditorActivity and offers a reset
 * button. Both the button and refreshLines read the lines from that activity, so the context
 * passed in must be a LyricsEditorActivity.
 */
package zalroria.ikara.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import zalroria.ikara.R;
import zalroria.ikara.adapter.LyricLinesAdapter;
import zalroria.ikara.serializable.XmlLine;

public final class LinesEditorView extends RelativeLayout {
	private LayoutInflater inflater;
	public LyricLinesAdapter adapter = null;
	private Context context;

	public LinesEditorView(Context context) {
		super(context);
		this.context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rootView = inflater.inflate(R.layout.mfd_view, null);
		addView(rootView);
		ListView listView = (ListView) rootView.findViewById(R.id.listView1);
		Button resetButton = (Button)rootView.findViewById(R.id.resetButton);
		
		resetButton.setOnClickListener(new android.view.View.OnClickListener() { 	
			
			// Sets the sex field of every line to null, then refreshes so the list shows the
			// cleared values.
			public final void onClick(View view) {
				for(XmlLine line : ((LyricsEditorActivity) context).lyrics.lines)
				{
					line.sex = null;
				}
				refreshLines();
			}
		});
		
		adapter = new LyricLinesAdapter(context);
		listView.setAdapter(adapter);
	}

	public final void refreshLines()
	{
		// Hands the adapter the activity's current line list; call it again after the lines
		// change.
		adapter.setLines(((LyricsEditorActivity) context).lyrics.lines);
	}



}
