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

/**
 * Rows of ShareViewDialog: wall post (13), Twitter (21), open in browser (14), copy link (20) and
 * email (15). The dialog acts on these ids.
 */
public final class ShareDialogViewRowAdapter extends BaseAdapter {
	private ArrayList<ContextMenuItem> items;
	private LayoutInflater inflater;

	public ShareDialogViewRowAdapter(Context context) {
		items = new ArrayList<ContextMenuItem>();
		items.add(new ContextMenuItem(13, context.getResources().getString(R.string.shareFacebook), R.drawable.sharefacebook));
		items.add(new ContextMenuItem(21, context.getResources().getString(R.string.shareTwitter), R.drawable.sharetwitter));
		items.add(new ContextMenuItem(14, context.getResources().getString(R.string.open_in_browser), R.drawable.ic_web_browser));
		items.add(new ContextMenuItem(20, context.getResources().getString(R.string.copyLink), R.drawable.copy_icon));
		items.add(new ContextMenuItem(15, context.getResources().getString(R.string.shareMail), R.drawable.sharemail));

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public final int getCount() {
		return items.size();
	}

	public final Object getItem(int position) {
		return items.get(position);
	}

	public final long getItemId(int position) {
		return items.get(position).id;
	}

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
