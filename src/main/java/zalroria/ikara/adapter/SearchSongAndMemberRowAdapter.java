/*
 * Lists songs with name, singer, uploader name, compact view count and thumbnail, and routes taps.
 * Tapping the row opens ChooseTypeRecordingActivity with the song as the "song" extra. Both the
 * sing area and the sing button open a SongDialog for that song. Each listener looks the song up
 * by position at click time, so it uses whatever the list holds at that moment.
 */
package zalroria.ikara.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import zalroria.ikara.R;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.Song;
import zalroria.ikara.ui.ChooseTypeRecordingActivity;
import zalroria.ikara.ui.SongDialog;

public class SearchSongAndMemberRowAdapter extends BaseAdapter {
	/**
	 * Held per instance, obtained from this adapter's context.
	 */
	private LayoutInflater inflater = null;
	private Context context;
	private ArrayList<Song> songs;

	public SearchSongAndMemberRowAdapter(Context a, ArrayList<Song> songs) {
		context = a;
		this.songs = songs;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return songs.size();
	}

	@Override
	public Object getItem(int position) {
		if (position < songs.size()) {
			return songs.get(position);
		} else {
			Log.e("UNKNOWN ERROR", "SearchViewRowAdapter.getItem(position="
					+ position + ") data.size() = " + songs.size());
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		if (position < songs.size()) {
			return position;
		} else {
			Log.e("UNKNOWN ERROR", "SearchViewRowAdapter.getItemId(position="
					+ position + ") data.size() = " + songs.size());
			return 0;
		}
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View vi = convertView;
		if (convertView == null) {
			vi = inflater.inflate(R.layout.song_row, null);
		}
		TextView songName = (TextView) vi.findViewById(R.id.tvSongName);
		TextView singerName = (TextView) vi.findViewById(R.id.tvSingerName);
		Button btnSing = (Button) vi.findViewById(R.id.btnSing);
		ImageView songIcon = (ImageView) vi.findViewById(R.id.imgSongIcon);
		TextView counter = (TextView) vi.findViewById(R.id.tvCounter);
		TextView ownerName = (TextView) vi.findViewById(R.id.tvOwnerName);
		LinearLayout lnSing = (LinearLayout) vi.findViewById(R.id.ln_sing);
		// Fields are bound only for in-range positions. An out-of-range call logs and returns the
		// row with whatever content it already held.
		if (position < songs.size()) {
			Song song = songs.get(position);
			songName.setText(song.songName);
			singerName.setText(song.singerName);
			// owner must be non-null here.
			ownerName.setText(song.owner.name);
			// viewCounter is stored as a string and parsed, so a non-numeric value makes
			// parseDouble throw a NumberFormatException.
			counter.setText(Utils.formatCompactNumber(Double
					.parseDouble(song.viewCounter)));
			Picasso.with(context).load(song.thumbnailUrl).fit().centerCrop()
					.placeholder(R.drawable.default_picture).into(songIcon);
		} else {
			Log.e("UNKNOWN ERROR", "SearchViewRowAdapter.getView(position="
					+ position + ") data.size() = " + songs.size());
		}
		// The listeners are set again on every bind so that a recycled row acts on its new
		// position.
		vi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent mIntent = new Intent(context,
						ChooseTypeRecordingActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putSerializable("song", songs.get(position));
				mIntent.putExtras(mBundle);
				context.startActivity(mIntent);
			}

		});
		lnSing.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Any exception from building or showing the dialog is logged through Utils, and
				// the tap does nothing more.
				try {
					SongDialog mSongDialog = new SongDialog(context,
							songs.get(position));
					mSongDialog.show();
				} catch (Exception e) {
					Utils.logException(e);
				}
			}
		});
		btnSing.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					SongDialog mSongDialog = new SongDialog(context,
							songs.get(position));
					mSongDialog.show();
				} catch (Exception e) {
					Utils.logException(e);
				}
			}
		});
		return vi;
	}
}
