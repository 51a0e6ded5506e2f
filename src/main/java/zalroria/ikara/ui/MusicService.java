/*
 * Keeps a media notification in step with the recording in MainActivity.ikaraPlayer. Each start
 * intent carries an action. onStartCommand rebuilds the RemoteViews and notification, toggles or
 * pauses playback through audioVideoPlayer, sets a matching play or pause icon, then sends a
 * "zalroria.ikara.musicservices" broadcast. updateNotification wires the play button back to this
 * service and posts under id 101 once the thumbnail has loaded. Player state lives in static
 * MainActivity fields, and the service holds only the views and notification from the last
 * command.
 */
package zalroria.ikara.ui;

import zalroria.ikara.R;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class MusicService extends Service {
    RemoteViews remoteViews;
    Notification notification;
    NotificationCompat.Builder builder;
    private NotificationManager notificationManager;
    // Picasso holds its targets weakly, so the one loading the thumbnail is kept here
    private Target mTarget;

    public MusicService() {
        super();
    }

    /** The player tells a running service of its play and pause (AudioVideoPlayer checks musicService). */
    @Override
    public void onCreate() {
        super.onCreate();
        if (MainActivity.instance != null)
            MainActivity.instance.musicService = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Any exception thrown while handling is discarded by the empty catch below, and the
        // method still returns START_STICKY.
        try {
            // Nothing is built, toggled or broadcast unless MainActivity exists and has a current
            // recording.
            if (MainActivity.instance != null && MainActivity.ikaraPlayer.currentRecording != null) {
                // A fresh RemoteViews and notification are made on each call, so the icon set
                // below is the only one. The text and thumbnail are filled in later by the Picasso
                // target.
                this.remoteViews = new RemoteViews(this.getPackageName(), R.layout.notification_player);
                this.notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
				this.builder =  new NotificationCompat.Builder(this);
				this.builder.setContent(remoteViews);
                this.builder.setColor(Color.parseColor("#25A0FE"));
                this.builder.setSmallIcon(R.drawable.ic_stat_name);
				this.notification = this.builder.build();
                // FLAG_AUTO_CANCEL makes a tap on the notification body dismiss it.
                this.notification.flags |= Notification.FLAG_AUTO_CANCEL;
                // Returning START_STICKY lets the system restart the service with a null
                // intent. getAction then throws and the catch above absorbs it.
                switch (intent.getAction()) {
                    case "vnapp.ikara.action.play": {
                        // Toggles whichever stream is in use: the video player when the recording
                        // has a mixed video URL, the audio player otherwise. The icon shows the
                        // opposite action, so a paused stream gets the play icon.
                        if (MainActivity.ikaraPlayer.currentRecording != null) {
                            if (MainActivity.ikaraPlayer.currentRecording.mixedRecordingVideoUrl != null) {
                                if (MainActivity.ikaraPlayer.audioVideoPlayer.isVideoPlaying()) {
                                    MainActivity.ikaraPlayer.audioVideoPlayer.pauseVideo();
                                    this.remoteViews.setImageViewResource(R.id.notification_play_button, R.drawable.notification_play);
                                } else {
                                    MainActivity.ikaraPlayer.audioVideoPlayer.playVideo();
                                    this.remoteViews.setImageViewResource(R.id.notification_play_button, R.drawable.notification_pause);
                                }
                            } else if (MainActivity.ikaraPlayer.audioVideoPlayer.isAudioPlaying()) {
                                MainActivity.ikaraPlayer.audioVideoPlayer.pauseAudio();
                                this.remoteViews.setImageViewResource(R.id.notification_play_button, R.drawable.notification_play);
                            } else {
                                MainActivity.ikaraPlayer.audioVideoPlayer.playAudio();
                                this.remoteViews.setImageViewResource(R.id.notification_play_button, R.drawable.notification_pause);
                            }
                            this.updateNotification();
                            MainActivity.ikaraPlayer.updatePlayButton();
                            MainActivity.ikaraPlayer.updatePlayButton();
                        }
                        break;
                    }
                    // Shows the pause icon without touching playback.
                    case "vnapp.ikara.action.startforeground": {
                        this.remoteViews.setImageViewResource(R.id.notification_play_button, R.drawable.notification_pause);
                        this.updateNotification();
                        break;
                    }
                    // Pauses both streams and removes notification 101 rather than updating it.
                    case "vnapp.ikara.action.stopforeground": {
                        if (MainActivity.ikaraPlayer.audioVideoPlayer != null) {
                            MainActivity.ikaraPlayer.audioVideoPlayer.pauseVideo();
                            MainActivity.ikaraPlayer.audioVideoPlayer.pauseAudio();
                        }
						this.notificationManager.cancel(101);
						break;
                    }
                    case "vnapp.ikara.action.complete": {
                        this.remoteViews.setImageViewResource(R.id.notification_play_button, R.drawable.notification_play);
                        this.updateNotification();
                        break;
                    }
                    case "vnapp.ikara.action.playuser": {
                        if (this.remoteViews == null) {
                            this.updateNotification();
                            break;
                        }
                        this.remoteViews.setImageViewResource(R.id.notification_play_button, R.drawable.notification_pause);
                        this.updateNotification();
                        break;
                    }
                    // Removes the notification without pausing, unlike stopforeground.
                    case "vnapp.ikara.action.pauseuser": {
						this.notificationManager.cancel(101);
						break;
                    }
                }
                // Sent after every intent that gets this far, including actions that match no
                // case.
                this.sendBroadcast(new Intent("zalroria.ikara.musicservices"));
            }
        } catch (Exception ex) {}
        return START_STICKY;
    }

    private void updateNotification() {

		// The PendingIntent targets this service with the play action, so a tap on the
		// notification's button reaches the play case. With request code 0 and the same intent,
		// each call resolves to the same PendingIntent.
		Intent previousIntent = new Intent(this, MusicService.class);
		previousIntent.setAction("vnapp.ikara.action.play");
		PendingIntent pplayIntent = PendingIntent.getService(this, 0, previousIntent,
				0);
		this.remoteViews.setOnClickPendingIntent(R.id.notification_play_button, pplayIntent);

		// The recording's thumbnail takes precedence over the song's. With neither, the URI stays
		// empty, no load starts and no notification is posted.
		String imageUri = "";
		if (MainActivity.ikaraPlayer.currentRecording.thumbnailImageUrl != null){
			imageUri = MainActivity.ikaraPlayer.currentRecording.thumbnailImageUrl;
		} else if (MainActivity.ikaraPlayer.currentRecording.song.thumbnailUrl != null){
			imageUri = MainActivity.ikaraPlayer.currentRecording.song.thumbnailUrl;
		}

		// The notification is posted once the thumbnail has been loaded
		mTarget = new Target() {
			@Override
			public final void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
				// Fills in the song and owner names with the bitmap and posts under id 101, the
				// same id the stopforeground and pauseuser actions cancel.
				remoteViews.setImageViewBitmap(R.id.notification_thumbnail, bitmap);
				remoteViews.setTextViewText(R.id.notification_song_name, MainActivity.ikaraPlayer.currentRecording.song.songName);
				remoteViews.setTextViewText(R.id.notification_owner_name, MainActivity.ikaraPlayer.currentRecording.owner.name);
				notificationManager.notify(101, notification);
			}

			// A failed load posts nothing, so no notification appears for that command.
			@Override
			public final void onBitmapFailed(Drawable errorDrawable) {
			}

			@Override
			public final void onPrepareLoad(Drawable placeHolderDrawable) {
			}
		};

		if (imageUri != null && imageUri.compareTo("") != 0) {
			Picasso.with(getApplicationContext()).load(imageUri).placeholder(R.mipmap.ic_launcher).into(mTarget);
		}
    }
}
