/*
 * Builds the action menu for the player screen. It chooses from a fixed set of MenuItems by view
 * type (song, local recording or recording) and by the song's lyrics or the recording's status and
 * vocal URL. Each item is drawn as a title, an icon and an optional description. getItemId returns
 * each MenuItem's numeric id rather than its position, so a click handler can act on the action
 * code.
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

import zalroria.ikara.R;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.MenuItem;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.Song;
import zalroria.ikara.ui.PlayerFragment;

public class PlayerDialogViewRowAdapter extends BaseAdapter {

	private ArrayList<MenuItem> menuItems;
	private LayoutInflater inflater;
	
	public PlayerDialogViewRowAdapter(Context context,int viewType,Song song,Recording recording) {
		menuItems = new ArrayList<MenuItem>();
		
		// The first argument is the action id that getItemId returns; for example, playing the
		// recording is 7.
		MenuItem playMyRecordingItem = new MenuItem(7, context.getResources().getString(R.string.playRecording), R.drawable.playicon, null);
		MenuItem selectAnotherLyric = new MenuItem(10, context.getResources().getString(R.string.selectAnotherLyric), R.drawable.lyric_selection, null);
		MenuItem editLyricsItem = new MenuItem(9, context.getResources().getString(R.string.editLyrics), R.drawable.lyrics_edit, null);
		MenuItem ratingLyricsItem = new MenuItem(16, context.getResources().getString(R.string.ratingLyrics), R.drawable.rating , null);
		MenuItem editRecordingItem = new MenuItem(17 , context.getResources().getString(R.string.editrecording), R.drawable.editrecording, null);
		new MenuItem(18, context.getResources().getString(R.string.downloadToSDCard), R.drawable.downloadtolocal, null);
		new MenuItem(4, context.getResources().getString(R.string.removeFromSDCard), R.drawable.removefromlocal, null);
		new MenuItem(12, context.getResources().getString(R.string.shareRecording), R.drawable.share_messenger, null);
		MenuItem convertRecordingToMp3Item = new MenuItem(8, context.getResources().getString(R.string.convertToMp3), R.drawable.convert, null);
		MenuItem uploadRecordingToServerItem = new MenuItem(11, context.getResources().getString(R.string.uploadRecording), R.drawable.process, null);
		MenuItem updateRecordingOnServerItem = new MenuItem(19, context.getResources().getString(R.string.updateRecording), R.drawable.update, null);
		
		if (viewType == PlayerFragment.TYPE_SONG) {
			if (song.lyrics != null) {
				// Choosing another lyric is offered only when there are at least two.
				if (song.lyrics.size() > 1) menuItems.add(selectAnotherLyric);
				// Rating is offered only when a lyric is selected, it has an owner other than this
				// device's cached id, and it has not been rated yet.
				if (song.selectedLyric != null && song.selectedLyric.ownerId != null && !song.selectedLyric.ownerId.equals(Utils.getCachedDeviceId(context)) && song.selectedLyric.yourRating == null) menuItems.add(ratingLyricsItem);
			}
			// Editing lyrics is offered for every song, even one with no lyrics.
			menuItems.add(editLyricsItem);
		}
		
		// Status 4 gives play and update, 0 gives convert, and 1 or 2 give upload; any other
		// status adds nothing. For example, status 2 shows only the upload item.
		if (viewType == PlayerFragment.TYPE_LOCAL_RECORDING) {
			if (recording.status == 4) {
				menuItems.add(playMyRecordingItem);
				menuItems.add(updateRecordingOnServerItem);
			}
			
			if (recording.status == 0) {
				menuItems.add(convertRecordingToMp3Item);
			}
			
			if (recording.status == 2 || recording.status == 1) {
				menuItems.add(uploadRecordingToServerItem);
			}
		}
		
		if (viewType == PlayerFragment.TYPE_RECORDING) {
			
			// Play is always offered, while editing needs a vocal URL.
			if (recording.vocalUrl != null) {
				menuItems.add(playMyRecordingItem);
				menuItems.add(editRecordingItem);
			} else {
				menuItems.add(playMyRecordingItem);
			}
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
		return menuItems.get(position).id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		View vi = convertView;
		if (convertView == null) vi = inflater.inflate(R.layout.popup_menu_row, null);
		TextView title = (TextView) vi.findViewById(R.id.title); // title
		ImageView thumb_image = (ImageView) vi.findViewById(R.id.icon); // thumb image
		TextView description = (TextView) vi.findViewById(R.id.description); // description

		MenuItem item = menuItems.get(position);

		title.setText(item.title);
		thumb_image.setBackgroundResource(item.icon);
		// A missing description collapses its view to zero height.
		if (item.description != null) description.setText(item.description);
		else description.setHeight(0);
		return vi;
	}

}
