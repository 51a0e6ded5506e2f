// Stands in for the emojicon library's EmojiconsPopup: a PopupWindow at the bottom of the root view with a
// grid of emoji and a backspace button. The soft keyboard is seen from the root's visible frame; when it
// closes the open/close listener hears it.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import github.ankushsachdeva.emojicon.emoji.Emojicon;

public class EmojiconsPopup extends PopupWindow {

    public interface OnSoftKeyboardOpenCloseListener {
        /** The soft keyboard has closed. */
        void onKeyboardClose();
    }

    public interface OnEmojiconBackspaceClickedListener {
        void onEmojiconBackspaceClicked();
    }

    private static final int[] EMOJI = {0x1F600, 0x1F602, 0x1F60A, 0x1F609, 0x1F60D, 0x1F618, 0x1F60E, 0x1F622,
            0x1F62D, 0x1F621, 0x1F44D, 0x1F44F, 0x1F64F, 0x2764, 0x1F3A4, 0x1F3B5, 0x1F3B6, 0x1F3A7, 0x1F525,
            0x2B50, 0x1F339, 0x1F389};

    private final View rootView;
    private final EmojiconGridView grid;
    private OnSoftKeyboardOpenCloseListener keyboardListener;
    private OnEmojiconBackspaceClickedListener backspaceListener;
    private boolean keyboardOpen;

    public EmojiconsPopup(View rootView, Context context) {
        super(context);
        this.rootView = rootView;
        Emojicon[] emojicons = new Emojicon[EMOJI.length];
        for (int i = 0; i < EMOJI.length; i++) {
            emojicons[i] = Emojicon.fromCodePoint(EMOJI[i]);
        }
        grid = new EmojiconGridView(context, emojicons);
        Button backspace = new Button(context);
        backspace.setText("\u232B");
        backspace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (backspaceListener != null) {
                    backspaceListener.onEmojiconBackspaceClicked();
                }
            }
        });
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);
        content.addView(backspace, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 0f));
        content.addView(grid, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        setContentView(content);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight((int) (250 * context.getResources().getDisplayMetrics().density));
    }

    /** Follows the soft keyboard through the root view's layout changes. */
    public void setSizeForSoftKeyboard() {
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                rootView.getWindowVisibleDisplayFrame(visible);
                int hidden = rootView.getRootView().getHeight() - visible.bottom;
                boolean open = hidden > 100 * rootView.getResources().getDisplayMetrics().density;
                if (keyboardOpen && !open && keyboardListener != null) {
                    keyboardListener.onKeyboardClose();
                }
                keyboardOpen = open;
            }
        });
    }

    public void setOnSoftKeyboardOpenCloseListener(OnSoftKeyboardOpenCloseListener listener) {
        keyboardListener = listener;
    }

    public void setOnEmojiconClickedListener(EmojiconGridView.OnEmojiconClickedListener listener) {
        grid.setOnEmojiconClickedListener(listener);
    }

    public void setOnEmojiconBackspaceClickedListener(OnEmojiconBackspaceClickedListener listener) {
        backspaceListener = listener;
    }

    /** Whether the soft keyboard is open. */
    public boolean isKeyBoardOpen() {
        return keyboardOpen;
    }

    /** Shows the popup at the bottom of the root view. */
    public void showAtBottom() {
        showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    /** Shows the popup while the keyboard is still coming up: here, at once, as showAtBottom(). */
    public void showAtBottomPending() {
        showAtBottom();
    }
}
