/*
 * Shows a list of apps supplied once at construction, each row with a thumbnail (with a
 * placeholder while it loads) and the app name.
 */
package zalroria.ikara.adapter;

import zalroria.ikara.R;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import zalroria.ikara.serializable.App;

public class OtherAppsAdapter extends BaseAdapter {
    private LayoutInflater inflater = null;
    private Context context;
    /**
     * The list is held by reference and must be non-null, since getCount calls size() on it.
     */
    ArrayList<App> apps = null;
    
	public OtherAppsAdapter(Context context, ArrayList<App> apps) {
		this.context = context;
		this.apps = apps;
		inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return this.apps.size();
	}

	@Override
	public Object getItem(int position) {
		Object item = null;
    	// An out-of-range position logs an error and returns null rather than throwing.
    	if(position<apps.size()){
			item = apps.get(position);
		} else {
			Log.e("UNKNOWN ERROR", "SearchViewRowAdapter.getItem(position=" + position+ ") data.size() = " + apps.size());
		}
		return item;
	}

	@Override
	public long getItemId(int position) {
		long id = 0;
    	if(position<this.apps.size()){
    		id = position;
		} else {
			Log.e("UNKNOWN ERROR", "SearchViewRowAdapter.getItemId(position=" + position+ ") data.size() = " + apps.size());
		}
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        // Fetched before the recycle check, so the position must be in range or get throws.
        App currentApp = this.apps.get(position);
        
        if (convertView == null) {
            // Passing the parent with false applies the parent's layout parameters without
            // attaching the row, which the list view attaches itself.
            vi = inflater.inflate(R.layout.other_app_row, parent, false);
        }
        
        ImageView imgAvatar = (ImageView)vi.findViewById(R.id.imgAvatar);
        TextView txtRecordingName = (TextView)vi.findViewById(R.id.message);
        
        Picasso.with(context).load(currentApp.thumbnailUrl).fit().centerCrop().placeholder(R.drawable.default_placeholder).into(imgAvatar);
        txtRecordingName.setText(currentApp.appName);

        return vi;
	}
}
