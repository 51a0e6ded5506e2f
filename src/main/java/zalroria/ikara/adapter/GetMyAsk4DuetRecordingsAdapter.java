/*
 * Lists the current user's own duet recordings in a RecyclerView with a header at position 0 and a
 * progress footer at the end, mapping each item position p to list index p - 1. Behaviour per row
 * depends on the recording's status. Below 4 the row is treated as local: the action button
 * deletes it after confirmation, and a tap plays it from files on the device. At 4 or more the
 * online flow applies, handing off to an external app or AskDuetActivity and driving
 * MainActivity's shared player. Deletion touches the fragment's static list, the content provider
 * row and the recorded files in one step, while playRecording checks that the vocal file still
 * exists and removes the stale entry when it does not.
 */
package zalroria.ikara.adapter;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

import zalroria.ikara.R;
import zalroria.ikara.common.Utils;
import zalroria.ikara.common.db.IkaraContentProvider;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.ui.AskDuetActivity;
import zalroria.ikara.ui.GetMyAsk4DuetRecordingsFragment;
import zalroria.ikara.ui.MainActivity;

/**
 * Adapter for RecyclerView show recordings of current user.
 *
 */
public class GetMyAsk4DuetRecordingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * False until setLoadingComplete; read only when the footer is bound.
     */
    boolean loadingComplete;
    private final int VIEW_TYPE_HEADER = 0;
    private final int VIEW_TYPE_ITEM = 1;
    private final int VIEW_TYPE_PROGRESS = 2;
    /**
     * Holds the caller's list by reference; index i appears at position i + 1.
     */
    private ArrayList<Recording> recordings = new ArrayList<>();
    private Context context;

    public GetMyAsk4DuetRecordingsAdapter(Context context, ArrayList<Recording> data) {
        this.context = context;
        recordings = data;
    }

    /**
     * Three layouts keyed by the types from getItemViewType; onBindViewHolder casts each holder to
     * the matching class, so the two methods must keep agreeing.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        if (viewType == VIEW_TYPE_HEADER) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.viewrow_headersmooth, parent, false);
            holder = new HeaderSmoothViewHolder(v);
        } else if (viewType == VIEW_TYPE_PROGRESS) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.progress_footer_row, parent, false);
            holder = new ProgressViewHolder(v);
        } else {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.ask4duet_row, parent, false);
            holder = new GetAsk4DuetViewHolder(itemView);
        }
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        /* The first row is the header, the last one the progress footer */
        boolean isHeader = position == 0;
        if (!isHeader) {
            if (isFooterPosition(position)) {
                // GONE also releases the footer's space once loading is finished.
                if (loadingComplete) {
                    ((ProgressViewHolder) holder).progressLayout.setVisibility(View.GONE);
                } else {
                    ((ProgressViewHolder) holder).progressLayout.setVisibility(View.VISIBLE);
                }
            } else {
                // With 2 recordings the count is 4: positions 1 and 2 map to indexes 0 and 1, and
                // position 3 is the footer.
                final Recording currentNotification = recordings.get(position - 1);

                ((GetAsk4DuetViewHolder) holder).songNameView.setText(currentNotification.song.songName);
                ((GetAsk4DuetViewHolder) holder).ownerNameView.setText(currentNotification.owner.name);
                // Both branches set text, so a recycled row never shows an older count.
                if (currentNotification.featCounter != null) {
                    ((GetAsk4DuetViewHolder) holder).countView.setText(currentNotification.featCounter + " lần song ca");
                } else {
                    ((GetAsk4DuetViewHolder) holder).countView.setText("Chưa có lần song ca nào.");
                }
                Picasso.with(context)
                        .load(currentNotification.song.thumbnailUrl)
                        .centerCrop()
                        .fit()
                        .placeholder(R.drawable.default_placeholder)
                        .into(((GetAsk4DuetViewHolder) holder).thumbnailView);

                ((GetAsk4DuetViewHolder) holder).actionButton
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Local recordings, those with status below 4, get a confirmation
                                // dialog whose positive button deletes them; the button's label is
                                // set to match at the end of this bind.
                                if (currentNotification.status < 4) {
                                    // The title bar is dropped before the content view is set, the
                                    // order requestWindowFeature requires.
                                    final Dialog dialog = new Dialog(context);
                                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                    dialog.setContentView(R.layout.warning_dialog);
                                    TextView TV = (TextView) dialog.findViewById(R.id.messageView);
                                    TV.setText(context.getResources()
                                            .getString(R.string.confirmDeleting));
                                    Button dialogButton = (Button) dialog
                                            .findViewById(R.id.positiveActionButton);
                                    dialogButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Dismissed first, so the dialog closes even when a
                                            // later step throws.
                                            dialog.dismiss();
                                            // Deletes selected recording
                                            try {
                                                // The provider row is addressed by appending the
                                                // recording's local _id to the recordings URI; for
                                                // example, _id 7 gives recordingsUri followed by /7.
                                                Uri singleRecordingUri = Uri
                                                        .parse(IkaraContentProvider.recordingsUri + "/" + currentNotification._id);
                                                // The entry leaves the fragment's shared static list
                                                // and the fragment is refreshed before the provider
                                                // row and files are deleted; the cast assumes the
                                                // context is MainActivity. Any exception in these
                                                // steps is logged, and the steps after it are
                                                // skipped.
                                                GetMyAsk4DuetRecordingsFragment.recordings.remove(currentNotification);
                                                ((MainActivity)context).refreshRecordingFragment();
                                                context.getContentResolver()
                                                        .delete(singleRecordingUri, null, null);
                                                // Both the vocal file and the local video file are
                                                // removed from storage.
                                                Utils.deleteFile(currentNotification.vocalUrl);
                                                Utils.deleteFile(currentNotification.localVideoUrl);
                                            } catch (Exception e) {
                                                Utils.logException(e);
                                            }
                                        }
                                    });
                                    Button dialogButton2 = (Button) dialog
                                            .findViewById(R.id.negativeActionButton);
                                    // The negative button only closes the dialog and leaves the
                                    // recording in place.
                                    dialogButton2.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            dialog.dismiss();
                                        }
                                    });
                                    dialog.show();
                                } else {
                                    // Online recordings take the same path as in
                                    // GetAsk4DuetRecordingAdapter: a non-null language containing
                                    // the marker string goes to the external app as JSON, or to
                                    // its store listing when that app is missing, and anything
                                    // else opens AskDuetActivity.
                                    if (currentNotification.language != null
                                            && (currentNotification.language == null
                                            || currentNotification.language.toLowerCase()
                                            .contains("yokara".toLowerCase()))) {
                                        if (Utils.isAppInstalled(context, "com.yokara.simple")) {
                                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                                            sendIntent.setType("text/plain");
                                            ComponentName comp = new ComponentName("com.yokara.simple",
                                                    "zalroria.ikara.ui.MainActivity");
                                            sendIntent.putExtra(Intent.EXTRA_TEXT, Utils.toJson(currentNotification));
                                            sendIntent.putExtra(Intent.EXTRA_TITLE, "duet");
                                            sendIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                            // NEW_TASK lets the external activity start from this
                                            // context in its own task.
                                            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                                            sendIntent.setComponent(comp);
                                            context.startActivity(sendIntent);
                                        } else {
                                            Utils.openLink(context,
                                                    "market://details?id=com.yokara.simple");
                                        }
                                    } else {
                                        Intent intent = new Intent(context, AskDuetActivity.class);
                                        Bundle bundle = new Bundle();
                                        // Passed as a Serializable under the key recording, which
                                        // the receiver must use to read it back.
                                        bundle.putSerializable("recording", currentNotification);
                                        intent.putExtras(bundle);
                                        context.startActivity(intent);
                                    }
                                }
                            }
                        });

                ((GetAsk4DuetViewHolder) holder).container
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // A status below 4 plays from local files and needs the backing
                                // track under storageFolder + "tempYoutubeMP3/". When that file is
                                // missing, the tap does nothing.
                                if (currentNotification.status < 4) {
                                    // The backing track name carries the pitch shift after a hash.
                                    // For song _id 42 with shift 0 the code looks for 42.mp3, and
                                    // with shift -2 for 42#-2.mp3, both under tempYoutubeMP3. The
                                    // path it finds is stored in localSongUrl before playRecording
                                    // receives the recording.
                                    if (currentNotification.song.pitchShift == 0) {
                                        if (Utils.fileExists(MainActivity.storageFolder + "tempYoutubeMP3/" + currentNotification.song._id
                                                + ".mp3")) {
                                            currentNotification.song.localSongUrl = MainActivity.storageFolder
                                                    + "tempYoutubeMP3/"
                                                    + currentNotification.song._id + ".mp3";
                                            playRecording(currentNotification);
                                        }
                                    } else {
                                        if (Utils.fileExists(MainActivity.storageFolder + "tempYoutubeMP3/" + currentNotification.song._id
                                                + "#"
                                                + currentNotification.song.pitchShift + ".mp3")) {
                                            currentNotification.song.localSongUrl = MainActivity.storageFolder
                                                    + "tempYoutubeMP3/"
                                                    + currentNotification.song._id + "#"
                                                    + currentNotification.song.pitchShift + ".mp3";
                                            playRecording(currentNotification);
                                        }
                                    }
                                } else {

                                    // Playback is stopped before the id comparison, so whatever
                                    // was playing halts on every tap of an online row.
                                    MainActivity.ikaraPlayer.stopPlayback();
                                    // if current song is set to the same recording
                                    if (MainActivity.ikaraPlayer.currentRecording != null
                                            && MainActivity.ikaraPlayer.currentRecording.recordingId != null
                                            && MainActivity.ikaraPlayer.currentRecording.recordingId
                                            .compareTo(currentNotification.recordingId) == 0) {
                                        // For the same recording, the player resumes in video mode
                                        // when a mixed video URL exists, otherwise in audio mode,
                                        // and then MainActivity opens the online recording screen.
                                        if (currentNotification.mixedRecordingVideoUrl != null) {
                                            MainActivity.ikaraPlayer.audioVideoPlayer.playVideo();
                                        } else {
                                            MainActivity.ikaraPlayer.audioVideoPlayer.playAudio();
                                        }
                                        ((MainActivity)context).openOnlineRecording();
                                    } else {
                                        // A different recording is shown through MainActivity's
                                        // details screen, with the player status set to ONPLAY.
                                        MainActivity.instance.showRecordingDetails(currentNotification);
                                        MainActivity.ikaraPlayer.audioVideoPlayer.setStatus("ONPLAY");
                                    }
                                }

                            }
                        });

                // The label follows the same status split as the click handlers, delete for local
                // recordings and view duets otherwise; it is reset on every bind because holders
                // are recycled.
                if (currentNotification.status < 4) {
                    ((GetAsk4DuetViewHolder) holder).actionButton.setText(context.getResources().getString(R.string.delete));
                } else {
                    ((GetAsk4DuetViewHolder) holder).actionButton.setText(context.getResources().getString(R.string.view_duets));
                }

            }
        }
    }

    /**
     * Plays a local recording only if its vocal file is present, so vocalUrl must be non-null
     * because File rejects null. Otherwise a toast is shown, and both the provider row and the
     * vocal path are removed.
     */
    final void playRecording(Recording currentNotification) {
        File vocalFile = new File(currentNotification.vocalUrl);
        // The cast assumes the context is MainActivity, which performs the actual playback.
        if (vocalFile.exists()) {
            ((MainActivity) context).playRecording(currentNotification);
        } else {
            Utils.showToastById(context, R.string.recordingIsNotExisted);
            Uri singleRecordingUri = Uri
                    .parse(IkaraContentProvider.recordingsUri + "/" + currentNotification._id);
            context.getContentResolver().delete(singleRecordingUri, null, null);
            Utils.deleteFile(currentNotification.vocalUrl);
        }
    }

    /**
     * True only for position recordings.size() + 1, which is 1 for an empty list.
     */
    private boolean isFooterPosition(int position) {
        return position == (getItemCount() - 1);
    }

    /**
     * The header wins at position 0 and the footer test follows, so an empty list yields only the
     * header and footer.
     */
    @Override
    public int getItemViewType(int position) {
        boolean isHeader = position == 0;
        if (isHeader)
            return VIEW_TYPE_HEADER;
        else {
            if (isFooterPosition(position))
                return VIEW_TYPE_PROGRESS;
            else
                return VIEW_TYPE_ITEM;
        }
    }

    @Override
    public int getItemCount() {
        // The header and footer always add two rows.
        return recordings.size() + 2;
    }

    /**
     * Only sets the flag; the footer hides its spinner at its next bind.
     */
    public final void setLoadingComplete() {
        this.loadingComplete = true;
    }

    /**
     * ProgressViewHolder for RecyclerView
     */
    public class ProgressViewHolder extends RecyclerView.ViewHolder {
        /**
         * Looked up once, so each bind can toggle the footer's visibility directly.
         */
        public RelativeLayout progressLayout;

        public ProgressViewHolder(View footerView) {
            super(footerView);
            progressLayout = (RelativeLayout) footerView.findViewById(R.id.progressLayout);
        }
    }

    /**
     * Uses the same row layout and ids as the holder in GetAsk4DuetRecordingAdapter;
     * onBindViewHolder reads its fields directly.
     */
    public class GetAsk4DuetViewHolder extends RecyclerView.ViewHolder {

        LinearLayout container;
        Button actionButton;
        TextView songNameView;
        TextView ownerNameView;
        ImageView thumbnailView;
        TextView countView;

        public GetAsk4DuetViewHolder(View vi) {
            super(vi);
            container = (LinearLayout) vi.findViewById(R.id.linearLayout);
            actionButton = (Button) vi.findViewById(R.id.actionButton);
            songNameView = (TextView) vi.findViewById(R.id.songName);
            ownerNameView = (TextView) vi.findViewById(R.id.ownerName);
            thumbnailView = (ImageView) vi.findViewById(R.id.thumbnail);
            countView = (TextView) vi.findViewById(R.id.countView);
        }
    }

    /**
     * Header ViewHolder.
     */
    class HeaderSmoothViewHolder extends RecyclerView.ViewHolder {
        public HeaderSmoothViewHolder(View itemView) {
            super(itemView);
        }
    }
}
