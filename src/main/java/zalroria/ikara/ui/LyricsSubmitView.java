/*
 * Uploads the lyrics being edited in the hosting LyricsEditorActivity and records the result on
 * its song. On submit, each line lacking a sex value gets "b", every word's start time is shifted
 * by the shared PlayerView offset, the offset is cleared, and the lyrics are serialized to JSON
 * and sent by a background task. On success the returned lyric is inserted into or matched in the
 * song's lyric list, the activity is marked saved, and a close button appears that calls
 * saveAndExit. Every handler casts the context to LyricsEditorActivity, so it must be one.
 */
package zalroria.ikara.ui;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;

import zalroria.ikara.IkaraApi;
import zalroria.ikara.R;
import zalroria.ikara.adapter.LyricLinesAdapter;
import zalroria.ikara.common.AppUtils;
import zalroria.ikara.serializable.Lyric;
import zalroria.ikara.serializable.Song;
import zalroria.ikara.serializable.XmlLine;
import zalroria.ikara.serializable.XmlWord;

public final class LyricsSubmitView extends RelativeLayout {
	private LayoutInflater inflater;
	public LyricLinesAdapter lyricsHolder = null;
	private Button submitButton;
	Button closeButton;
	TextView successText;
	public LyricsSubmitView(final Context context) {
		super(context);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.submit_view, null);
		addView(view);

		submitButton = (Button) view.findViewById(R.id.submitButton);
		closeButton = (Button) view.findViewById(R.id.closeButton);
		successText = (TextView) view.findViewById(R.id.successTextView);

		submitButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				successText.setText(context.getString(R.string.waitForSendingLyricsToServer));

				// Normalisation runs only when both the lyrics and their line list exist;
				// otherwise the lyrics are serialized unchanged.
				if (((LyricsEditorActivity)context).lyrics != null &&
					((LyricsEditorActivity)context).lyrics.lines != null) {
					for (XmlLine line: ((LyricsEditorActivity)context).lyrics.lines) {
						if (line.sex == null) {
							line.sex = "b";
						}

						for (XmlWord word: line.words) {
							try {
								// Subtracts offset × 0.1 seconds, so an offset of 5 turns a start
								// of 12.0 into 11.5.
								word.setStartTime(word.getStartTime() - PlayerView.offset * 100.0f / 1000.0f);
							} catch (NullPointerException npe) {
								if (word != null) {
									word.setStartTime(0.0f - PlayerView.offset * 100.0f
											/ 1000.0f);
								}
								AppUtils.logException(npe);
							}
						}
					}
				}
				// The times already carry the shift, so clearing the offset keeps a second submit
				// from shifting them again.
				PlayerView.offset = 0;
				// Serialization and the song lookup happen on the main thread, so the background
				// task only works with this string and reference.
				final String lyricsJson = AppUtils.toJson(((LyricsEditorActivity)context).lyrics);
				final Song song = ((LyricsEditorActivity)context).song;

				// The upload runs off the main thread. Its lyric, or the message of its failure, comes
				// back to onPostExecute on the main thread.
				new AsyncTask<Void, Void, Object>() {
					@Override
					protected Object doInBackground(Void... params) {
						try {
							return IkaraApi.addLyric(context, song, lyricsJson);
						} catch (NetworkErrorException neE) {
							AppUtils.logException(neE);
							return R.string.networkErrorMessage;
						} catch (IOException e) {
							AppUtils.logException(e);
							return R.string.busyServerMessage;
						}
					}

					@Override
					protected void onPostExecute(Object result) {
						// On failure only a toast appears; the waiting text stays and the close
						// button stays hidden.
						if (result instanceof Integer) {
							AppUtils.showToastRes(context, (Integer) result);
							return;
						}
						Lyric addedLyric = (Lyric) result;

						/**
						 * Update lyrics list
						 */
						if (song.lyrics != null) {
							// An existing entry with the same key is kept in the list, but the
							// selection points at the newly returned object; with no lyric list,
							// nothing is added or selected.
							boolean append = true;
							for (Lyric lyric: song.lyrics) {	
								if (lyric.key != null && lyric.key.equals(addedLyric.key)) {
									append = false;
									song.selectedLyric = addedLyric;
									break;
								}
							}
							if (append) {
								song.lyrics.add(addedLyric);
								song.selectedLyric = addedLyric;
							}
						}
						((LyricsEditorActivity)context).saved = true;
						closeButton.setVisibility(View.VISIBLE);
						((LyricsEditorActivity)context).lastLyrics = addedLyric.key;
						// Shows the song name and the new lyric's privatedId.
						successText.setText(String.format(context.getResources().getString(R.string.successfullySubmitLyric),song.songName, addedLyric.privatedId));										
					

						// Also written through the static instance, alongside the pending flag.
						LyricsEditorActivity.instance.song = song;
						LyricsEditorActivity.instance.pending = true;
					}
				}.execute();
			}
		});

		closeButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				((LyricsEditorActivity)context).saveAndExit();
			}
		});
	}
}
