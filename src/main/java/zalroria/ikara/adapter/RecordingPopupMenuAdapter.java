/*
 * Builds a popup menu for one recording, where the visible entries depend on that recording and on
 * the current user. The edit entry appears first, and only when vocalUrl is present. The
 * open-in-browser and download entries always follow. The privacy and delete entries follow only
 * for an admin or for the recording's owner. Rows share the same layout and description collapsing
 * as the option menu.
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
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.ui.MainActivity;

public class RecordingPopupMenuAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>(); 

    public RecordingPopupMenuAdapter(Context context, Recording recording) {
    	MenuItem webBrowserMenuItem = new MenuItem(14, context.getResources().getString(R.string.open_in_browser), R.drawable.ic_web_browser, null);
    	MenuItem suggestSongToKARAMenuItem = new MenuItem(23, context.getResources().getString(R.string.compete_ranking), R.drawable.ic_compete, "Tranh tài để lên Bảng Xếp Hạng iKara");
    	MenuItem editRecordingMenuItem = new MenuItem(17, context.getResources().getString(R.string.editrecording), R.drawable.editrecording, null);
    	MenuItem downloadRecordingMenuItem = new MenuItem(18, context.getResources().getString(R.string.downloadToSDCard), R.drawable.ic_save, null);
    	MenuItem removeFromSdcardMenuItem = new MenuItem(4, context.getResources().getString(R.string.delete), R.drawable.removefromlocal, null);
    	MenuItem privacy = new MenuItem(30, context.getResources().getString(R.string.privacy_setting), R.drawable.ic_privacy, null);
    	
    	// For example, a recording viewed by someone other than its owner and without vocalUrl
    	// yields two entries, with ids 14 and 18. The owner viewing a recording that has vocalUrl
    	// gets 17, 14, 18, 30 and 4.
    	if(recording.vocalUrl!=null){
    		this.menuItems.add(editRecordingMenuItem);
    	}
    	
    	this.menuItems.add(webBrowserMenuItem);
    	this.menuItems.add(downloadRecordingMenuItem);
    	
    	// When the user is not an admin, recording.owner must be non-null; MainActivity.instance
    	// must always be set. Ownership means both facebookId values are non-null and equal.
    	if(MainActivity.instance.isAdmin() || (recording.owner.facebookId!=null && MainActivity.currentUser.facebookId!=null && recording.owner.facebookId.equals(MainActivity.currentUser.facebookId))){
        	this.menuItems.add(privacy);
        	this.menuItems.add(removeFromSdcardMenuItem);
    	}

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
		// Returns the fixed id of the entry, not its position, because the list varies per
		// recording and the same position can hold different actions.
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
        // Only items with a description show that line; a null description collapses it by setting
        // its height to 0.
        if(menuItem.description!=null){
        	description.setText(menuItem.description);
        } else {
        	description.setHeight(0);
        }
        
        return vi;
	}
}
