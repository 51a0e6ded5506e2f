/*
 * Presents a song's lyrics in an editable text field inside a LyricsEditorActivity, taking the
 * initial text from the "lyricsInString" argument. The edit button asks the host activity to show
 * dialog 1000, and formatLyrics is a static normalizer for lyric text.
 */
package zalroria.ikara.ui;

import zalroria.ikara.R;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import zalroria.ikara.common.Utils;

public class LyricsFragment extends Fragment {
	public String lyricsText;
	public EditText lyricsEditText;
	private Button editButton;
	private Context activity;

	public LyricsFragment() {
		super();
		this.activity = null;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		this.activity = this.getActivity();
		final View fragmentView = inflater.inflate(R.layout.lyrics_view, container, false);
		this.editButton = (Button) fragmentView.findViewById(R.id.fromFileButton);
		this.lyricsEditText = (EditText) fragmentView.findViewById(R.id.editText1);
		this.editButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				((LyricsEditorActivity) LyricsFragment.this.activity).showDialog(1000);
			}
		});
		// Requires an arguments bundle, since getArguments returns null when none was set.
		this.lyricsText = this.getArguments().getString("lyricsInString");
		this.setLyrics(this.lyricsText);
		// Hiding the keyboard is best effort: a null pointer here is logged and the view is still
		// returned.
		try {
			((InputMethodManager)this.activity.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(this.lyricsEditText.getWindowToken(), 0);
		}catch (NullPointerException e) {
			Utils.logException(e);
		}
		return fragmentView;
	}

	/**
	 * Must be called after onCreateView, because lyricsEditText is only assigned there; a null
	 * argument shows as an empty field.
	 */
	public final void setLyrics(final String lyricsText) {
		String lyrics;

		if (lyricsText == null) {
			lyrics = "";
		} else {
			lyrics = lyricsText;
		}
		this.lyricsEditText.setText(lyrics);
	}

	/**
	 * Collapses runs of newlines and puts a space after . , ? ! or | when a letter follows. It
	 * removes a space between a letter and such a mark, trims each line, collapses inner
	 * whitespace and drops empty lines. For example, "Hello,world\n\n foo  bar .\n" becomes
	 * "Hello, world\nfoo bar.".
	 */
	public static String formatLyrics(final String string) {
		String[] line = string.replaceAll("\\n+", "\n").replaceAll("([.|,|?|!])(\\p{L})", "$1 $2").replaceAll("(\\p{L}) ([.|,|?|!])", "$1$2").
				split("\n");
		StringBuilder formatedLyrics = new StringBuilder();
		for (int i = 0; i < line.length; i++){
			String currentLine = line[i];
			currentLine = currentLine.trim();
			currentLine = currentLine.replaceAll("\\s+", " ");
			if (!currentLine.equals("")) {
				formatedLyrics.append(currentLine);
				// Newlines are added by index, so when the last line is blank the line before it
				// keeps a trailing newline.
				if (i != line.length - 1) {
					formatedLyrics.append("\n");
				}
			}
		}

		return formatedLyrics.toString();
	}
}
