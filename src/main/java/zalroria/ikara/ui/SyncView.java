/*
 * Plays the song being edited and lets the user time lyric words against it. PlaySongById releases
 * any previous player and prepares a new MediaPlayer from a local file or URL; on success it
 * stores the duration and marks the view loaded. The player, handler, seek bar, time text and
 * progressUpdater are static, so they are shared by every SyncView instance, and the updater
 * drives the seek bar and time text of the most recently constructed one. The play button, the
 * seek bar, pausePlayback and the completion listener start or stop progressUpdater, and they
 * enable the timing buttons only while audio plays. Button handlers convert between player
 * milliseconds and the seconds used by LyricsShowView.
 */
package zalroria.ikara.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.IOException;

import zalroria.ikara.R;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.Song;

public class SyncView extends RelativeLayout
{
    /**
     * Static so that releasePlayer can stop it without an instance. It is null until the first
     * PlaySongById run.
     */
    public static MediaPlayer mediaPlayer = null;
    /**
     * Created when the class is loaded. Every progressUpdater post and removal below goes through
     * this one handler.
     */
    public static Handler handler = new Handler();
    /**
     * Holds the formatted duration of the last successfully loaded song for the position/duration
     * label.
     */
    private static String durationText = null;
    private static String positionText = null;
        
    private LyricsShowView lyricsView;
    private Button syncButton, nextWordButton, previousLineButton, nextLineButton;
    private static SeekBar seekBar;
    private static TextView timeText;
    private ImageButton playButton;
    private Context context;
    /**
     * Set only after a successful load, so loadLyricsAndSong retries the song load after a failure
     * but not after a success.
     */
    private boolean loaded = false;
    
    
    /**
     * Loads the current song off the UI thread behind a progress dialog and reports "SUCCESSFUL"
     * or "UNSUCCESSFUL" to onPostExecute.
     */
    private class PlaySongById extends AsyncTask<Song, Integer, String>
    {
        private ProgressDialog progressDialog;
        private Song song;
        
        @Override
        protected String doInBackground(Song... params)
        {
            return prepareSong(params);
        }

        @Override
        protected void onPostExecute(String result)
        {
            super.onPostExecute(result);
            
            // A freshly prepared player is not playing, so the view shows the play icon and keeps
            // the timing buttons disabled until play is pressed.
            if(result.equals("SUCCESSFUL"))
            {
                try
                {
                    playButton.setBackgroundResource(R.drawable.play36p);
                    syncButton.setEnabled(false);
                    nextWordButton.setEnabled(false);
                    nextLineButton.setEnabled(false);
                    previousLineButton.setEnabled(false);
                    durationText = Utils.formatMillis(mediaPlayer.getDuration());
                    // The seek bar range is the duration in milliseconds, which matches the
                    // positions progressUpdater writes and the value onStopTrackingTouch seeks to.
                    seekBar.setMax(mediaPlayer.getDuration());
                    loaded = true;
                }
                catch (IllegalStateException e)
                {
                    Utils.logException(e);
                }
            }
            else if(result.equals("UNSUCCESSFUL"))
            {
                Utils.showToast(context, String.format(context.getResources().getString(R.string.playingError), song.songName));
            }
            
            // Dismissed on both outcomes.
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute()
        { 
            super.onPreExecute();
            // setCancelable lets the back key close the dialog, but touches outside it do not.
            progressDialog = ProgressDialog.show(context,"", "Loading. Please wait...", true);
            progressDialog.setCancelable(true);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        
        private String prepareSong(Song... params)
        {
            // Only the first song is used. It is kept so that onPostExecute can name it in the
            // error toast.
            song = params[0];
            
            try
            {
                // The previous player is stopped and released before it is replaced. A failure
                // here is logged and does not stop the new load.
                if(mediaPlayer != null)
                {
                    if(mediaPlayer.isPlaying())
                    {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.release();
                }
            }
            catch (IllegalStateException e1)
            {
                Utils.logException(e1);
            }
            
            // Pending updates are removed so that no update chain from the previous player keeps
            // running.
            if(handler != null && progressUpdater != null)
            {
                handler.removeCallbacks(progressUpdater);
            }
            
            String result = "SUCCESSFUL";

            try
            {
                mediaPlayer = new MediaPlayer();
                
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // A local path wins. A songUrl containing "zalroria.ikara" is opened as a file, and
                // any other URL goes straight to setDataSource.
                if(song.localSongUrl != null)
                {
                    // Local files are opened and handed to the player as a file descriptor. The
                    // stream is closed in finally once setDataSource has returned.
                    FileInputStream fis = new FileInputStream(song.localSongUrl);
                    try
                    {
                        mediaPlayer.setDataSource(fis.getFD());
                    }
                    finally
                    {
                        fis.close();
                    }
                }
                else if (song.songUrl != null && song.songUrl.contains("zalroria.ikara"))
                {
                    FileInputStream fis = new FileInputStream(song.songUrl);
                    try
                    {
                        mediaPlayer.setDataSource(fis.getFD());
                    }
                    finally
                    {
                        fis.close();
                    }
                }
                else
                {
                    // Any other songUrl is passed to setDataSource as a string.
                    mediaPlayer.setDataSource(song.songUrl);
                }
                mediaPlayer.setLooping(false);
                // prepare blocks until the source is ready, which is why it runs in
                // doInBackground. An IOException or IllegalStateException from here or above turns
                // the result into "UNSUCCESSFUL".
                mediaPlayer.prepare();
                mediaPlayer.setVolume(1f, 1f);
                // When playback ends, the view returns to the paused state: play icon, disabled
                // timing buttons and no pending progress updates.
                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer mp)
                    {
                        playButton.setBackgroundResource(R.drawable.play36p);
                        syncButton.setEnabled(false);
                        nextWordButton.setEnabled(false);
                        nextLineButton.setEnabled(false);
                        previousLineButton.setEnabled(false);                                        
                        if(handler != null && progressUpdater != null)
                        {
                            handler.removeCallbacks(progressUpdater);
                        }
                                        
                    }
                });
                // This first update runs before play is pressed, so it finds the player idle and
                // does not repost. The play button starts the repeating chain.
                handler.postDelayed(progressUpdater, 100);
            }
            catch (IOException e) {
                e.printStackTrace();
                result = "UNSUCCESSFUL";
            }
            catch (IllegalStateException e)
            {
                e.printStackTrace();
                result = "UNSUCCESSFUL";
            }                                 
            return result;
        }
    }
    
    // Updates the time text and seek bar while playing
    public static Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            try
            {
                // Reposts itself every 100 ms only while playing, so pausing or completion ends
                // the chain at its next run without an explicit removal. For example, a position
                // of 65000 ms sets the seek bar to 65000 and the label to that time formatted over
                // the duration.
                if(mediaPlayer.isPlaying())
                {
                    handler.postDelayed(this, 100);
                    int position = mediaPlayer.getCurrentPosition();
                    positionText = Utils.formatMillis(position);
                    timeText.setText(positionText + "/" + durationText);
                    seekBar.setProgress(position);                    
                }
            }
            catch (IllegalStateException e)
            {
                Utils.logException(e);                    
            }
        }
    };
    
	public SyncView(Context context1)
	{
		super(context1);
		context = context1;		
		LayoutInflater layoutinflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutinflater.inflate(R.layout.sync_view, null);
		lyricsView = (LyricsShowView) view.findViewById(R.id.lyricsShowView);
		syncButton = (Button)view.findViewById(R.id.syncButton);
		nextWordButton = (Button)view.findViewById(R.id.nextWordButton);
		previousLineButton = (Button)view.findViewById(R.id.previousLineButton);
		nextLineButton = (Button)view.findViewById(R.id.nextLineButton);

		// The sync button stamps the current word with the player position in seconds; for
		// example, 12345 ms becomes 12.345.
		syncButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //Sync the current word to the current play position in the mediaPlayer
                lyricsView.syncWord(mediaPlayer.getCurrentPosition() / 1000F);
            }
        });
		
		nextWordButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //Move to the next word
                lyricsView.nextWord();
            }
        });
		
		previousLineButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                //Jump back to beginning of previous line
                float x = lyricsView.previousLineStart(mediaPlayer.getCurrentPosition() / 1000F);
                // previousLineStart takes and returns seconds, and the result is rounded back to
                // milliseconds; for example, 12.3456 s seeks to 12346 ms.
                mediaPlayer.seekTo(Math.round(x * 1000));
            }
        });
		
		nextLineButton.setOnClickListener(new OnClickListener()
        {
			@Override
            public void onClick(View v)
            {
				//Jump to the beginning of the next line
				LyricsShowView lyricsShowView = lyricsView;
				mediaPlayer.getCurrentPosition();
				Float x = lyricsShowView.nextLineStart();
				// nextLineStart may return null, in which case the player does not move.
				if (x != null) {
					mediaPlayer.seekTo(Math.round(x * 1000));
				}
            }
        });
		addView(view);
		playButton = (ImageButton)view.findViewById(R.id.imageButton1);
		timeText = (TextView) view.findViewById(R.id.textView1);
		seekBar = (SeekBar)view.findViewById(R.id.seekBar1);
		// Toggles playback. Nothing happens until a load has created a player.
		playButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			    try
			    {   
			        if(mediaPlayer != null)
			        {
			            if(mediaPlayer.isPlaying())
	                    {
	                        mediaPlayer.pause();
	                        playButton.setBackgroundResource(R.drawable.play36p);
	                        syncButton.setEnabled(false);
	                        nextWordButton.setEnabled(false);
	                        nextLineButton.setEnabled(false);
	                        previousLineButton.setEnabled(false);
	                        if(handler != null && progressUpdater != null)
	                        {
	                            handler.removeCallbacks(progressUpdater);
	                        }
	                    }
	                    else
	                    {                       
	                        mediaPlayer.start();
	                        // Removing before posting keeps a single update chain running, even
	                        // after repeated presses.
	                        if(handler != null && progressUpdater != null)
	                        {
	                            handler.removeCallbacks(progressUpdater);
	                        }
	                        handler.postDelayed(progressUpdater, 100);
	                        playButton.setBackgroundResource(R.drawable.pause36p);  
	                        // Timing buttons are enabled only while audio plays, which matches
	                        // every pause path that disables them.
	                        syncButton.setEnabled(true);
	                        nextWordButton.setEnabled(true);
	                        nextLineButton.setEnabled(true);
	                        previousLineButton.setEnabled(true);
	                    }
			        }			        
			    }
			    catch (IllegalStateException e)
			    {
			        Utils.logException(e);
			    }
			}
		});
		
		// Releasing the thumb always resumes playback at the chosen millisecond and moves the
		// lyrics view to the same time in seconds. Dragging by itself does nothing, since
		// onProgressChanged is empty.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{	            
	            @Override
	            public void onStopTrackingTouch(SeekBar seekBar)
	            {                                               
	                try
	                {            
	                    if(mediaPlayer != null)
	                    {
	                        int seekTo = seekBar.getProgress();                        
	                        // start comes before seekTo, so playback resumes even if the player
	                        // was paused.
	                        mediaPlayer.start();
	                        mediaPlayer.seekTo(seekTo);
	                        lyricsView.updatePosition(seekTo / 1000F);
	                        if(handler != null && progressUpdater != null)
                            {
                                handler.removeCallbacks(progressUpdater);
                            }
                            handler.postDelayed(progressUpdater, 100);                        
                            playButton.setBackgroundResource(R.drawable.pause36p);
                            syncButton.setEnabled(true);
                            nextWordButton.setEnabled(true);
                            nextLineButton.setEnabled(true);
                            previousLineButton.setEnabled(true);
	                    } 
	                }
                    catch (IllegalStateException e)
                    {
                        Utils.logException(e);
                    }	                
	            }
	            
	            @Override
	            public void onStartTrackingTouch(SeekBar seekBar)
	            {
	                
	            }
	            
	            // Left empty so that the updater's setProgress calls never seek the player.
	            @Override
	            public void onProgressChanged(SeekBar seekBar, int progress,
	                    boolean fromUser)
	            {
	                               
	                
	            }
	        });
	}
	
    /**
     * Prepare the lyrics and load the song
     */
    public final void loadLyricsAndSong()
    {
        //Gọi đến lyrics show view để hiển thị lời bài hát
		lyricsView.setLyrics(((LyricsEditorActivity)context).lyricsSource, ((LyricsEditorActivity)context).xmlLyric);
		
		// Lyrics are pushed to the lyrics view on every call, while the song is loaded only until
		// one load has succeeded.
		if(!loaded)
        {
            //Load bài hát
            Song currentSong = ((LyricsEditorActivity)context).song;                
            new PlaySongById().execute(new Song[]{currentSong});                 
            // The cursor is reset to the first line and word at once, without waiting for the
            // asynchronous load.
            lyricsView.setCurrentLine(0);
            lyricsView.setCurrentWord(0);
        }		
    }

    /**
     * Seeks the media player to the lyric at lyricIndex, wordIndex
     * @param lyricIndex
     * @param wordIndex
     */
    public final void seekToLyric(final int lyricIndex, final int wordIndex)
    {
    	// Does nothing before a player exists, or when the lyrics view has no time for the given
    	// line and word.
    	if (mediaPlayer != null) {
        	final Float x = lyricsView.getWordTime(lyricIndex, wordIndex);
        	if (x != null) {
	            // A playing player simply jumps to the word's time in milliseconds.
	            if(mediaPlayer.isPlaying()) {
	            	mediaPlayer.seekTo(Math.round(x * 1000));
	            }
	            else {
	            	//If stopped or not started, we want to seek, start, and pause
	            	mediaPlayer.start();
	            	// The listener is set before seekTo so that the seek's completion pauses the
	            	// player and then removes itself, giving a one-shot pause at the word.
	            	// progressUpdater is not restarted here, and the timing buttons keep their
	            	// state.
	            	mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
						@Override
						public void onSeekComplete(MediaPlayer mp) {
							mp.pause();
							mp.setOnSeekCompleteListener(null);
						}
					});
	            	mediaPlayer.seekTo(Math.round(x * 1000));
	            	// The seek bar is moved by hand because no progress update runs in this paused
	            	// path.
	            	seekBar.setProgress(Math.round(x * 1000));
	            }
        	}
    	}
    }
    
    /**
     * Pause audio playback.
     */
    public final void pausePlayback()
    {
        // Acts only while playing, and leaves the view in the same state as the play button's
        // pause branch.
        try
        {
            if(mediaPlayer != null)
            {
            	if (mediaPlayer.isPlaying()) {
            		mediaPlayer.pause();
                    playButton.setBackgroundResource(R.drawable.play36p);
                    syncButton.setEnabled(false);
                    nextWordButton.setEnabled(false);
                    nextLineButton.setEnabled(false);
                    previousLineButton.setEnabled(false);                                        
                    if(handler != null && progressUpdater != null)
                    {
                        handler.removeCallbacks(progressUpdater);
                    }
            	}
            }   
        }
        catch (IllegalStateException e)
        {
            Utils.logException(e);
        }
    }
    
    /**
     * Release the media player.
     */
    public static void releasePlayer()
    {
        // Static so it can be called without a SyncView instance. stop is skipped for a player
        // that is not playing, and release follows either way.
        try
        {
            if(mediaPlayer != null)
            {
                if(mediaPlayer.isPlaying())
                {
                    mediaPlayer.stop();
                }
            }
            
            if(mediaPlayer != null)
            {
                mediaPlayer.release();
            }
        }
        catch (IllegalStateException e)
        {
            Utils.logException(e);
        }
    }
}
