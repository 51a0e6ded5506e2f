/*
 * Supplies a fixed two-entry popup menu, continue and restart, built once in the constructor from
 * string and drawable resources. getItemId returns each entry's menu id, 35 or 36, not its
 * position, so the id names the choice whatever its row.
 */
package zalroria.ikara.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import zalroria.ikara.R;

import java.util.ArrayList;

import zalroria.ikara.serializable.MenuItem;

public class CommentOptionMenuAdapter extends BaseAdapter {

    private ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
    private LayoutInflater inflater;

    public CommentOptionMenuAdapter(Context context) {
        MenuItem countinueMenuItem = new MenuItem(35, context.getResources().getString(R.string.continue_text), R.drawable.ic_continue, null);
        MenuItem restartMenuItem = new MenuItem(36, context.getResources().getString(R.string.restart), R.drawable.ic_restart, null);

        menuItems.add(countinueMenuItem);
        menuItems.add(restartMenuItem);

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
        View rowView = convertView;

        if (rowView == null) {
            // A recycled row is rebound below with the current entry's title and description.
            rowView = inflater.inflate(R.layout.popup_menu_row, null);
        }

        TextView title = (TextView) rowView.findViewById(R.id.title);
        rowView.findViewById(R.id.icon);
        TextView description = (TextView) rowView.findViewById(R.id.description);

        MenuItem menuItem = menuItems.get(position);
        title.setText(menuItem.title);
        // A null description collapses its text view to zero height, leaving only the title; both
        // entries built here have none.
        if(menuItem.description  != null)
            description.setText(menuItem.description);
        else
            description.setHeight(0);

        return rowView;
    }
}
