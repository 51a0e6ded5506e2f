/*
 * Renders songs as rows that show name, singer, a status icon, a counter and a lyric-approval
 * icon. songs is the caller's list held by reference, so changes to it appear once the list view
 * is notified. A position at or past the list's size is logged instead of read: getItem returns
 * null, getItemId returns 0, and getView returns the row without filling it.
 */
package zalroria.ikara.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import zalroria.ikara.R;
import zalroria.ikara.serializable.Song;

public final class SongListAdapter extends BaseAdapter {
	private Context context;
	private LayoutInflater inflater = null;
	private ArrayList<Song> songs;

	public SongListAdapter(Context context_, ArrayList<Song> data) {
		super();
		context = context_;

		// Only the reference is stored, so the adapter and its caller share a single list.
		songs = data;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public final int getCount() {
		return songs.size();
	}

	public final Object getItem(int position) {
		if (position < songs.size()) {
			return songs.get(position);
		} else {
			Log.e("UNKNOWN ERROR", "SearchViewRowAdapter.getItem(position=" + position + ") data.size() = " + songs.size());
		}
		return null;
	}

	public final long getItemId(int position) {
		long id = 0;
		if (position < songs.size()) {
			// The item id is the song's _id field, not its position.
			id = songs.get(position)._id;
		} else {
			Log.e("UNKNOWN ERROR", "SearchViewRowAdapter.getItemId(position=" + position + ") data.size() = " + songs.size());
		}
		return id;
	}

	public final View getView(int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		// A new row is inflated only when no recycled view is given, and every widget below is
		// reset on each call.
		if (convertView == null) {
			vi = inflater.inflate(R.layout.searchview_songrow, null);
		}
		TextView songName = (TextView) vi.findViewById(R.id.songName); 
		TextView singerName = (TextView) vi.findViewById(R.id.singerName); 
		ImageView status = (ImageView) vi.findViewById(R.id.statusIcon);
		ImageView listIcon = (ImageView) vi.findViewById(R.id.list_image); 
		TextView counter = (TextView) vi.findViewById(R.id.counter); 

		if (position < songs.size()) {
			Song song = songs.get(position);
			songName.setText(song.songName);
			singerName.setText(song.singerName);
            // Each known status maps to one icon and any other status clears it; a recycled row
            // needs this clearing so it does not keep a previous song's icon.
            switch (song.status){
            case Song.FAVORITE:
            	status.setImageResource(R.drawable.favorites);
            	break;
            	
            case Song.DOWNLOADING:
            	status.setImageResource(R.drawable.downloading);
            	break;
            	
            case Song.DOWNLOADED:
            	status.setImageResource(R.drawable.downloaded);
            	break;
            	
            default:
            	status.setImageDrawable(null);
            	break;
            }
            
            // While downloading show the progress, otherwise the view counter
            if(song.status == Song.DOWNLOADING){
            	// For a downloading song the counter holds progress, so 45 shows as 45%; otherwise
            	// viewCounter is shown followed by a heart sign.
            	counter.setText(song.counter + "%");
            }else{
            	counter.setText(song.viewCounter + "\u2665");
            }
            
            // Both branches set the icon, so a recycled row does not keep the approved icon of an
            // earlier song.
            if(song.approvedLyric != null ){
            	listIcon.setImageResource(R.drawable.approvedrhythmbox);
            }else{
            	listIcon.setImageResource(R.drawable.rhythmbox);
            }
		} else {
			// With an out-of-range position, the row's widgets stay as the recycled view had them.
			Log.e("UNKNOWN ERROR", "SearchViewRowAdapter.getView(position=" + position + ") data.size() = " + songs.size());
		}
		return vi;
	}
}
