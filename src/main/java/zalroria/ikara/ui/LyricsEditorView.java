/*
 * Text page of the lyrics editor: an editable box plus a button that asks the hosting
 * LyricsEditorActivity to show its file dialog. Text read back through getLyricsText is normalized
 * and written back into the box, so the user sees exactly what is returned.
 */
package zalroria.ikara.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;

import zalroria.ikara.R;

public final class LyricsEditorView extends RelativeLayout {
	private LayoutInflater inflater;
	private Button loadButton;
	private EditText textEditor;

	public LyricsEditorView(Context context) {
		super(context);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rootView = inflater.inflate(R.layout.lyrics_view, null);
		addView(rootView);
		loadButton = (Button) rootView.findViewById(R.id.fromFileButton);
		textEditor = (EditText) rootView.findViewById(R.id.editText1);
		loadButton.setOnClickListener(new android.view.View.OnClickListener() {

			public final void onClick(View view) {
				((LyricsEditorActivity) context).showFileDialog();
			}
		});
	}

	public final void setLyricsText(String s) {
		if (s == null)
			s = "";
		textEditor.setText(s);
	}
	
	/**
	 * Worked example: "Hello ,world!\n\n\n  Bye" first has its newlines collapsed. It then gains a
	 * space after the comma before "world" and loses the space before the comma. After trimming
	 * and space collapsing per line it yields "Hello, world!\nBye". Blank lines are dropped and no
	 * trailing newline is added.
	 */
	public static String normalizeLyrics(String lyrics){
		String s = lyrics;
        s = s.replaceAll("\\n+", "\n");
        s = s.replaceAll("([.|,|?|!])(\\p{L})","$1 $2" );
        s = s.replaceAll("(\\p{L}) ([.|,|?|!])","$1$2" );
        String lines[] = s.split("\n");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            line = line.trim();
            line = line.replaceAll("\\s+", " ");
            if (!line.equals("")) {
                if (sb.length() > 0)
                    sb.append("\n");
                sb.append(line);
            }
        }

        return sb.toString();
	}

	public final String getLyricsText() {
		String lyrics = textEditor.getText().toString();
		//Normalize lyrics
		lyrics = normalizeLyrics(lyrics);		
		textEditor.setText(lyrics);
		return lyrics;
	}



}
