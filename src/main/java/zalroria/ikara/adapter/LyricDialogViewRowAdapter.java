/*
 * Builds the short list of actions shown in the lyric dialog for one song and serves it to a list
 * view, one row per action with a title, an icon and an optional description. The list is fixed
 * when the adapter is constructed, from the song's lyric state. The id reported for each row is
 * the number given to its MenuItem, so a click handler can tell the actions apart by id rather
 * than by position.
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

import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.MenuItem;
import zalroria.ikara.serializable.Song;

public class LyricDialogViewRowAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<MenuItem> menuItems = new ArrayList<>();

    public LyricDialogViewRowAdapter(Context context, Song song) {
        MenuItem chooseLyricMI = new MenuItem(10, context.getResources().getString(R.string.choose_lyrics), R.drawable.collections_view_as_list_grid, null);
        MenuItem editLyricMI = new MenuItem(9, context.getResources().getString(R.string.edit_lyrics), R.drawable.devices_device_access_dock, null);
        MenuItem rateLyricMI = new MenuItem(16, context.getResources().getString(R.string.rate_lyric), R.drawable.social_mood, null);
        // Choosing is offered only when the song has more than one lyric. Rating is offered only
        // when the selected lyric belongs to another device and has not been rated yet. Editing is
        // always appended last, so the list holds one to three rows.
        if (song.lyrics != null) {
            if (song.lyrics.size() > 1)
                menuItems.add(chooseLyricMI);
            if (song.selectedLyric != null && song.selectedLyric.ownerId != null && !song.selectedLyric.ownerId.equals(Utils.getCachedDeviceId(context))&&song.selectedLyric.yourRating==null)
                menuItems.add(rateLyricMI);
        }
        menuItems.add(editLyricMI);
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
        return menuItems.get(position).id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null)
            vi = inflater.inflate(R.layout.menu_drawer_list_item, null);
        TextView title = (TextView) vi.findViewById(R.id.title);
        ImageView icon = (ImageView) vi.findViewById(R.id.icon);
        TextView description = (TextView) vi.findViewById(R.id.description);
        MenuItem menuItem = menuItems.get(position);
        title.setText(menuItem.title);
        icon.setBackgroundResource(menuItem.icon);
        // A missing description collapses its text view to zero height, so the row shows only the
        // title and icon.
        if (menuItem.description != null)
            description.setText(menuItem.description);
        else
            description.setHeight(0);
        return vi;
    }
}
