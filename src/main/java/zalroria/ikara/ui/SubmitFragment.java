/*
 * Hosts a submit button that uploads the lyric being edited in the host LyricsEditorActivity, and
 * a result button that asks that activity to show the outcome. Submitting first shifts every
 * word's start time by PreviewFragment's offset and resets that offset to zero. It then serializes
 * the lyric, signs an add-lyric request and sends it asynchronously. On success the returned lyric
 * is merged into the song's list and made the selected one, and the activity and the shared edit
 * session are marked updated. The fragment must be attached to a LyricsEditorActivity, because its
 * context is cast to that class throughout.
 */
package zalroria.ikara.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import retrofit2.Callback;
import retrofit2.Response;

import zalroria.ikara.R;
import zalroria.ikara.adapter.MDFViewRowAdapter;
import zalroria.ikara.common.DigitalSignature;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.AddLyricRequest;
import zalroria.ikara.serializable.AddLyricResponse;
import zalroria.ikara.serializable.Lyric;
import zalroria.ikara.serializable.Song;
import zalroria.ikara.serializable.XmlLine;
import zalroria.ikara.serializable.XmlWord;

public class SubmitFragment extends Fragment{
	 private Context context;
	private Button submitButton;
	private Button resultButton;
	private TextView statusText;
	/**
	 * Song and lyric hold the state of the last submission; lyric is the server's returned copy,
	 * not the local edit.
	 */
	Song song;
	Lyric lyric;
	public MDFViewRowAdapter rowAdapter = null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        context = this.getActivity();
        View v = inflater.inflate(R.layout.submit_fragment, container, false);
        submitButton     = (Button) v.findViewById(R.id.submit_button);
        resultButton     = (Button) v.findViewById(R.id.result_button);
        statusText       = (TextView) v.findViewById(R.id.status_text);
        submitButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				statusText.setText(context.getString(R.string.status_on_uploading));
				if(((LyricsEditorActivity)context).xmlLyric!=null && ((LyricsEditorActivity)context).xmlLyric.lines!=null){
	                for(XmlLine line : ((LyricsEditorActivity)context).xmlLyric.lines){
	                    // Lines with no sex value get "b", so every uploaded line carries one.
	                    if(line.sex==null){
	                        line.sex = "b"; 
	                    }
	                    // shift every word by the preview offset
	                    for(XmlWord word : line.words){
	                        try{
								// The offset is scaled by 100/1000, one tenth, before it is
								// subtracted: with an offset of 5, a word starting at 12.0 moves
								// to 11.5.
								word.setStartTime(((word.getStartTime()-(((float)PreviewFragment.lyricOffset)*1e2f/1e3f))));
	                        }catch(NullPointerException ex){
								// If reading or setting the start time throws
								// NullPointerException, a non-null word is given the shifted value
								// of zero instead (offset 5 gives -0.5).
								if (word != null) {
									word.setStartTime((0f-(((float)PreviewFragment.lyricOffset)*1e2f/1e3f)));
								}
	                            Utils.logException(ex);
	                        }
	                    }
	                }
	            }
				// Resetting after the shift keeps a second submit from applying the same offset
				// again to times already shifted.
				PreviewFragment.lyricOffset = 0;
	            String lyricInXml = Utils.toJson((Object) ((LyricsEditorActivity)context).xmlLyric);
				try {
					song= ((LyricsEditorActivity)context).song;
			        AddLyricRequest addLyricRequest = new AddLyricRequest();
			        addLyricRequest.userId = Utils.getCachedDeviceId(context);
					// The type is fixed at 1, and parentLyric links the upload to the currently
					// selected lyric when there is one.
					addLyricRequest.songId=song._id;
					addLyricRequest.type = 1;
					if(song.selectedLyric!=null){
						addLyricRequest.parentLyric = song.selectedLyric.key;
					}
					addLyricRequest.lyricContent = lyricInXml;
					Server.api.addLyric(DigitalSignature.sign(Utils.toJson(addLyricRequest))).enqueue(new Callback<AddLyricResponse>() {
								@Override
								public void onResponse(final Response<AddLyricResponse> response) {
									// A missing body, or a body with no lyric, shows the HTTP
									// status message and leaves every flag untouched.
									lyric = response.body() != null ? response.body().lyric : null;
									if(lyric==null){
										statusText.setText(response.message());
										return;
									}
									resultButton.setVisibility(View.VISIBLE);
									if(lyric!=null){
										statusText.setText(String.format(context.getResources().getString(R.string.status_done), song.songName, lyric.privatedId));
									}
									if(song.lyrics!=null){
										// Matching is by key: an existing entry with the same key
										// stays in the list and the new object only becomes
										// selected; otherwise the new lyric is appended. A null
										// song.lyrics skips the merge, but the flags below are
										// still set.
										boolean isNew = true;
										for(Lyric lry:song.lyrics){
											if(lry.key != null && lry.key.equals(lyric.key)){
												isNew  = false;
												song.selectedLyric = lyric;
												break;
											}
										}
										if(isNew){
											song.lyrics.add(lyric);
											song.selectedLyric = lyric;
										}
									}
									((LyricsEditorActivity)context).lyricSubmitted = true;
									((LyricsEditorActivity)context).submittedLyricKey = lyric.key;
									// Writing to the static edit session makes the updated song
									// visible beyond this fragment.
									LyricsEditorActivity.editSession.song = song;
									LyricsEditorActivity.editSession.updated = true;
								}

								@Override
								public final void onFailure(final Throwable t) {
									// Transport failures show the throwable's text; the word
									// shifts already applied and the offset reset stay in place.
									statusText.setText(t.toString());
								}
							});
				}catch (Exception ex) {
					// Exceptions while building or signing the request are only logged, and the
					// status text stays at the uploading message.
					Utils.logException(ex);
				}
			
			}
		});
        resultButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				((LyricsEditorActivity)context).openResult();
			}
		});
        return v;
	}

}
