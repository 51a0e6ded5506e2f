/*
 * Shows one list row per recording, with song, performer, message and like and comment counts, and
 * wires each row's buttons to actions. Download asks DownloadDialogHelper for an mp3, share opens
 * a RecordingContextDialog, and the like and comment controls open IkaraWebActivity on a page for
 * the recording. Play and stop are passed to the hosting MainActivity. setRecordings swaps the
 * backing list and triggers a rebind. getView reads each recording's isPlaying flag to pick the
 * play or pause icon. The play button casts the context to MainActivity, so the adapter must be
 * built with that activity.
 */
package zalroria.ikara.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

import zalroria.ikara.common.db.IkaraContentProvider;
import zalroria.ikara.R;
import zalroria.ikara.common.AppUtils;
import zalroria.ikara.common.DownloadDialogHelper;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.ui.IkaraWebActivity;
import zalroria.ikara.ui.MainActivity;
import zalroria.ikara.ui.RecordingContextDialog;

public final class TopRecordingsAdapter2 extends BaseAdapter {

	Context context;
	/**
	 * Starts empty, so getCount is 0 until setRecordings runs; setRecordings replaces the
	 * reference rather than copying elements in.
	 */
	ArrayList<Recording> recordings = new ArrayList<Recording>();
	private LayoutInflater inflater=null;
	public TopRecordingsAdapter2(Context context) {
		this.context = context;
		inflater = ( LayoutInflater )this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	public void setRecordings(ArrayList<Recording> newRecordings) {
		// Callers hand over their list, and notifyDataSetChanged makes the attached list view
		// rebind every visible row against it.
		recordings = newRecordings;
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return recordings.size();
	}

	@Override
	public Object getItem(int position) {
		Object result;
		// A position at or past the end logs an error and yields null instead of throwing.
		if (position < recordings.size()) {
			result = recordings.get(position);
		} else {
			Log.e("UNKNOWN ERROR","SearchViewRowAdapter.getItem(position=" + position + ") data.size() = " + recordings.size());
			result = null;
		}
		return result;
	}

	@Override
	public long getItemId(int position) {

		long result;
		if (position < recordings.size()) {
			// The row position doubles as the item id, so an id refers to a position rather than
			// to a recording; positions past the end give 0.
			result = position;
		} else {
			Log.e("UNKNOWN ERROR","SearchViewRowAdapter.getItemId(position=" + position + ") data.size() = " + recordings.size());
			result = 0;
		}
		return result;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;

		// A recycled row already holds the inflated layout; a fresh row is inflated with no
		// parent, so it takes no layout parameters from the list.
		if(convertView == null) {
			row = inflater.inflate(R.layout.toprecordings_row, null);
		}

		final TextView songName = (TextView) row.findViewById(R.id.songName);
		final TextView singerName = (TextView) row.findViewById(R.id.singerName);
		final TextView message = (TextView) row.findViewById(R.id.message);
		final ImageButton playButton = (ImageButton)row.findViewById(R.id.playButton);
		final ImageButton likeButton = (ImageButton)row.findViewById(R.id.likeButton);
		final TextView likeCounter = (TextView)row.findViewById(R.id.likeCounter);
		final ImageButton commentButton = (ImageButton)row.findViewById(R.id.commentButton);
		final TextView commentCounter = (TextView)row.findViewById(R.id.commentCounter);
		final ImageButton deleteButton = (ImageButton)row.findViewById(R.id.deleteButton);
		final ImageButton downloadButton = (ImageButton)row.findViewById(R.id.downloadButton);
		final ImageButton webButton = (ImageButton)row.findViewById(R.id.webButton);
		final ImageButton shareButton = (ImageButton)row.findViewById(R.id.shareButton);
		// Captured at bind time, so every listener below except the web button acts on the
		// recording shown when the row was bound.
		final Recording recording = recordings.get(position);
		// Set on every bind because rows are recycled, which keeps delete hidden however the row
		// was last used.
		deleteButton.setVisibility(View.INVISIBLE);
		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The empty second argument and "mp3" are passed as given to the download helper.
				new DownloadDialogHelper(context).downloadVocal(recording , "" , "mp3");				
			}
		});
		webButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentMain = new Intent(context, IkaraWebActivity.class);
				Bundle bundle = new Bundle();
				// Reads the recording from the list at click time, and the device UUID tells the
				// page which device is asking.
				bundle.putString("url", "http://www.singalong.example/recording.jsp?" + "id=" + recordings.get(position).recordingId + "&userId=" + AppUtils.getDeviceUuid(context));
				intentMain.putExtras(bundle);
				context.startActivity(intentMain);
			}
		});
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final RecordingContextDialog contextDialog = new RecordingContextDialog(context , recording);
				contextDialog.show();
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setMessage(R.string.confirmDeleting)
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						try {
							// The row is removed from the provider by appending the recording's
							// _id to the recordings URI, and then its vocal file is removed; any
							// exception is printed and the dialog just closes.
							Uri uri = Uri.parse(IkaraContentProvider.recordingsUri + "/" + recording._id);
							context.getContentResolver().delete(uri, null, null);
							AppUtils.deleteFile(recording.vocalUrl);
						} catch (Exception exception) {
							exception.printStackTrace();
						}
					}
				}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
				builder.show();
			}
		});
		commentCounter.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intentMain = new Intent(context, IkaraWebActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("url", "http://www.singalong.example/comment.jsp?" + "id=" + recording.recordingId + "&userId=" + AppUtils.getDeviceUuid(context));
				intentMain.putExtras(bundle);
				context.startActivity(intentMain);
			}
		});
		commentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentMain = new Intent(context, IkaraWebActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("url", "http://www.singalong.example/comment.jsp?" + "id=" + recording.recordingId + "&userId=" + AppUtils.getDeviceUuid(context));
				intentMain.putExtras(bundle);
				context.startActivity(intentMain);
			}
		});
		likeCounter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentMain = new Intent(context, IkaraWebActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("url", "http://www.singalong.example/like.jsp?" + "id=" + recording.recordingId + "&userId=" + AppUtils.getDeviceUuid(context));
				intentMain.putExtras(bundle);
				context.startActivity(intentMain);
			}
		});
		likeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intentMain = new Intent(context, IkaraWebActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("url", "http://www.singalong.example/like.jsp?" + "id=" + recording.recordingId + "&userId=" + AppUtils.getDeviceUuid(context));
				intentMain.putExtras(bundle);
				context.startActivity(intentMain);
			}
		});		
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Starts playback through the activity when the recording is idle, otherwise stops
				// it.
				if(!recording.isPlaying)
					((MainActivity)context).playRecordingWithAd(recording);
				else 
					((MainActivity)context).stopPlayback();
				// Rebinding all rows lets each one choose its icon afresh from its own isPlaying
				// flag after the activity has acted.
				notifyDataSetChanged();
			}
		});		
		if(recording.isPlaying)
			playButton.setBackgroundResource(R.drawable.pause36p);
		else
			playButton.setBackgroundResource(R.drawable.play36p);
		if(position < recordings.size()) {
			Recording currentRecording = recordings.get(position);
			songName.setText(currentRecording.song.songName);
			if (currentRecording.yourName != null)
				singerName.setText(context.getString(R.string.performerLabel) + currentRecording.yourName);
			else
				singerName.setText(context.getString(R.string.performerLabel) + context.getString(R.string.updating));
			if (currentRecording.message != null)
				message.setText(context.getString(R.string.messageLabel) + currentRecording.message);
			else
				message.setText(context.getString(R.string.messageLabel) + "...");
			// Missing counts are stored back as 0 in the recording itself, so later binds and
			// other readers see 0 instead of null.
			if (currentRecording.noLike == null)
				currentRecording.noLike = new Long(0);
			likeCounter.setText(currentRecording.noLike.toString());
			if (currentRecording.noComment == null)
				currentRecording.noComment = new Long(0);
			commentCounter.setText(currentRecording.noComment.toString());
		} else {
			Log.e("UNKNOWN ERROR","SearchViewRowAdapter.getView(position=" + position + ") data.size() = " + recordings.size());
		}
		return row;
	}
}
