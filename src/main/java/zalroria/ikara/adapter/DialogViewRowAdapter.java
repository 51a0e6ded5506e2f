/*
 * Builds a song's options menu from its status once, when the adapter is created, and shows each
 * option as a row with title, icon and optional description. The list is fixed after construction.
 * getItemId returns each option's menu id (1, 2, 3 or 29) rather than its position, so the id
 * names the action whatever row it sits in.
 */
package zalroria.ikara.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import zalroria.ikara.R;

import java.util.ArrayList;

import zalroria.ikara.serializable.MenuItem;
import zalroria.ikara.serializable.Song;

public class DialogViewRowAdapter extends BaseAdapter {

    private ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
    private LayoutInflater inflater;

    public DialogViewRowAdapter(Context context, final Song song) {
        MenuItem addToFavoritesMenuItem = new MenuItem(1, context.getResources().getString(R.string.addToFavorites), R.drawable.addtofavorites, null);
        MenuItem removeFromFavoritesMenuItem = new MenuItem(2, context.getResources().getString(R.string.removeFromFavorites), R.drawable.removefromfavorites, null);
        MenuItem downloadToSdcardMenuItem = new MenuItem(3, context.getResources().getString(R.string.downloadToSDCard), R.drawable.downloadtolocal, null);
        new MenuItem(4, context.getResources().getString(R.string.removeFromSDCard), R.drawable.removefromlocal, null);
        MenuItem reportSongMenuItem = new MenuItem(29, context.getResources().getString(R.string.report_song), R.drawable.ic_report, null);

        // The options come from the status: favorites and download for normal songs, removal for
        // favorite and downloaded ones, and the report entry only for normal and favorite songs.
        switch (song.status) {
            case Song.NORMAL:
                // add to favorite list
                menuItems.add(addToFavoritesMenuItem);
                // add download to sdcard option
                menuItems.add(downloadToSdcardMenuItem);
                // add report song
                menuItems.add(reportSongMenuItem);
                break;
            case Song.FAVORITE:
                // add remove from favorite list
                menuItems.add(removeFromFavoritesMenuItem);
                // add report song
                menuItems.add(reportSongMenuItem);
                break;
            // This leaves the menu empty: getCount returns 0 and the list shows no rows.
            case Song.DOWNLOADING:
                // do nothing
                break;
            case Song.DOWNLOADED:
                // remove from favorite list
                menuItems.add(removeFromFavoritesMenuItem);
                break;
            // An unknown status gets the NORMAL options without the report entry.
            default:
                // add to favorite list
                menuItems.add(addToFavoritesMenuItem);
                // add download to sdcard option
                menuItems.add(downloadToSdcardMenuItem);
                break;
        }

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return menuItems.size();
    }

    @Override
    public Object getItem(int position) {
        return menuItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the option's menu id, for example 29 for the report row wherever it sits.
        return menuItems.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;

        // A recycled row is rebound in full below: title, icon background and description.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.popup_menu_row, null);
        }

        TextView title = (TextView) rowView.findViewById(R.id.title);
        ImageView ivIcon = (ImageView) rowView.findViewById(R.id.icon);
        TextView description = (TextView) rowView.findViewById(R.id.description);

        MenuItem menuItem = menuItems.get(position);
        title.setText(menuItem.title);
        ivIcon.setBackgroundResource(menuItem.icon);
        // Every option built here has a null description, so each row shows only its title and
        // icon.
        if(menuItem.description  != null)
            description.setText(menuItem.description);
        else
            description.setHeight(0);

        return rowView;
    }
}
