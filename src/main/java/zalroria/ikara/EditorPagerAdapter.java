package zalroria.ikara;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import zalroria.ikara.ui.LinesEditorView;
import zalroria.ikara.ui.LyricsEditorActivity;
import zalroria.ikara.ui.LyricsEditorView;
import zalroria.ikara.ui.LyricsSubmitView;
import zalroria.ikara.ui.LyricsSyncView;
import zalroria.ikara.ui.PlayerView;

/**
 * The five pages of the lyrics editor, in the order the activity reads them back with
 * pager.getChildAt: text, lines, sync, preview, submit. Each page is made once and kept.
 */
public final class EditorPagerAdapter extends PagerAdapter {
	private final View[] pages;
	private final String[] titles;

	public EditorPagerAdapter(LyricsEditorActivity activity, String lyricsText) {
		LyricsEditorView lyricsEditorView = new LyricsEditorView(activity);
		lyricsEditorView.setLyricsText(lyricsText);
		pages = new View[] { lyricsEditorView, new LinesEditorView(activity), new LyricsSyncView(activity),
				new PlayerView(activity), new LyricsSubmitView(activity) };
		titles = new String[] { activity.getString(R.string.lyrics), activity.getString(R.string.lines),
				activity.getString(R.string.sync), activity.getString(R.string.preview),
				activity.getString(R.string.submit) };
	}

	@Override
	public int getCount() {
		return pages.length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return titles[position];
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(pages[position]);
		return pages[position];
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
