/*
 * Binds a list of Recording objects to list rows and wires each row's controls to playback,
 * conversion, download, web pages and deletion. getView picks one of two row layouts by status:
 * values below 4 get the local-recording row with a status icon, file size and
 * compress/edit/delete buttons, and 4 or more get the published row with play, like, comment,
 * share, download, web, edit and delete controls. Most listeners capture their Recording at bind
 * time through an instance initializer. The delete dialogs combine, depending on the choice,
 * removing the item from the shared RecordingFragment.recordings list, asking MainActivity to
 * refresh, deleting the content-provider row and the vocal file, and deleting on the server
 * through IkaraApi on a background thread. Click paths that cast context need the adapter to be
 * built with a MainActivity.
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import zalroria.ikara.IkaraApi;
import zalroria.ikara.common.db.IkaraContentProvider;
import zalroria.ikara.R;
import zalroria.ikara.common.AppUtils;
import zalroria.ikara.common.DownloadDialogHelper;
import zalroria.ikara.common.RecordingConverter;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.ui.IkaraWebActivity;
import zalroria.ikara.ui.MainActivity;
import zalroria.ikara.ui.RecordingContextDialog;
import zalroria.ikara.ui.RecordingFragment;

/**
 * As a BaseAdapter, the hosting list calls getCount, getItem, getItemId and getView; no per-row
 * holder object is kept, so child views are looked up again on every bind.
 */
public final class RecordingListAdapter extends BaseAdapter {
    /**
     * Starts as an empty list so getCount returns 0 until setRecordings supplies data.
     */
    ArrayList<Recording> recordings = new ArrayList<Recording>();
    /**
     * Used for inflating, resources, toasts, dialogs and starting activities; many click handlers
     * cast it to MainActivity, so those clicks throw ClassCastException if the adapter was built
     * with any other Context.
     */
    Context context;
    /**
     * Each adapter holds its own inflater, built from the context it was given.
     */
    private LayoutInflater inflater = null;

    /**
     * The inflater is fetched once from the given context's layout inflater service and reused for
     * every row this adapter creates.
     */
    public RecordingListAdapter(Context context) {
        super();
        this.context = context;
        inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Keeps the passed list itself rather than a copy, so caller and adapter share it;
     * notifyDataSetChanged then makes the list view ask for the count and rebind visible rows. The
     * argument must not be null, since getCount calls size() on it.
     */
    public final void setRecordings(ArrayList<Recording> recordings) {
        this.recordings = recordings;
        this.notifyDataSetChanged();
    }

    public final int getCount() {
        return recordings.size();
    }

    /**
     * A position at or past the end logs an error and returns null instead of throwing; with 3
     * recordings, position 3 logs and yields null.
     */
    public final Object getItem(int position) {
        if (position < recordings.size()) {
            return recordings.get(position);
        } else {
            Log.e("UNKNOWN ERROR",
                    "SearchViewRowAdapter.getItem(position=" + position
                    + ") data.size() = " + recordings.size());
            return null;
        }
    }

    /**
     * The row id is just the position, so ids do not follow an item when the list changes; an
     * out-of-range position logs and returns 0.
     */
    public final long getItemId(int position) {
        if (position < recordings.size()) {
            return position;
        } else {
            Log.e("UNKNOWN ERROR",
                    "SearchViewRowAdapter.getItemId(position=" + position
                    + ") data.size() = " + recordings.size());
            return 0;
        }
    }

    /**
     * Reuses convertView only when its layout matches the recording's status, then binds texts and
     * listeners; the returned view may be a fresh inflation even when a convertView was supplied.
     */
    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // Fetched directly with get, so a position outside the list throws here rather than
        // logging as getItem does.
        Recording recording = recordings.get(position);
        if (convertView == null) {
            // Status below 4 selects the local-recording row: status 2 gets myrecordings_row,
            // while status 4 or 5 gets toprecordings_row.
            if (recording.status < 4) {
                convertView = inflater.inflate(R.layout.myrecordings_row, null);
            } else {
                convertView = inflater.inflate(R.layout.toprecordings_row, null);
            }
        }else {
            // only the my-recordings row has a status icon; a recycled row of the other layout is replaced
            if (recording.status < 4) {
                if (convertView.findViewById(R.id.statusIcon) == null) {
                    convertView = inflater.inflate(R.layout.myrecordings_row,
                                    null);
                }
            }
            if (recording.status >= 4) {
                if (convertView.findViewById(R.id.statusIcon) != null) {
                    convertView = inflater.inflate(R.layout.toprecordings_row,
                                    null);
                }
            }
        }

        // Local-recording branch: the song label joins song and singer names, while the singerName
        // and message views are reused for the recording time and the file size.
        if(recording.status<4)//**************************************** MY RECORDINGS LIST *************************************************//
        {
            TextView songNameText = (TextView)convertView.findViewById(R.id.songName);
            TextView singerNameText = (TextView)convertView.findViewById(R.id.singerName);
            TextView messageText = (TextView)convertView.findViewById(R.id.message);
            songNameText.setText(recording.song.songName+" - "+recording.song.singerName);

            File vocal;
            // The assignment inside the condition creates the File only when vocalUrl is non-null,
            // and its length is read only if the file exists; otherwise size stays 0 and the row
            // shows a formatted size of zero.
            long size = 0;
            if (recording.vocalUrl!=null && (vocal = new File(recording.vocalUrl)).exists()) {
                size = vocal.length();
            }

            Button compressButton = (Button)convertView.findViewById(R.id.compressButton);
            Button editButton = (Button)convertView.findViewById(R.id.editButton);
            Button deleteButton = (Button)convertView.findViewById(R.id.deleteButton);
            // Compress is offered only for status 0; INVISIBLE rather than GONE keeps the button's
            // space so the row does not shift between statuses.
            if(recording.status==0)
                compressButton.setVisibility(View.VISIBLE);
            else compressButton.setVisibility(View.INVISIBLE);

            // Listeners are recreated on every bind and replace the previous ones; the instance
            // initializer stores the recording at this position now, so a click acts on the item
            // last bound to this row, even if the list changes before the click.
            compressButton.setOnClickListener(new View.OnClickListener() {
                final private Recording recording;

                {
                    this.recording = recordings.get(position);
                }

                public void onClick(View view) {
                    // Conversion is handed to RecordingConverter together with the hosting
                    // MainActivity; this adapter does not change the status itself.
                    new RecordingConverter().start((MainActivity) context, this.recording);
                }

            });

            editButton.setOnClickListener(new View.OnClickListener() {
                final private Recording recording;
                {
                    this.recording = recordings.get(position);
                }

                public void onClick(View view) {
                    // Only status 2 recordings are opened for editing through playRecording; any
                    // other status only shows a fixed toast message.
                    if(recording.status==2){
                        File vocal = new File(recording.vocalUrl);
                        // When the vocal file is missing, the stale record is cleaned up: a toast,
                        // then deletion of the provider row, then deletion of the file path.
                        if(vocal.exists())
                        {
                            ((MainActivity)context).playRecording(recording);
                        }
                        else{
                            AppUtils.showToastRes(context, R.string.recordingIsNotExisted);

                            // Provider rows are addressed by appending the recording's _id to
                            // recordingsUri, so an _id of 7 gives recordingsUri followed by "/7".
                            Uri uri = Uri.parse(IkaraContentProvider.recordingsUri + "/" + recording._id);
                            context.getContentResolver().delete(uri, null, null);
                            AppUtils.deleteFile(recording.vocalUrl);}
                    }
                    else{
                        AppUtils.showToast(context, "VUI LÒNG CHỜ NÉN BÀI THU TRƯỚC KHI CHỈNH SỬA");
                    }

                }
            });
            deleteButton.setOnClickListener(new View.OnClickListener() {

                final private Recording recording;

                {
                    this.recording =recordings.get(position) ;
                }

                public void onClick(View view) {
                    // Nothing is deleted until the user confirms; the negative button only closes
                    // the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(R.string.confirmDeleting)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    try {
                                        Uri uri = Uri.parse(IkaraContentProvider.recordingsUri
                                                + "/" + recording._id);
                                        // Uses position as an index into
                                        // RecordingFragment.recordings, so that list must be
                                        // ordered like this adapter's list. Removal comes before
                                        // the refresh so the redrawn list no longer holds the
                                        // item; the provider row and the file are deleted
                                        // afterwards, and an exception logs and skips the
                                        // remaining steps.
                                        RecordingFragment.recordings.remove(position);
                                        ((MainActivity)context).refreshRecordingFragment();
                                        context.getContentResolver().delete(uri, null, null);
                                        AppUtils.deleteFile(recording.vocalUrl);

                                    } catch (Exception e) {
                                        AppUtils.logException(e);
                                    }


                                }
                            })
                            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {


                                }
                            });
                    builder.show();


                }
            });

            singerNameText.setText(recording.recordingTime.toString());
            // formatFileSize turns the byte count gathered above into the displayed size text.
            messageText.setText("Size: "+AppUtils.formatFileSize(size));


            ImageView statusIcon = (ImageView) convertView
                    .findViewById(R.id.statusIcon);
            // Statuses 0 to 3 map to the unconvert, converting, convert and uploading icons; any
            // other value reaching this branch, such as a negative status, falls to the default
            // unconvert icon.
            switch (recording.status) {
                case 0:
                    statusIcon.setImageResource(R.drawable.unconvert);
                    break;
                case 1:
                    statusIcon.setImageResource(R.drawable.converting);
                    break;
                case 2:
                    statusIcon.setImageResource(R.drawable.convert);
                    break;
                case 3:
                    statusIcon.setImageResource(R.drawable.uploading);
                    break;
                case 4:
                    statusIcon.setImageResource(R.drawable.uploaded);
                    break;
                default:
                    statusIcon.setImageResource(R.drawable.unconvert);
                    break;
            }
        }else //**************************************** TOP RECORDINGS LIST *************************************************//
        {
            // Published-recording branch: every child view is looked up on each bind and every
            // control gets a fresh listener.
            View holder = convertView;
            TextView songNameText = (TextView) holder
                    .findViewById(R.id.songName);
            TextView singerNameText = (TextView) holder
                    .findViewById(R.id.singerName);
            TextView messageText = (TextView) holder
                    .findViewById(R.id.message);

            ImageButton playButton = (ImageButton) holder
                    .findViewById(R.id.playButton);
            ImageButton likeButton = (ImageButton) holder
                    .findViewById(R.id.likeButton);
            TextView likeCounterText = (TextView) holder
                    .findViewById(R.id.likeCounter);
            ImageButton commentButton = (ImageButton) holder
                    .findViewById(R.id.commentButton);
            TextView commentCounterText = (TextView) holder
                    .findViewById(R.id.commentCounter);
            ImageButton deleteButton = (ImageButton) holder
                    .findViewById(R.id.deleteButton);
            ImageButton downloadButton = (ImageButton) holder
                    .findViewById(R.id.downloadButton);
            ImageButton webButton = (ImageButton) holder
                    .findViewById(R.id.webButton);

            ImageButton shareButton = (ImageButton) holder
                    .findViewById(R.id.shareButton);

            Button editButton = (Button)holder.findViewById(R.id.editButton);
            // Edit is offered whenever a local vocal path is known; INVISIBLE keeps the row layout
            // fixed when it is not.
            if(recording.vocalUrl!=null) editButton.setVisibility(View.VISIBLE);
            else editButton.setVisibility(View.INVISIBLE);
            editButton.setOnClickListener(new View.OnClickListener() {
                final private Recording recording;

                {
                    this.recording = recordings.get(position);
                }

                public void onClick(View view) {
                    // Same stale-file handling as the local list: a known path whose file is
                    // missing brings a toast plus removal of the provider row and the file, while
                    // a null path only shows a fixed toast message.
                    if(recording.vocalUrl!=null ){
                        File vocal = new File(recording.vocalUrl);
                        if(vocal.exists())
                        {
                            ((MainActivity)context).playRecording(recording);
                        }
                        else{
                            AppUtils.showToastRes(context, R.string.recordingIsNotExisted);

                            Uri uri = Uri.parse(IkaraContentProvider.recordingsUri + "/" + recording._id);
                            context.getContentResolver().delete(uri, null, null);
                            AppUtils.deleteFile(recording.vocalUrl);}
                    }
                    else{
                        AppUtils.showToast(context, "KHÔNG THỂ CHỈNH SỬA BÀI THU NÀY");
                    }
                }

            });
            downloadButton.setOnClickListener(new View.OnClickListener() {
                final private Recording recording;

                {
                    this.recording = recordings.get(position);
                }

                public void onClick(View view) {

                    // Starts the download flow in DownloadDialogHelper for the captured recording,
                    // passing "mp3" as the last argument.
                    new DownloadDialogHelper(context).downloadVocal(recording, "","mp3");
                }

            });

            // Unlike the other listeners, this one calls recordings.get(position) when clicked, so
            // it uses whatever list the adapter holds at click time.
            webButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(context,
                            IkaraWebActivity.class);
                    Bundle bundle = new Bundle();
                    // IkaraWebActivity receives the page address under the "url" extra; the
                    // address carries the recording's recordingId and the device UUID from
                    // AppUtils as query parameters.
                    bundle.putString("url",
                            "http://www.karaoke.example"
                                    + "/recording.jsp?id="
                                    + recordings.get(position).recordingId
                                    + "&userId=" + AppUtils.getDeviceUuid(context));
                    intent.putExtras(bundle);
                    context.startActivity(intent);

                }
            });

            shareButton.setOnClickListener(new View.OnClickListener() {
                final private Recording recording;

                {
                    this.recording = recordings.get(position);
                }

                public void onClick(View view) {
                    // Share opens RecordingContextDialog for the captured recording.
                    new RecordingContextDialog(context,recording).show();
                }

            });

            deleteButton.setOnClickListener(new View.OnClickListener() {

                final private Recording recording;

                {
                    this.recording =recordings.get(position) ;
                }

                public void onClick(View view) {
                    // A recording with both a local vocal path and an online mp3 gets a three-way
                    // dialog; otherwise a yes/no dialog whose effect depends on whether an online
                    // copy exists.
                    if(recording.vocalUrl!=null && recording.onlineMp3Recording!=null)
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(R.string.confirmDeleting)
                                .setPositiveButton(R.string.deleteAll, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        try {
                                            // The server delete runs on its own thread so the
                                            // dialog callback does not wait for it; its failure is
                                            // only logged, and the local removal below goes ahead
                                            // regardless of the server's result.
                                            new Thread() {
                                                public void run() {
                                                    try {
                                                        IkaraApi.deleteRecording(context, recording);
                                                    } catch (Exception e) {
                                                        AppUtils.logException(e);
                                                    }
                                                }
                                            }.start();
                                            Uri uri = Uri.parse(IkaraContentProvider.recordingsUri
                                                    + "/" + recording._id);
                                            // Removes the item by position from the shared
                                            // fragment list and refreshes, then deletes the
                                            // provider row and the local vocal file.
                                            RecordingFragment.recordings.remove(position);
                                            ((MainActivity)context).refreshRecordingFragment();
                                            context.getContentResolver().delete(uri, null, null);
                                            AppUtils.deleteFile(recording.vocalUrl);

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }


                                    }
                                })
                                .setNeutralButton(R.string.deleteOnly, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int id) {
                                        try {

                                            // Delete-only keeps the online entry: the file and
                                            // provider row go first, because both need vocalUrl
                                            // and _id, and only then are those fields cleared on
                                            // the object, so the item stays in the list and its
                                            // next bind hides the edit button.
                                            AppUtils.deleteFile(recording.vocalUrl);

                                            Uri uri = Uri.parse(IkaraContentProvider.recordingsUri
                                                    + "/" + recording._id);
                                            context.getContentResolver().delete(uri, null, null);
                                            recording.vocalUrl = null;
                                            recording._id = null;
                                            ((MainActivity)context).refreshRecordingFragment();


                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }


                                    }
                                })
                                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int id) {


                                    }
                                });
                        builder.show();
                    }
                    else{
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(R.string.confirmDeleting)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        try {
                                            // With no online copy the record is purely local, so
                                            // it leaves the list, the provider and the disk; with
                                            // an online copy and no local path, only the server
                                            // delete and the list removal happen.
                                            if (recording.onlineMp3Recording == null) {
                                                Uri uri = Uri.parse(IkaraContentProvider.recordingsUri
                                                        + "/" + recording._id);
                                                RecordingFragment.recordings.remove(position);
                                                ((MainActivity)context).refreshRecordingFragment();
                                                context.getContentResolver().delete(uri, null, null);
                                                AppUtils.deleteFile(recording.vocalUrl);
                                            } else {
                                                new Thread() {
                                                    public void run() {
                                                        try {
                                                            IkaraApi.deleteRecording(context, recording);
                                                        } catch (Exception e) {
                                                            AppUtils.logException(e);
                                                        }
                                                    }
                                                }.start();
                                                RecordingFragment.recordings.remove(position);
                                                ((MainActivity)context).refreshRecordingFragment();
                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }


                                    }
                                })
                                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {


                                    }
                                });
                        builder.show();
                    }


                }
            });


            // The comment counter and the comment button both open the same comment page for the
            // captured recording.
            commentCounterText.setOnClickListener(new View.OnClickListener() {
                private final Recording recording;

                {
                    this.recording = recordings.get(position);

                }

                public void onClick(View v) {
                    Intent intent = new Intent(context,
                            IkaraWebActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("url", "http://www.karaoke.example" + "/comment.jsp?id="
                            + this.recording.recordingId + "&userId="
                            + AppUtils.getDeviceUuid(context));
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            });

            commentButton.setOnClickListener(new View.OnClickListener() {
                private final Recording recording;

                {
                    this.recording = recordings.get(position);
                }

                public void onClick(View v) {
                    Intent intent = new Intent(context,
                            IkaraWebActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("url", "http://www.karaoke.example" + "/comment.jsp?id="
                            + this.recording.recordingId + "&userId="
                            + AppUtils.getDeviceUuid(context));
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            });
            // The like counter and like button both only open the like page; no like count is
            // changed locally.
            likeCounterText.setOnClickListener(new View.OnClickListener() {
                private final Recording recording;

                {
                    this.recording = recordings.get(position);
                }

                public void onClick(View v) {
                    Intent intent = new Intent(context,
                            IkaraWebActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("url", "http://www.karaoke.example" + "/like.jsp?id="
                            + this.recording.recordingId + "&userId="
                            + AppUtils.getDeviceUuid(context));
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            });
            likeButton.setOnClickListener(new View.OnClickListener() {
                private final Recording recording;

                {
                    this.recording = recordings.get(position);
                }

                public void onClick(View v) {
                    Intent intent = new Intent(context,
                            IkaraWebActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("url", "http://www.karaoke.example" + "/like.jsp?id="
                            + this.recording.recordingId + "&userId="
                            + AppUtils.getDeviceUuid(context));
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                }
            });

            // Play toggles on isPlaying: a stopped recording starts through playRecordingWithAd
            // and a playing one stops playback; notifyDataSetChanged then rebinds the visible rows
            // so each play button's background is picked again from isPlaying.
            playButton.setOnClickListener(new View.OnClickListener() {
                private final Recording recording;

                {

                    this.recording =recordings.get(position);
                }

                public void onClick(View view) {
                    if (!this.recording.isPlaying)
                        ((MainActivity) context).playRecordingWithAd(this.recording);
                    else
                        ((MainActivity) context).stopPlayback();
                    notifyDataSetChanged();
                }
            });

            // The background reflects isPlaying at bind time: the pause image while playing, the
            // play image otherwise.
            if (recording.isPlaying) {
                playButton.setBackgroundResource(R.drawable.pause36p);
            } else {
                playButton.setBackgroundResource(R.drawable.play36p);
            }


            if (position < recordings.size()) {
                final Recording rowRecording = recordings
                        .get(position);
                // Unlike the local list, the song label shows only the song name; the performer
                // comes from yourName, or the updating string when it is null.
                songNameText.setText(rowRecording.song.songName);
                if (rowRecording.yourName != null) {
                    singerNameText.setText(context
                            .getString(R.string.performerLabel)
                            + rowRecording.yourName);
                } else
                    singerNameText.setText(context
                            .getString(R.string.performerLabel)
                            + context.getString(R.string.updating));

                // A null message shows the message label followed by three dots.
                if (rowRecording.message != null) {
                    messageText.setText(context
                            .getString(R.string.messageLabel)
                            + rowRecording.message);
                } else
                    messageText.setText(context
                            .getString(R.string.messageLabel) + "...");

                // Null like and comment counts are written back as 0 into the recording itself, so
                // later binds and other holders of the object see 0 rather than null; a null
                // noLike displays "0".
                if (rowRecording.noLike == null)
                    rowRecording.noLike = 0L;
                likeCounterText.setText(rowRecording.noLike
                        .toString());

                if (rowRecording.noComment == null) {
                    rowRecording.noComment = 0L;
                }
                commentCounterText.setText(rowRecording.noComment
                        .toString());
            } else {
                Log.e("UNKNOWN ERROR",
                        "SearchViewRowAdapter.getView(position="
                                + position + ") data.size() = "
                                + recordings.size());
            }
        }


        // Returns either the supplied convertView or a newly inflated one, depending on the layout
        // checks at the top of this method.
        return convertView;
    }

}
