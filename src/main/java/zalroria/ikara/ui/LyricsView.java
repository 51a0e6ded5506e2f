/*
 * Layout with a lyrics editor and a button that opens dialog 1000 on the host
 * LyricsEditorActivity; getLyrics normalizes the edited text and writes the result back into the
 * editor.
 */
package zalroria.ikara.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import zalroria.ikara.R;

public class LyricsView extends RelativeLayout {
	private LayoutInflater inflater;
	private Button fromFileButton;
	private EditText lyricsEditText;
	public LyricsView(final Context context) {
		super(context);
		this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = this.inflater.inflate(R.layout.lyrics_view, null);
		this.addView(view);
		fromFileButton = (Button) view.findViewById(R.id.fromFileButton);
		lyricsEditText = (EditText) view.findViewById(R.id.editText1);
		fromFileButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((LyricsEditorActivity) context).showDialog(1000);
			}
		});
	}
	public final void setLyrics(String lyrics) {
		if (lyrics == null) {
			lyrics = "";
		}
		lyricsEditText.setText(lyrics);
	}
	/**
	 * Collapses blank lines, puts a space after . , ? or ! when a letter follows, removes a space
	 * between a letter and such a mark, then trims each line and squeezes its spaces: "hello
	 * ,world\n\n  foo   bar " becomes "hello, world\nfoo bar".
	 */
	public static String normalizeLyrics(String text) {
		text = text.replaceAll("\\n+", "\n");
		text = text.replaceAll("([.|,|?|!])" + "(\\p{L})", "$1 $2");
		text = text.replaceAll("(\\p{L}) ([.|,|?|!])", "$1$2");
		String[] lines = text.split("\n");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lines.length; i++) {
			lines[i] = lines[i].trim().replaceAll("\\s+", " ");
			if (!lines[i].equals("")) {
				if (sb.length() > 0) {
					sb.append("\n");
				}
				sb.append(lines[i]);
			}
		}
		return sb.toString();
	}
	public final String getLyrics() {
		String lyrics = lyricsEditText.getText().toString();
		lyrics = normalizeLyrics(lyrics);
		// The normalized text is written back so the editor shows what is returned.
		lyricsEditText.setText(lyrics);
		return lyrics;
	}
}
