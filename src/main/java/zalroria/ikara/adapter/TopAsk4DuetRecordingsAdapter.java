/*
 * Feeds a ListView of recordings for which duets are requested, and puts banner-ad rows between
 * them. The owner replaces the list through setRecordings, which triggers a redraw. getView then
 * builds each row from scratch. An ad row borrows one of the shared static ad views held in
 * AdMobActivity. A recording row shows the song name, owner name, thumbnail and duet count. A
 * row's duet button either hands the recording as JSON to an external app or opens
 * AskDuetActivity, and tapping the row plays the recording through MainActivity's static player.
 */
package zalroria.ikara.adapter;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import zalroria.ikara.R;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.ui.AdMobActivity;
import zalroria.ikara.ui.AskDuetActivity;
import zalroria.ikara.ui.MainActivity;

public class TopAsk4DuetRecordingsAdapter extends BaseAdapter {
    /**
     * Each adapter holds its own inflater, built from the context it was given.
     */
    private LayoutInflater inflater = null;
    /**
     * Starts empty, so getCount is 0 until setRecordings is called. setRecordings replaces this
     * reference with the caller's list and does not copy it.
     */
    private ArrayList<Recording> recordings = new ArrayList<Recording>();
    private Context context;

    public TopAsk4DuetRecordingsAdapter(Context context) {

        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(this.context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * Swaps in the caller's list and notifies the ListView so it asks for its rows again. A null
     * list would make getCount throw a NullPointerException.
     */
    public final void setRecordings(final ArrayList<Recording> data) {
        this.recordings = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return recordings.size();
    }


    @Override
    public Object getItem(int position) {
        // A position at or past the end logs an error and returns null instead of throwing.
        if (position < recordings.size()) {
            return recordings.get(position);
        } else {
            Log.e("UNKNOWN ERROR", "SearchViewRowAdapter.getItem(position=" + position + ") data.size() = " + recordings.size());
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself. An out-of-range position logs an error and yields 0.
        if (position < recordings.size()) {
            return position;
        } else {
            Log.e("UNKNOWN ERROR", "SearchViewRowAdapter.getItemId(position=" + position + ") data.size() = " + recordings.size());
        }
        return 0L;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View vi;
        // True only for odd multiples of 5: 5, 15, 25 and so on. Position 10 fails the odd test.
        // The banner takes that row's place, so the recording stored at that index is not drawn.
        boolean showBanner = position % 5 == 0 && position % 2 != 0;

        if (showBanner) {
            // A new row is inflated on every call, and convertView is not reused.
            vi = inflater.inflate(R.layout.layout_ads, null);
            final LinearLayout adsViewHolder = (LinearLayout) vi.findViewById(R.id.adsViewHolder);
            // A loaded primary ad takes precedence. If its view is null, the container is hidden
            // and the secondary and fallback ads are not tried.
            if (AdMobActivity.primaryAd != null && AdMobActivity.primaryAd.isLoaded()) {
                if (AdMobActivity.primaryAdView != null) {
                    // The static ad view can have only one parent, so it is detached from
                    // whichever row held it before. Only the most recently built ad row shows it.
                    final ViewParent tmpAdView = AdMobActivity.primaryAdView.getParent();
                    if (tmpAdView != null) {
                        ((ViewGroup) tmpAdView).removeView(AdMobActivity.primaryAdView);
                    }
                    adsViewHolder.addView(AdMobActivity.primaryAdView);
                    adsViewHolder.setVisibility(View.VISIBLE);
                } else {
                    adsViewHolder.setVisibility(View.GONE);
                }
            } else if (AdMobActivity.secondaryAdView != null) {
                final ViewParent tmpAdView = AdMobActivity.secondaryAdView.getParent();
                if (tmpAdView != null) {
                    ((ViewGroup) tmpAdView).removeView(AdMobActivity.secondaryAdView);
                }
                adsViewHolder.addView(AdMobActivity.secondaryAdView);
                adsViewHolder.setVisibility(View.VISIBLE);
            } else if (AdMobActivity.fallbackAdView != null && AdMobActivity.fallbackAd != null) {
                final ViewParent tmpAdView = AdMobActivity.fallbackAdView.getParent();
                if (tmpAdView != null) {
                    ((ViewGroup) tmpAdView).removeView(AdMobActivity.fallbackAdView);
                }
                adsViewHolder.addView(AdMobActivity.fallbackAdView);
                adsViewHolder.setVisibility(View.VISIBLE);
            } else {
                adsViewHolder.setVisibility(View.GONE);
            }

        } else {
            // Captured as final so the click listeners below act on this row's recording.
            final Recording currentNotification = recordings.get(position);
            vi = inflater.inflate(R.layout.layout_ask4duet_group_recording, null);

            final TextView songName = (TextView) vi.findViewById(R.id.txtRecordingSongName);
            final TextView singerName = (TextView) vi.findViewById(R.id.txtRecordingSinger);
            final ImageView songIcon = (ImageView) vi.findViewById(R.id.imgRecordingSongIcon);

            final TextView ownerName = (TextView) vi.findViewById(R.id.txtRecordingOwnerName);


            songName.setText(currentNotification.song.songName);
            singerName.setText(currentNotification.owner.name);
            Picasso.with(context)
                    .load(currentNotification.song.thumbnailUrl)
                    .fit()
                    .centerCrop()
                    .placeholder(R.drawable.ic_music_note_white_48dp).into(songIcon);
            // A non-null count is shown followed by a fixed suffix. A null count shows a fixed
            // message instead.
            if (currentNotification.featCounter != null) {
                ownerName.setText(currentNotification.featCounter + " l\u1ea7n song ca");
            } else {
                ownerName.setText("Ch\u01b0a c\u00f3 l\u1ea7n song ca n\u00e0o.");
            }

            Button buttonDuet = (Button)vi.findViewById(R.id.buttonDuet);

            buttonDuet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taken only when language is non-null and, once lowercased, contains the
                    // lowercased marker. All other recordings go to AskDuetActivity.
                    if (currentNotification.language != null && (currentNotification.language == null || currentNotification.language.toLowerCase().contains("yokara".toLowerCase()))) {
                        // If the external package named here is installed, the recording is sent
                        // to it. Otherwise its store page is opened through Utils.openLink.
                        if (Utils.isAppInstalled(context, "com.yokara.simple")) {
                            Intent share = new Intent(android.content.Intent.ACTION_SEND);
                            share.setType("text/plain");
                            ComponentName comp = new ComponentName("com.yokara.simple", "zalroria.ikara.ui.MainActivity");

                            // The recording travels as JSON text, and the title marks the request
                            // as a duet. The explicit component sends the intent straight to that
                            // package's activity instead of through a chooser.
                            share.putExtra(Intent.EXTRA_TEXT, Utils.toJson(currentNotification));
                            share.putExtra(Intent.EXTRA_TITLE, "duet");
                            share.addCategory(Intent.CATEGORY_LAUNCHER);
                            share.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
                            share.setComponent(comp);
                            context.startActivity(share);
                        } else {
                            Utils.openLink(context, "market://details?id=com.yokara.simple");
                        }
                    } else {
                        // AskDuetActivity receives the serialized recording under the key
                        // recording.
                        final Intent myIntent = new Intent(context, AskDuetActivity.class);
                        final Bundle bundle = new Bundle();
                        bundle.putSerializable("recording", currentNotification);

                        myIntent.putExtras(bundle);
                        context.startActivity(myIntent);
                    }


                }
            });
            vi.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Current playback is stopped first. If the tapped recording is already the
                    // player's current one by id, it resumes and fragment 1 is shown. Otherwise
                    // playRecording starts it and the status is set to ONPLAY.
                    MainActivity.instance.stopPlayback();
                    if (MainActivity.ikaraPlayer.currentRecording != null && MainActivity.ikaraPlayer.currentRecording.recordingId != null && MainActivity.ikaraPlayer.currentRecording.recordingId.compareTo(currentNotification.recordingId) == 0) {
                        // Resumes as video when the recording has a mixed video URL, and as audio
                        // otherwise.
                        if (currentNotification.mixedRecordingVideoUrl != null) {
                            MainActivity.ikaraPlayer.audioVideoPlayer.playVideo();
                        } else {
                            MainActivity.ikaraPlayer.audioVideoPlayer.playAudio();
                        }
                        MainActivity.instance.showFragment(1);
                    } else {
                        MainActivity.instance.playRecording(currentNotification);
                        MainActivity.ikaraPlayer.audioVideoPlayer.setStatus("ONPLAY");
                    }
                }
            });


        }

        return vi;
    }

}
