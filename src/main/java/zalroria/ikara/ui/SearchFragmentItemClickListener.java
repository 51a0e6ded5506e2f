/*
 * On a tap in the search results, takes the song at the tapped position from the shared static
 * SearchFragment.songs list and shows a SongContextDialog for it.
 */
package zalroria.ikara.ui;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import zalroria.ikara.common.AppUtils;
import zalroria.ikara.serializable.Song;

/**
 * Opens the context dialog for the clicked song.
 */
public final class SearchFragmentItemClickListener implements AdapterView.OnItemClickListener {
	private Context context;
	
	public SearchFragmentItemClickListener(Context context) {
		this.context = context;
	}

	/** {@inheritDoc} */
	@Override
	public final void onItemClick(AdapterView<?> adapterView, View view,
			int position, long id) {
		Song song = SearchFragment.songs.get(position);
		// Any exception from building or showing the dialog is logged, and the tap is otherwise
		// ignored.
		try {
			new SongContextDialog((MainActivity)context, song).show();
		}
		catch (Exception e) {
			AppUtils.logException(e);
		}
	}
}
