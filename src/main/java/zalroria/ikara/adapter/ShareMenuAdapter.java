/*
 * Supplies the rows of the share dialog: SHARE_FACEBOOK, an optional SHARE_TWITTER, COPY_LINK and
 * SHARE_MAIL, each with an action id, title and icon. The list is fixed in the constructor with
 * three items, or four when the language is "en". getView draws each item into a
 * context_dialog_row layout.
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
import zalroria.ikara.common.AppConstants;

public final class ShareMenuAdapter extends BaseAdapter {
	private ArrayList<ContextMenuItem> items;
	private LayoutInflater inflater;

	public ShareMenuAdapter(Context context) {
		items = new ArrayList<ContextMenuItem>();
		// The order of these adds is the order shown; when the SHARE_TWITTER item is present it
		// sits second and shifts copy-link and mail down one position.
		items.add(new ContextMenuItem(ContextMenuItem.SHARE_FACEBOOK, context.getResources().getString(R.string.shareFacebook), R.drawable.sharefacebook));
		// Twitter sharing is only offered for the English language
		if(AppConstants.language.equals("en")){
			// Reached only when AppConstants.language equals "en", which also requires language to
			// be non-null when the constructor runs.
			items.add(new ContextMenuItem(ContextMenuItem.SHARE_TWITTER, context.getResources().getString(R.string.shareTwitter), R.drawable.sharetwitter));
		}
		items.add(new ContextMenuItem(ContextMenuItem.COPY_LINK, context.getResources().getString(R.string.copyLink), R.drawable.copy_icon));
		items.add(new ContextMenuItem(ContextMenuItem.SHARE_MAIL, context.getResources().getString(R.string.shareMail), R.drawable.sharemail));

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public final int getCount() {
		return items.size();
	}

	public final Object getItem(int position) {
		return items.get(position);
	}

	/**
	 * Tell the actions apart by this id rather than by position, since positions shift when the
	 * optional item is absent.
	 */
	public final long getItemId(int position) {
		return items.get(position).id;
	}

	/**
	 * A recycled row is reused, and both its title and icon are overwritten for the requested
	 * position.
	 */
	public final View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (convertView == null) {
			vi = inflater.inflate(R.layout.context_dialog_row, null);
		}

		TextView text = (TextView) vi.findViewById(R.id.title);
		ImageView image = (ImageView) vi.findViewById(R.id.icon);
		ContextMenuItem item = items.get(position);
		text.setText(item.title);
		image.setImageResource(item.icon);
		return vi;
	}
}
