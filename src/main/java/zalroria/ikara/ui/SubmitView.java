/*
 * Builds the lyric-submission panel. Every cast of context assumes the host is a
 * LyricsEditorActivity. Pressing submit runs a background task that prepares the activity's
 * xmlLyric in place, serialises it to JSON, and sends it with the activity's song through
 * Server.submitLyric. The task then records the returned lyric on the song, on the activity and on
 * the static editor state. Its pre-execute step shows a waiting message. Its post-execute step
 * shows success or failure and reveals the close button, which asks the activity to close the
 * panel.
 */
package zalroria.ikara.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import zalroria.ikara.R;
import zalroria.ikara.adapter.MDFViewRowAdapter;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.Lyric;
import zalroria.ikara.serializable.Song;
import zalroria.ikara.serializable.XmlLine;
import zalroria.ikara.serializable.XmlWord;

public class SubmitView extends RelativeLayout
{
    public MDFViewRowAdapter adapter = null;
    private Button submitButton;
    Button closeButton;
    TextView successText;
    private LayoutInflater inflater;
    
	/**
	 * The inflated layout is added as the only child, and its buttons and text view are looked up
	 * once and kept for the click handlers.
	 */
	public SubmitView(Context context)
	{
		super(context);
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.submit_view, null);
		addView(view);
		submitButton = (Button)view.findViewById(R.id.submitButton);
		closeButton = (Button)view.findViewById(R.id.closeButton);
		successText = (TextView) view.findViewById(R.id.successTextView);
		submitButton.setOnClickListener(new OnClickListener()
		{
		    
		    @Override
		    public void onClick(View v)
		    {
		        // Each click starts a new task. The String argument and the String result are not
		        // used; the outcome is read from the lyric field instead.
		        new AsyncTask<String, Integer, String>()
		        {

	                // Set only in the background step. It stays null when submitLyric throws, and
	                // that is what selects the failure message.
	                Lyric lyric;
	                Song song;
		            
		            @Override
		            protected String doInBackground(String... params)
		            {		                
		                return uploadLyric();
		            }
		            
		            @Override
		            protected void onPostExecute(String result)
		            {
		                super.onPostExecute(result);		                
		                closeButton.setVisibility(View.VISIBLE);
		                // The message depends only on lyric, so if submitLyric returned a lyric
		                // and a later step threw, success is still shown.
		                if(lyric != null)
		                {
		                    // The format string receives the song name and then the returned
		                    // lyric's privatedId.
		                    successText.setText(String.format(context.getResources().getString(R.string.successfullySubmitLyric), song.songName, lyric.privatedId));
		                }  
		                else
		                {
		                    successText.setText("Failed to send the lyric to the server.");
		                }
		            }
		            
		            @Override
		            protected void onPreExecute()
		            {
		                super.onPreExecute();
		                successText.setText(context.getString(R.string.waitForSendingLyricsToServer));		                
		            }
		            
		            private String uploadLyric()
		            {
		                // Preparation edits the activity's own lyric objects, so the shifted times
		                // remain in the editor after the upload.
		                if(((LyricsEditorActivity)context).xmlLyric != null && ((LyricsEditorActivity)context).xmlLyric.lines != null)
                        {                             
                            for(XmlLine xmlLine : ((LyricsEditorActivity)context).xmlLyric.lines)
                            {
                                if(xmlLine.sex == null)
                                {
                                    // Lines without a singer mark are sent as "b".
                                    xmlLine.sex = "b";
                                }
                                
                                // Shift each word's start time by the preview offset before sending
                                for(XmlWord xmlWord : xmlLine.words)
                                {
                                    try
                                    {
                                        // The preview offset is scaled by 100/1000 before it is
                                        // subtracted, so an offset of 5 moves every start time
                                        // back by 0.5 (5 * 100 / 1000).
                                        xmlWord.setStartTime(xmlWord.getStartTime() - (float)PreviewView.lyricOffset * 100 / 1000);
                                    }
                                    catch (NullPointerException e)
                                    {
                                        // Reached when the word or its start time is null. A word
                                        // with no start time gets 0 minus the scaled offset, for
                                        // example -0.5 for an offset of 5.
                                        if(xmlWord != null)
                                        {
                                        	xmlWord.setStartTime(0 - (float)PreviewView.lyricOffset * 100 / 1000);		                                    
                                        }
                                        Utils.logException(e);
                                    }
                                }
                            }
                        }
                        // Resetting after the times were rewritten keeps a later submit from
                        // shifting them a second time. The reset happens even when there was no
                        // lyric to shift.
                        PreviewView.lyricOffset = 0; // The offset has been applied, reset it
                        String xmlLyric = null;
                        xmlLyric = Utils.toJson((Object) ((LyricsEditorActivity)context).xmlLyric);
                        try
                        {
                            song = ((LyricsEditorActivity)context).song;
                            // Runs on the background thread, so the network call does not block
                            // the UI thread.
                            lyric = Server.submitLyric(context, song, xmlLyric);
                            // Select the submitted lyric, adding it to the song's list if it is new
                            if(song.lyrics != null)
                            {
                                boolean found = false;
                                for(Lyric xlyric : song.lyrics)
                                {
                                    // Lyrics are matched by key, and the returned object becomes
                                    // the selection whether it matched an existing entry or was
                                    // appended.
                                    if(xlyric.key != null && xlyric.key.equals(lyric.key))
                                    {
                                        song.selectedLyric = lyric;
                                        found = true;
                                        break;
                                    }
                                }
                                if(!found)
                                {
                                    song.lyrics.add(lyric);
                                    song.selectedLyric = lyric;
                                }
                            }
                            ((LyricsEditorActivity)context).lyricSubmitted = true;
                            ((LyricsEditorActivity)context).submittedLyricKey = lyric.key;
                            // The song and a changed flag are also written to the static editor
                            // state shared through LyricsEditorActivity.
                            LyricsEditorActivity.editorState.song = song;
                            LyricsEditorActivity.editorState.lyricsChanged = true;		                            
                        }
                        catch (Exception e)
                        {
                            // Any failure here is only logged. The panel reports it through the
                            // lyric field in the post-execute step.
                            Utils.logException(e);
                        }
		                
		                return null;
		            }
		            
		        }.execute("");
		    }
		});
		// Closing is delegated to the host activity.
		closeButton.setOnClickListener(new OnClickListener()
        {
            
            @Override
            public void onClick(View v)
            {
                ((LyricsEditorActivity)context).closeSubmitView();               
            }
        });
	}
}
