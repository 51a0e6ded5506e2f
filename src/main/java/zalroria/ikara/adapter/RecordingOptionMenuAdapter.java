/*
 * Supplies a fixed four-entry menu of continue, restart, save and exit, built once in the
 * constructor. Each row shows a title and an icon, plus a description line that is collapsed when
 * absent.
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

public class RecordingOptionMenuAdapter extends BaseAdapter {
	private LayoutInflater inflater;
    private ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
    
    public RecordingOptionMenuAdapter(Context context) {
    	// The ids 31 to 34 travel with the items and are returned by getItemId, so click handlers
    	// can tell entries apart by id.
    	MenuItem countinueMenuItem = new MenuItem(31, context.getResources().getString(R.string.continue_recording), R.drawable.ic_continue, null);
    	MenuItem restartMenuItem = new MenuItem(32, context.getResources().getString(R.string.restart_recording), R.drawable.ic_restart, null);
    	MenuItem saveMenuItem = new MenuItem(33, context.getResources().getString(R.string.save_recording), R.drawable.ic_save, null);
    	MenuItem exitMenuItem = new MenuItem(34, context.getResources().getString(R.string.exit_recording), R.drawable.ic_exit, null);
    	
    	// The insertion order sets the display order, and therefore which position maps to which
    	// id.
    	this.menuItems.add(countinueMenuItem);
    	this.menuItems.add(restartMenuItem);
    	this.menuItems.add(saveMenuItem);
    	this.menuItems.add(exitMenuItem);
    	
        //initialize inflater
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

	@Override
	public int getCount() {
		return this.menuItems.size();
	}

	@Override
	public Object getItem(int position) {
		return this.menuItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Returns the item's own id, not its position; for example, position 2 returns 33.
		return this.menuItems.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        if (convertView == null)
            vi = inflater.inflate(R.layout.popup_menu_row, null);

        TextView title = (TextView)vi.findViewById(R.id.title);
        ImageView icon = (ImageView)vi.findViewById(R.id.icon);
        TextView description = (TextView)vi.findViewById(R.id.description);

        //give menu item
        MenuItem menuItem = this.menuItems.get(position);
        title.setText(menuItem.title);
        icon.setBackgroundResource(menuItem.icon);
        // All four items here have a null description, so every row takes the branch that sets the
        // description height to 0.
        if(menuItem.description!=null){
        	description.setText(menuItem.description);
        } else {
        	description.setHeight(0);
        }
        
        return vi;
	}
}
