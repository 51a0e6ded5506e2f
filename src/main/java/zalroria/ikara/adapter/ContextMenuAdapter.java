/*
 * Supplies the rows of a song's context dialog. The constructor picks a fixed list of actions from
 * the song's status, and the list view then reads counts, items, ids and row views from that list.
 * Each row is inflated from one row layout and filled with the item's title and icon. The item id
 * is the action constant, so a click handler can branch on the id it receives.
 */
package zalroria.ikara.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import zalroria.ikara.ContextMenuItem;
import zalroria.ikara.R;
import zalroria.ikara.serializable.Song;

public final class ContextMenuAdapter extends BaseAdapter {
	/**
	 * Filled once in the constructor and not changed afterwards, so counts and positions stay
	 * stable for as long as the dialog lives.
	 */
	private ArrayList<ContextMenuItem> items = new ArrayList<ContextMenuItem>();
	private LayoutInflater inflater = null;

	public ContextMenuAdapter(final Context context, final Song song) {
		super();
		int status = song.status;
		ContextMenuItem playItem = new ContextMenuItem(ContextMenuItem.PLAY, context
				.getResources().getString(R.string.play),
				R.drawable.playicon);
		ContextMenuItem recordItem = new ContextMenuItem(ContextMenuItem.RECORD,
				context.getResources().getString(R.string.record),
				R.drawable.record_icon);
		ContextMenuItem addToFavoritesItem = new ContextMenuItem(
				ContextMenuItem.ADD_TO_FAVORITES, context.getResources().getString(
						R.string.addToFavorites), R.drawable.addtofavorites);
		ContextMenuItem removeFromFavoritesItem = new ContextMenuItem(
				ContextMenuItem.REMOVE_FROM_FAVORITES, context.getResources()
						.getString(R.string.removeFromFavorites), R.drawable.removefromfavorites);
		ContextMenuItem downloadItem = new ContextMenuItem(ContextMenuItem.DOWNLOAD,
				context.getResources().getString(R.string.downloadToSDCard),
				R.drawable.downloadtolocal);
		ContextMenuItem removeFromSdCardItem = new ContextMenuItem(
				ContextMenuItem.REMOVE_FROM_SDCARD, context.getResources().getString(
						R.string.removeFromSDCard), R.drawable.removefromlocal);

		// Every status gets play and record first, and favourite and download actions follow only
		// where they apply. A DOWNLOADING song offers just those two rows, and any status not
		// listed here gets the same four rows as NORMAL.
		switch (status) {
		case Song.NORMAL:
			items.add(playItem);
			items.add(recordItem);
			items.add(addToFavoritesItem);
			items.add(downloadItem);
			break;
		case Song.FAVORITE:
			items.add(playItem);
			items.add(recordItem);
			items.add(removeFromFavoritesItem);
			items.add(downloadItem);
			break;
		case Song.DOWNLOADING:
			items.add(playItem);
			items.add(recordItem);
			break;
		case Song.DOWNLOADED:
			items.add(playItem);
			items.add(recordItem);
			items.add(removeFromFavoritesItem);
			items.add(removeFromSdCardItem);
			break;
		default:
			items.add(playItem);
			items.add(recordItem);
			items.add(addToFavoritesItem);
			items.add(downloadItem);
		}

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns the action constant rather than the position, so an action keeps the same id
		// whichever row it lands on.
		return items.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {

			// A recycled row is reused as is; its title and icon are both overwritten below, so
			// nothing from the previous item remains.
			convertView = inflater.inflate(R.layout.context_dialog_row, null);
		}

		TextView title = (TextView) convertView.findViewById(R.id.title);
		ImageView icon = (ImageView) convertView.findViewById(R.id.icon);

		ContextMenuItem contextMenuItem = items.get(position);

		title.setText(contextMenuItem.title);
		icon.setImageResource(contextMenuItem.icon);

		return convertView;
	}
}
