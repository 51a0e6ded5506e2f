/*
 * Keeps the whole text of this TextView underlined. applyUnderline wraps the current text in a
 * SpannableString with one UnderlineSpan over its full length. A text watcher reapplies the
 * underline after every change, and init also applies it once to the text set by the constructor.
 */
package zalroria.ikara.ui;

import android.content.Context;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.widget.TextView;

public class UnderlineTextView extends TextView
{
    /**
     * True only while applyUnderline is calling setText. The watcher that this triggers therefore
     * skips reapplying and does not recurse.
     */
    private boolean underlining = false;

    public UnderlineTextView(Context context)
    {
        super(context);
        init();
    }

    public UnderlineTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public UnderlineTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private void init()
    {
        this.addTextChangedListener(new TextWatcher()
        {
            
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                
            }
            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
                
            }
            
            @Override
            public void afterTextChanged(Editable s)
            {
                if (!underlining)
                    applyUnderline();
            }
        });

        // initial underlining
        applyUnderline();
    }

    private void applyUnderline()
    {
        if (!underlining)
        {
            underlining = true;

            SpannableString content = new SpannableString(getText());
            // The span runs from 0 to the text length, so empty text gets a zero-length span.
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            setText(content);

            underlining = false;
        }
    }
}
