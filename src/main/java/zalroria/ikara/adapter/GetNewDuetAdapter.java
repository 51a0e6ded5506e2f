/*
 * Backs a ListView of recordings: setRecordings swaps in a list and asks the view to redraw, and
 * getView fills a row_getnewduet row with an avatar, the owner's name and the view, comment and
 * like counts. Row taps go through the shared MainActivity player. A tap on the recording the
 * player already holds resumes it and opens OnlineRecordingActivity, and any other tap shows that
 * recording's details. The adapter keeps the caller's list itself, so getCount and getView read
 * whatever that list holds when the view draws.
 */
package zalroria.ikara.adapter;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import zalroria.ikara.R;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.ui.MainActivity;
import zalroria.ikara.ui.OnlineRecordingActivity;

/**
 * Handle a listview adapter
 */
public class GetNewDuetAdapter extends BaseAdapter
{

    /**
     * Each adapter holds its own inflater, built from the context it was given.
     */
    private LayoutInflater inflater = null;

    /**
     * Starts empty so getCount returns 0 before setRecordings is first called.
     */
    private ArrayList<Recording> recordings = new ArrayList<Recording>();
    private Context                    context;

    public GetNewDuetAdapter(Context _context)
    {
        super();
        context = _context;
        // The inflater is fetched once here and reused for every new row getView inflates.
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public final void setRecordings(ArrayList<Recording> data)
    {
        // Keeps the reference rather than copying the list; notifyDataSetChanged then makes the
        // list view call getCount and getView again.
        recordings = data;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return recordings.size();
    }

    @Override
    public Object getItem(int position)
    {
        // Positions at or past the end log an error and return null instead of throwing; getView
        // does not go through this guard.
        if (position < recordings.size()) return recordings.get(position);
        else
        {
            Log.e("UNKNOWN ERROR",
                    "SearchViewRowAdapter.getItem(position=" + position
                            + ") data.size() = " + recordings.size());
            return null;
        }
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the id, so ids change when setRecordings reorders the data;
        // out-of-range positions log and yield 0.
        if (position < recordings.size()) return position;
        Log.e("UNKNOWN ERROR", "SearchViewRowAdapter.getItemId(position="
                + position + ") data.size() = " + recordings.size());
        return 0L;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        // The position must be below recordings.size(), or ArrayList.get throws.
        final Recording currentNotification = recordings.get(position);

        // Only a missing convertView is inflated; a recycled row keeps its layout, and every field
        // below is rewritten so nothing from its previous recording stays.
        if (convertView == null){
            v = inflater.inflate(R.layout.row_getnewduet, null);
        }

        ImageView avatar = (ImageView) v.findViewById(R.id.ivAvatar);
        TextView message = (TextView) v.findViewById(R.id.tvTitle);
        TextView tvViewNo = (TextView) v.findViewById(R.id.newduet_view_no);
        TextView tvCommentNo  = (TextView) v.findViewById(R.id.tvCommentNo);
        TextView tvLikeNo  = (TextView) v.findViewById(R.id.tvLikeNo);


        // The avatar falls back in order: the owner's profile image, the recording's thumbnail,
        // the song's thumbnail, then the default avatar drawable. Each is cropped to a circle, and
        // the default also shows while a URL loads.
        if(currentNotification.owner.profileImageLink != null){
            Picasso.with(context).load(currentNotification.owner.profileImageLink).transform(new CropCircleTransformation()).fit()
                    .centerCrop().placeholder(R.drawable.cn_default_avatar) .into(avatar);
        }
        else if(currentNotification.thumbnailImageUrl != null){
            Picasso.with(context).load(currentNotification.thumbnailImageUrl).transform(new CropCircleTransformation()).fit()
                    .centerCrop().placeholder(R.drawable.cn_default_avatar) .into(avatar);
        }
        else if(currentNotification.song.thumbnailUrl != null){
            Picasso.with(context).load(currentNotification.song.thumbnailUrl).transform(new CropCircleTransformation()).fit()
                    .centerCrop().placeholder(R.drawable.cn_default_avatar) .into(avatar);
        }
        else {
            Picasso.with(context).load(R.drawable.cn_default_avatar).transform(new CropCircleTransformation()).fit().centerCrop().into(avatar);
        }
        message.setText(currentNotification.owner.name);
        // Counters are written only when present. A counter the recording lacks is shown empty.
        if(currentNotification.viewCounter != null){
            tvViewNo.setText(currentNotification.viewCounter + "");
        } else {
            tvViewNo.setText("");
        }
        if(currentNotification.noComment != null){
            tvCommentNo.setText(currentNotification.noComment + "");
        } else {
            tvCommentNo.setText("");
        }
        if(currentNotification.noLike != null){
            tvLikeNo.setText(currentNotification.noLike + "");
        } else {
            tvLikeNo.setText("");
        }
        // A new listener replaces the old one on each bind, so a recycled row always acts on the
        // recording it now shows.
        v.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
                // compareTo returning 0 means the ids are equal strings; the resume branch needs
                // the player to hold a current recording with an id.
                if(MainActivity.ikaraPlayer.currentRecording != null && MainActivity.ikaraPlayer.currentRecording.recordingId != null && MainActivity.ikaraPlayer.currentRecording.recordingId.compareTo(currentNotification.recordingId) == 0){
                    if(currentNotification.mixedRecordingVideoUrl != null){
                        MainActivity.ikaraPlayer.audioVideoPlayer.playVideo();
                    }
                    else {
                        MainActivity.ikaraPlayer.audioVideoPlayer.playAudio();
                    }
                    MainActivity.ikaraPlayer.audioVideoPlayer.enabled = true;
                    Intent recordView = new Intent(context, OnlineRecordingActivity.class);

                    context.startActivity(recordView);
                }
                else {
                    // Otherwise only the details are shown and the player status is set; no
                    // activity is started from this branch.
                    MainActivity.instance.showRecordingDetails(currentNotification);
                    MainActivity.ikaraPlayer.audioVideoPlayer.setStatus("ONPLAY");
                }
            }
        });
        return v;
    }

}
