/*
 * Binds favourite-song rows from a database cursor. newView inflates the row layout, and bindView
 * fills the song name, the singer name, a status icon and a lyric image from the cursor's current
 * row.
 */
package zalroria.ikara.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import zalroria.ikara.R;

public final class FavoriteSongAdapter extends CursorAdapter {

	public FavoriteSongAdapter(final Context context, final Cursor c) {
		super(context, c);
	}

	@Override
	public void bindView(View view_songrow, Context context, Cursor cursor) {
		TextView songName = (TextView) view_songrow.findViewById(R.id.songName);
		TextView singerName = (TextView) view_songrow.findViewById(R.id.singerName);
		ImageView imageViewStatus = (ImageView) view_songrow.findViewById(R.id.statusIcon);
		ImageView rhythmBox = (ImageView) view_songrow.findViewById(R.id.list_image);
		// get database column indexes
		int songnameColumnIndex = cursor.getColumnIndex("songname");
		// Column indexes are looked up by name on each bind, so the query behind the cursor must
		// supply columns named songname, singername, status and approvedlyric.
		int singernameColumnIndex = cursor.getColumnIndex("singername");
		int statusColumnIndex = cursor.getColumnIndex("status");
		int isApprovedLyricColumnIndex = cursor.getColumnIndex("approvedlyric");
		// get the values
		songName.setText(cursor.getString(songnameColumnIndex));
		singerName.setText(cursor.getString(singernameColumnIndex));
		int statusValue = cursor.getInt(statusColumnIndex);
		// Status values 2, 3 and 1 map to the downloading, downloaded and favourites icons. Any
		// other value clears the icon, so a recycled row does not keep the previous song's icon.
		switch (statusValue) {
		case 2:
			imageViewStatus.setImageResource(R.drawable.downloading);
			break;
		case 3:
			imageViewStatus.setImageResource(R.drawable.downloaded);
			break;
		case 1:
			imageViewStatus.setImageResource(R.drawable.favorites);
			break;
		default:
			imageViewStatus.setImageDrawable(null);
		}
		String approvedLyric = cursor.getString(isApprovedLyricColumnIndex);
		// Only presence matters here: any non-null approvedlyric value selects the approved image.
		if (approvedLyric != null) {
			rhythmBox.setImageResource(R.drawable.approvedrhythmbox);
		}
		else {
			rhythmBox.setImageResource(R.drawable.rhythmbox);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		final View view = inflater.inflate(R.layout.favoriteview_songrow, parent, false);
		// newView also binds the row, so it is filled as soon as it is created.
		bindView(view, context, cursor);
		return view;
	}

}
