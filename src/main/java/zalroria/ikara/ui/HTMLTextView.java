/*
 * TextView that renders its text as HTML: each constructor converts the text set from XML with
 * Html.fromHtml, and setHtml converts new text.
 */
package zalroria.ikara.ui;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

public class HTMLTextView extends TextView {
    public HTMLTextView(Context context) {
        super(context);
        applyHtml();
    }
    public HTMLTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyHtml();
    }
    public HTMLTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyHtml();
    }
    private void applyHtml() {
        // getText().toString() keeps only the plain characters, so any existing styling is
        // replaced by the parsed markup.
        super.setText(Html.fromHtml(getText().toString()));
    }
    public final void setHtml(String text) {
        super.setText(Html.fromHtml(text));
    }
}
