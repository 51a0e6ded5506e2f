/*
 * Binds a list of notifications to rows showing a circular avatar, the message, a type icon and a
 * relative time, and routes taps by notification type. Recording-related types go through
 * loadRecording, which sends a signed request and acts in its callback. Friend-related types open
 * UserActivity directly. The shared openOwnerProfile flag carries which part of the row was tapped
 * into that callback, so an avatar tap opens the recording owner's profile and a row tap plays the
 * recording. The context must be a MainActivity, because loadRecording casts it.
 */
package zalroria.ikara.adapter;

import zalroria.ikara.common.AppConstants;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

import retrofit2.Callback;
import retrofit2.Response;

import zalroria.ikara.R;
import zalroria.ikara.common.Constants;
import zalroria.ikara.common.DigitalSignature2;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.GetRecordingRequest;
import zalroria.ikara.serializable.GetRecordingResponse;
import zalroria.ikara.serializable.Notification;
import zalroria.ikara.serializable.Recording;
import zalroria.ikara.serializable.User;
import zalroria.ikara.ui.MainActivity;
import zalroria.ikara.ui.UserActivity;

public class NotificationAdapter extends BaseAdapter {
	private LayoutInflater inflater = null;
	private Context context;
    /**
     * Starts empty so getCount returns 0 before setNotifications is called; setNotifications
     * replaces this reference rather than filling it.
     */
    private ArrayList<Notification> notifications = new ArrayList<Notification>();
    /**
     * A new dialog is created on each loadRecording call, and both callback paths dismiss it.
     */
    ProgressDialog progressDialog;
    /**
     * Set to true by an avatar tap and to false by a row tap, then read in onResponse; whichever
     * tap happened last before the response arrives decides between opening a profile and playing.
     */
    boolean openOwnerProfile = false;
    
    public NotificationAdapter(Context parentActivity) {
		this.context =  parentActivity;
		inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Keeps the caller's list by reference and asks the list view to redraw; the list must be
	 * non-null because getCount calls size() on it.
	 */
	public final void setNotifications(ArrayList<Notification> notifications) {
		this.notifications = notifications;
		this.notifyDataSetChanged();
	}
    
	@Override
	public int getCount() {
		return this.notifications.size();
	}

	@Override
	public Object getItem(int position) {
		Object item = null;
    	// An out-of-range position is logged and yields null instead of throwing; for example,
    	// position 5 with 5 items returns null.
    	if(position<this.notifications.size()){
			item = this.notifications.get(position);
		} else {
			Log.e("UNKNOWN ERROR", "SearchViewRowAdapter.getItem(position=" + position+ ") data.size() = " + this.notifications.size());
		}
		return item;
	}

	@Override
	public long getItemId(int position) {
		long id = 0;
    	// The id is simply the position, or 0 with an error log when the position is out of range.
    	if(position<this.notifications.size()){
    		id = position;
		} else {
			Log.e("UNKNOWN ERROR", "SearchViewRowAdapter.getItemId(position=" + position+ ") data.size() = " + this.notifications.size());
		}
		return id;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Tạo view và gán layout
        View vi = convertView;
        // A recycled row is rebound rather than re-inflated; its click listeners are replaced
        // below, so it acts on the notification now at this position.
        if (convertView == null) {
            vi = inflater.inflate(R.layout.notification_row, null);
        }
        
        // Declared final so both click listeners capture this row's notification.
        final Notification currentNotification = this.notifications.get(position);
        ImageView imgAvatar = (ImageView)vi.findViewById(R.id.imgAvatar);
        TextView txtNotificationMessage = (TextView)vi.findViewById(R.id.message);
        ImageView imgNotificationType = (ImageView)vi.findViewById(R.id.imgNotificationType);
        TextView txtNotificationTime = (TextView)vi.findViewById(R.id.timeAgo);
        
		//bind user's avatar
		Picasso.with(context).load(currentNotification.thumbnailUrl).fit().centerCrop().transform(new CropCircleTransformation()).placeholder(R.drawable.default_avatar).into(imgAvatar);
		txtNotificationMessage.setText(currentNotification.message);
		// The type icon gets neither a placeholder nor the circle crop used for the avatar.
		Picasso.with(context).load(currentNotification.typeThumbnail).fit().centerCrop().into(imgNotificationType);
		txtNotificationTime.setText(Utils.formatPrettyTime(currentNotification.addTime));
        
		// For recording types, this raises the flag before loadRecording so the response opens the
		// owner's profile. For friend types, it opens UserActivity with a User whose userId and
		// facebookId both hold targetObjectId. Unlisted types do nothing.
		imgAvatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openOwnerProfile = true;
				String notificationType = currentNotification.type;
		        // A switch on a String throws NullPointerException if type is null.
		        switch(notificationType){
				case "NEWRECORDING":
				case "NEWLIKE":
				case "NEWCOMMENT":
				case "NEWVIEW":
				case "PROCESSED":
		        	Recording recording = new Recording();
		        	recording.recordingId = currentNotification.targetObjectId;
		        	loadRecording(currentNotification.targetObjectId);
					break;
				case "NEWFRIEND":
				case "NEWFRIENDREQUEST":
					User u = new User();
					u.userId = currentNotification.targetObjectId;
					u.facebookId = currentNotification.targetObjectId;
					Intent userActivity = new Intent(context, UserActivity.class);
					Bundle b3 = new Bundle();
			        b3.putSerializable("user", u);
					userActivity.putExtras(b3);
					context.startActivity(userActivity);
					break;
				}
			}
		});
		
		// Mirrors the avatar handler but clears the flag, so recording types start playback
		// instead of opening a profile.
		vi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openOwnerProfile = false;
				String notificationType = currentNotification.type;
		        switch(notificationType){
				case "NEWRECORDING":
				case "NEWLIKE":
				case "NEWCOMMENT":
				case "NEWVIEW":
				case "PROCESSED":
		        	Recording recording = new Recording();
		        	recording.recordingId = currentNotification.targetObjectId;
		        	loadRecording(currentNotification.targetObjectId);
					break;
				case "NEWFRIEND":
				case "NEWFRIENDREQUEST":
					User u = new User();
					u.userId = currentNotification.targetObjectId;
					u.facebookId = currentNotification.targetObjectId;
					Intent userActivity = new Intent(context, UserActivity.class);
					Bundle b3 = new Bundle();
			        b3.putSerializable("user", u);
					userActivity.putExtras(b3);
					context.startActivity(userActivity);
					break;
				}
			}
		});
		
		return vi;
	}
	
	/**
	 * Builds a request from the cached device id, the recording id and the app language,
	 * serializes it to JSON, signs it and enqueues it asynchronously. The dialog is shown only
	 * when the requested recording is already loaded in the player; otherwise dismissing the
	 * unshown dialog later has no visible effect.
	 */
	public final void loadRecording(String messageTagetObjectId){		
		this.progressDialog = new ProgressDialog((MainActivity)this.context);
		this.progressDialog.setMessage(this.context.getResources().getString(R.string.loading_recording));
		// compareTo returning 0 means the two id strings are equal.
		if(MainActivity.ikaraPlayer.currentRecording!=null && MainActivity.ikaraPlayer.currentRecording.recordingId!=null && MainActivity.ikaraPlayer.currentRecording.recordingId.compareTo(messageTagetObjectId)==0){
			this.progressDialog.show();
		}
		
		GetRecordingRequest getRecordingRequest = new GetRecordingRequest();
		getRecordingRequest.userId = Utils.getCachedDeviceId(this.context);
		getRecordingRequest.recordingId = messageTagetObjectId;
		getRecordingRequest.language = AppConstants.language;
		
        Server.api.getRecording(DigitalSignature2.sign(Utils.toJson(getRecordingRequest)))
                .enqueue(new Callback<GetRecordingResponse>() {
            @Override
            public final void onResponse(Response<GetRecordingResponse> response) {
            	progressDialog.dismiss();
            	// A missing body is handled like a missing recording and falls through to the
            	// "deleted" toast.
            	Recording r = response.body() != null ? response.body().recording : null;
            	// The flag is cleared once it has been used to open the owner's profile.
            	if(openOwnerProfile && r!=null){
            		openOwnerProfile = false;
            		Intent userActivity = new Intent(context, UserActivity.class);
    				Bundle b3 = new Bundle();
    		        b3.putSerializable("user", r.owner);
    				userActivity.putExtras(b3);
    				context.startActivity(userActivity);
            	} else if(r!=null){
            	    // If this recording is already the current one, it is not reloaded; playback
            	    // resumes as video when a mixed video URL exists, otherwise as audio, and then
            	    // the views refresh.
            	    if(MainActivity.ikaraPlayer.currentRecording!=null && MainActivity.ikaraPlayer.currentRecording.recordingId!=null && MainActivity.ikaraPlayer.currentRecording.recordingId.compareTo(r.recordingId)==0){
            	    	if(r.mixedRecordingVideoUrl!=null){
            	    		MainActivity.ikaraPlayer.audioVideoPlayer.playVideo();
            	    	} else {
            	    		MainActivity.ikaraPlayer.audioVideoPlayer.playAudio();
            	    	}
                		((MainActivity)NotificationAdapter.this.context).refreshViews();
            	    } else {
                		// A different recording is handed to MainActivity for playback, and the
                		// player status is set to ONPLAY.
                		MainActivity.instance.playRecording(r);
                		MainActivity.ikaraPlayer.audioVideoPlayer.setStatus("ONPLAY");
            	    }
            	} else {
            		Toast.makeText(NotificationAdapter.this.context, NotificationAdapter.this.context.getResources().getString(R.string.recording_has_delete), Toast.LENGTH_LONG).show();
            	}
            }

			@Override
			public final void onFailure(Throwable t) {
				// A network failure closes the dialog and shows a generic network error toast.
				progressDialog.dismiss();
				Toast.makeText(NotificationAdapter.this.context, NotificationAdapter.this.context.getResources().getString(R.string.networkErrorMessage), Toast.LENGTH_LONG).show();
			}
        });
	}
}
