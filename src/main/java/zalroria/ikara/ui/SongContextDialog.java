/*
 * Per-song action dialog: a ContextMenuAdapter lists the actions, and a tap runs the matching
 * branch against the song through MainActivity, then closes the dialog. Each id is checked by its
 * own if against a ContextMenuItem constant. Before any of these checks, the song's lyrics are
 * re-sorted by average rating. Status changes are persisted with saveSong after files or rows are
 * touched.
 */
package zalroria.ikara.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.Collections;
import java.util.Comparator;

import zalroria.ikara.ContextMenuItem;
import zalroria.ikara.common.db.IkaraContentProvider;
import zalroria.ikara.R;
import zalroria.ikara.adapter.ContextMenuAdapter;
import zalroria.ikara.common.AppUtils;
import zalroria.ikara.serializable.Lyric;
import zalroria.ikara.serializable.Song;

/*
 * SongContextDialog class
 */
public final class SongContextDialog extends Dialog {
	public SongContextDialog(final MainActivity activity, final Song song) {
		super(activity);
		// The feature must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.context_dialog, null);
		ListView contextList = (ListView) view.findViewById(R.id.listView1);
		contextList
				.setAdapter(new ContextMenuAdapter(activity, song));
		setContentView(view);
		preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		preferencesEditor = preferences.edit();		
		
		contextList
				.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
					public final void onItemClick(
							AdapterView<?> parent, View v, int position,
							long id) {
													
						if (song.lyrics != null) {
							// Sorts best average first, and an unrated lyric counts as 3. Example:
							// 9 points over 2 ratings gives 4.5, placed before an unrated lyric at
							// 3.0, which comes before 5 over 2 at 2.5. The float cast keeps 5/2
							// from truncating to 2.
							Collections.sort(song.lyrics,
									new Comparator() {

										public final int compare(
												Object o1,
												Object o2) {
											Lyric lyric1 = (Lyric) o1;
											Lyric lyric2 = (Lyric) o2;											
											Float avr1;
											if (lyric1.ratingCount != 0)
											{
												avr1 = (float) lyric1.totalRating / lyric1.ratingCount;
											}
											else
											{
												avr1 = (float) 3;
											}
											Float avr2;
											if (lyric2.ratingCount != 0)
											{
												avr2 = (float) lyric2.totalRating / lyric2.ratingCount;
											}
											else
											{
												avr2 = (float) 3;
											}
											// Arguments are swapped to get descending order.
											return avr2.compareTo(avr1);										
										}
									});
						}
						// id is the item id from ContextMenuAdapter, compared against
						// ContextMenuItem constants.
						if (id == ContextMenuItem.PLAY)
							activity.playSong(song, false);
						if (id == ContextMenuItem.SING) {
							activity.playSong(song, true);
							// Counts started recordings in the static counter that StartupTask
							// loads from preferences.
							MainActivity.totalRecordingCount++;
						}
						if (id == ContextMenuItem.SAVE) {
							song.status = Song.FAVORITE;
							activity.saveSong(song, true);
						}
						if (id == ContextMenuItem.DELETE) {
							// Only a downloaded song has local files to remove. The song is then
							// reset to NORMAL, its provider row at songsUri/_id is deleted, and
							// saveSong runs with false.
							if (song.status == Song.DOWNLOADED) {
								AppUtils.deleteSongFiles(activity,song);

							}
							song.localSongUrl = null;
							song.status = Song.NORMAL;
							Uri songUri = Uri
									.parse(IkaraContentProvider.songsUri
											+ "/" + song._id);
							activity.getContentResolver().delete(
									songUri, null, null);
							activity.saveSong(song, false);
						}
						if (id == ContextMenuItem.DOWNLOAD) {
							AppUtils.downloadSong(activity,song);
							song.status = Song.DOWNLOADING;
							activity.saveSong(song, true);
						}
						if (id == ContextMenuItem.RESET) {
							// Unlike DELETE, files are removed whatever the status, and the song
							// stays saved as FAVORITE without a local URL.
							AppUtils.deleteSongFiles(activity,song);
							song.status = Song.FAVORITE;
							song.localSongUrl = null;
							activity.saveSong(song, true);
						}

						// If dismiss throws, the dialog is at least hidden.
						try {
							dismiss();
						} catch (Exception e) {
							hide();
						}
					}
				});
	}

	private SharedPreferences preferences;
	private SharedPreferences.Editor preferencesEditor;

}
