/*
 * Feeds a ListView of ranked recordings, puts banner-ad rows between them, and drives playback
 * from each row. setRecordings replaces the list and triggers a redraw. getView builds every row
 * anew. An ad row borrows a shared static ad view from AdMobActivity. A recording row shows a rank
 * badge, owner avatar and name, message, time, song thumbnail, counters and play/pause buttons.
 * Button state is read from MainActivity's static player when the row is built, and the click
 * handlers change that player and call notifyDataSetChanged so every row is rebuilt with fresh
 * state.
 */
package zalroria.ikara.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.ui.AdMobActivity;
import zalroria.ikara.ui.MainActivity;
import zalroria.ikara.ui.UserActivity;

public class TopRecordingsViewRowAdapter extends BaseAdapter {
    /**
     * Starts empty. setRecordings replaces this reference with the caller's list and does not copy
     * it.
     */
    private ArrayList<Recording> recordings = new ArrayList<Recording>();
    /**
     * Overwritten each time a recording row is built, so these point at the buttons of the most
     * recently built row, not at any particular recording.
     */
    ImageButton playButton;
    ImageButton pauseButton;
    private LayoutInflater inflater = null;

    private Context context;

    public TopRecordingsViewRowAdapter(Context context) {

        this.context = context;
        inflater = (LayoutInflater) this.context.getSystemService(this.context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * Swaps the list and asks the ListView to rebuild its rows.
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
        // A position at or past the end logs an error and yields null instead of throwing.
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
        // True only for odd multiples of 5 (5, 15, 25 and so on). 10 and 20 fail the odd test.
        boolean showBanner = position % 5 == 0 && position % 2 != 0;
        // Read before the banner branch, so every position needs a stored recording. On a banner
        // row it is fetched but not shown.
        final Recording recording = recordings.get(position);
        if (showBanner) {
            vi = inflater.inflate(zalroria.ikara.R.layout.layout_ads, null);
            final LinearLayout adsViewHolder = (LinearLayout) vi.findViewById(zalroria.ikara.R.id.adsViewHolder);
            // A loaded primary ad takes precedence. If its view is null, the container is hidden
            // and the secondary and fallback ads are not tried.
            if (AdMobActivity.primaryAd != null && AdMobActivity.primaryAd.isLoaded()) {
                if (AdMobActivity.primaryAdView != null) {
                    // The shared ad view can have only one parent, so it is detached from the row
                    // that held it before. Only the latest ad row shows it.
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
            // A new row is inflated on each call, so nothing carries over from convertView. Text
            // views left untouched below keep their layout defaults.
            vi = inflater.inflate(zalroria.ikara.R.layout.layout_top_recording, null);
            vi.findViewById(zalroria.ikara.R.id.layout_user);
            final ImageView avatar = (ImageView) vi.findViewById(zalroria.ikara.R.id.imgFeedItemUser);
            // Tapping the avatar opens UserActivity with the recording's owner serialized under
            // the key user.
            avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Intent myIntent = new Intent(context, UserActivity.class);
                    final Bundle bundle = new Bundle();

                    bundle.putSerializable("user", recording.owner);
                    myIntent.putExtras(bundle);
                    context.startActivity(myIntent);
                }
            });
            final TextView nameUser = (TextView) vi.findViewById(zalroria.ikara.R.id.txtFeedItemOwner);
            final TextView timeAgo = (TextView) vi.findViewById(zalroria.ikara.R.id.timeAgo);
            final TextView message = (TextView) vi.findViewById(zalroria.ikara.R.id.message);
            final ImageView avatarSong = (ImageView) vi.findViewById(zalroria.ikara.R.id.songAvatar);
            final TextView nameSong = (TextView) vi.findViewById(zalroria.ikara.R.id.nameSong);
            final TextView tvViewNo = (TextView) vi.findViewById(zalroria.ikara.R.id.tvViewNo);
            final TextView tvCommentNo = (TextView) vi.findViewById(zalroria.ikara.R.id.tvCommentNo);
            final TextView tvLikeNo = (TextView) vi.findViewById(zalroria.ikara.R.id.tvLikeNo);
            final TextView rank = (TextView) vi.findViewById(zalroria.ikara.R.id.rank);
            // Positions 0 to 2 get the top1 to top3 badge backgrounds with no text. Later rows
            // show position + 1, so position 7 reads 8. Banner rows do not shift the numbering, so
            // position 6 reads 7.
            if (position == 0) {
                rank.setBackgroundResource(zalroria.ikara.R.drawable.top1_bg);
            } else if (position == 1) {
                rank.setBackgroundResource(zalroria.ikara.R.drawable.top2_bg);
            } else if (position == 2) {
                rank.setBackgroundResource(zalroria.ikara.R.drawable.top3_bg);
            } else {
                rank.setText(position + 1 + "");
                rank.setBackgroundResource(zalroria.ikara.R.drawable.top4_bg);
            }
            // Assigning the button here makes showPlayButton and showPauseButton act on this row's
            // buttons until the next row is built.
            pauseButton = (ImageButton) vi
                    .findViewById(zalroria.ikara.R.id.paused);
            pauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button swap acts on the shared fields. stopPlayback and the pause calls
                    // then act on whichever of video or audio is playing. notifyDataSetChanged
                    // rebuilds every row, so each row recomputes its own button state.
                    showPlayButton();
                    MainActivity.instance.stopPlayback();
                    if (MainActivity.ikaraPlayer.audioVideoPlayer.isVideoPlaying()) {
                        MainActivity.ikaraPlayer.audioVideoPlayer.pauseVideo();
                    }
                    if (MainActivity.ikaraPlayer.audioVideoPlayer.isAudioPlaying()) {
                        MainActivity.ikaraPlayer.audioVideoPlayer.pauseAudio();
                    }
                    notifyDataSetChanged();
                }
            });

            playButton = (ImageButton) vi
                    .findViewById(zalroria.ikara.R.id.playing);
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Playback is stopped first. If the tapped recording matches the player's
                    // current one by id, it resumes as video when a mixed video URL exists, or as
                    // audio otherwise, and fragment 1 is shown. A different recording is handed to
                    // playRecording and the status is set to ONPLAY.
                    MainActivity.instance.stopPlayback();
                    if (MainActivity.ikaraPlayer.currentRecording != null && MainActivity.ikaraPlayer.currentRecording.recordingId != null && MainActivity.ikaraPlayer.currentRecording.recordingId.compareTo(recording.recordingId) == 0) {
                        showPauseButton();
                        notifyDataSetChanged();
                        if (recording.mixedRecordingVideoUrl != null) {
                            MainActivity.ikaraPlayer.audioVideoPlayer.playVideo();
                        } else {
                            MainActivity.ikaraPlayer.audioVideoPlayer.playAudio();
                        }
                        MainActivity.instance.showFragment(1);
                    } else {
                        MainActivity.instance.playRecording(recording);
                        MainActivity.ikaraPlayer.audioVideoPlayer.setStatus("ONPLAY");
                    }
                }
            });

            // Pause is shown only when the matching media type is playing and the player's current
            // recording has this id. Video recordings check isVideoPlaying and audio recordings
            // check isAudioPlaying. Every other case shows play.
            if (recording.mixedRecordingVideoUrl != null) {
                if (MainActivity.ikaraPlayer.audioVideoPlayer != null && MainActivity.ikaraPlayer.audioVideoPlayer.isVideoPlaying()) {
                    if (MainActivity.ikaraPlayer.currentRecording != null && MainActivity.ikaraPlayer.currentRecording.recordingId != null && MainActivity.ikaraPlayer.currentRecording.recordingId.compareTo(recording.recordingId) == 0) {
                        showPauseButton();
                    } else {
                        showPlayButton();
                    }
                } else {
                    showPlayButton();
                }
            } else {
                if (MainActivity.ikaraPlayer.audioVideoPlayer != null && MainActivity.ikaraPlayer.audioVideoPlayer.isAudioPlaying()) {
                    if (MainActivity.ikaraPlayer.currentRecording != null && MainActivity.ikaraPlayer.currentRecording.recordingId != null && MainActivity.ikaraPlayer.currentRecording.recordingId.compareTo(recording.recordingId) == 0) {
                        showPauseButton();
                    } else {
                        showPlayButton();
                    }
                } else {
                    showPlayButton();
                }
            }
            // Duet recordings show both owners, written as owner plus owner2.
            if ("DUET".compareTo(recording.performanceType) == 0) {
                nameUser.setText(recording.owner.name + " + " + recording.owner2.name);
            } else {
                nameUser.setText(recording.owner.name);
            }
            Picasso.with(context)
                    .load(recording.owner.profileImageLink)
                    .transform(new CropCircleTransformation())
                    .fit()
                    .centerCrop()
                    .placeholder(zalroria.ikara.R.drawable.ic_account_circle_white_48dp).into(avatar);


            // A null or whitespace-only message falls back to the introduction string resource.
            if (recording.message != null && !recording.message.trim().equals("")) {
                message.setText(recording.message);
            } else {
                message.setText(context.getResources().getString(zalroria.ikara.R.string.introduction));
            }
            timeAgo.setText(Utils.formatPrettyTime(recording.recordingTime));
            nameSong.setText(recording.song.songName);
            // Thumbnail sources are tried in order: the recording's own image, then the song's
            // image, then the bundled music-note drawable.
            if (recording.thumbnailImageUrl != null) {
                Picasso.with(context).load(recording.thumbnailImageUrl).fit().centerCrop().into(avatarSong);
            } else {
                if (recording.song.thumbnailUrl != null) {
                    Picasso.with(context).load(recording.song.thumbnailUrl).fit().centerCrop().into(avatarSong);
                } else {
                    Picasso.with(context).load(zalroria.ikara.R.drawable.ic_music_note_white_48dp).fit().centerCrop().into(avatarSong);
                }
            }
            // Each counter is written only when it is non-null. Otherwise the layout's default
            // text stays.
            if (recording.viewCounter != null) {
                tvViewNo.setText(recording.viewCounter + "");
            }
            if (recording.noComment != null) {
                tvCommentNo.setText(recording.noComment + "");
            }
            if (recording.noLike != null) {
                tvLikeNo.setText(recording.noLike + "");
            }
        }

        return vi;
    }

    /**
     * Acts on the shared button fields, which point at the most recently built row. INVISIBLE
     * keeps the hidden button's space, so the row layout does not shift.
     */
    final void showPauseButton() {
        playButton.setVisibility(View.INVISIBLE);
        pauseButton.setVisibility(View.VISIBLE);
    }

    /**
     * The reverse of showPauseButton, acting on the same shared fields.
     */
    final void showPlayButton() {
        playButton.setVisibility(View.VISIBLE);
        pauseButton.setVisibility(View.INVISIBLE);
    }
}
