package zalroria.ikara;

import android.view.View;

import zalroria.ikara.adapter.ViewsPagerAdapter;
import zalroria.ikara.ui.LinesEditorView;
import zalroria.ikara.ui.LyricsEditorActivity;
import zalroria.ikara.ui.LyricsEditorView;
import zalroria.ikara.ui.LyricsSubmitView;
import zalroria.ikara.ui.LyricsSyncView;
import zalroria.ikara.ui.PlayerView;

/**
 * The five pages of the lyrics editor, in the order the activity reads them back with
 * pager.getChildAt: text, lines, sync, preview, submit.
 */
public final class EditorPagerAdapter extends ViewsPagerAdapter {

	public EditorPagerAdapter(LyricsEditorActivity activity, String lyricsText) {
		super(new View[] { new LyricsEditorView(activity), new LinesEditorView(activity), new LyricsSyncView(activity),
				new PlayerView(activity), new LyricsSubmitView(activity) },
				new String[] { activity.getString(R.string.lyrics), activity.getString(R.string.lines),
						activity.getString(R.string.sync), activity.getString(R.string.preview),
						activity.getString(R.string.submit) });
		((LyricsEditorView) pages[0]).setLyricsText(lyricsText);
	}
}
