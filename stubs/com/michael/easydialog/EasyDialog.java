// Stands in for the easydialog library's EasyDialog: a full-window Dialog tinted with the outside colour,
// holding the set view next to an anchor view (above it or below it), with optional side margins.
// Animation settings are accepted and ignored.
package com.michael.easydialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

public class EasyDialog {
    public static final int GRAVITY_TOP = 0;
    public static final int GRAVITY_BOTTOM = 1;

    private final Dialog dialog;
    private final FrameLayout root;
    private View content;
    private View anchor;
    private int gravity = GRAVITY_BOTTOM;
    private int backgroundColor = Color.WHITE;
    private boolean matchParent;
    private int marginLeft;
    private int marginRight;
    private boolean touchOutsideDismiss;

    public EasyDialog(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        root = new FrameLayout(context);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (touchOutsideDismiss) {
                    dialog.dismiss();
                }
            }
        });
    }

    /** Sets the view shown. */
    public EasyDialog setLayout(View layout) {
        content = layout;
        return this;
    }

    /** Sets the background colour of the shown view. */
    public EasyDialog setBackgroundColor(int color) {
        backgroundColor = color;
        return this;
    }

    /** Sets the view the dialog is placed next to. */
    public EasyDialog setLocationByAttachedView(View anchorView) {
        anchor = anchorView;
        return this;
    }

    /** GRAVITY_TOP places the view above the anchor, GRAVITY_BOTTOM below it. */
    public EasyDialog setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    /** Show animation values: ignored. */
    public EasyDialog setAnimationAlphaShow(float from, float to) {
        return this;
    }

    /** Dismiss animation values: ignored. */
    public EasyDialog setAnimationAlphaDismiss(float from, float to) {
        return this;
    }

    /** A touch outside the view dismisses the dialog. */
    public EasyDialog setTouchOutsideDismiss() {
        touchOutsideDismiss = true;
        dialog.setCanceledOnTouchOutside(true);
        return this;
    }

    /** The view takes the full width, less the margins. */
    public EasyDialog setMatchParent() {
        matchParent = true;
        return this;
    }

    /** Sets the left and right margins in pixels. */
    public EasyDialog setMarginLeftAndRight(int left, int right) {
        marginLeft = left;
        marginRight = right;
        return this;
    }

    /** Sets the colour around the view. */
    public EasyDialog setOutsideColor(int color) {
        root.setBackgroundColor(color);
        return this;
    }

    /** Shows the dialog. */
    public EasyDialog show() {
        if (content == null) {
            return this;
        }
        if (content.getParent() instanceof ViewGroup) {
            ((ViewGroup) content.getParent()).removeView(content);
        }
        content.setBackgroundColor(backgroundColor);
        content.setClickable(true);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                matchParent ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = marginLeft;
        params.rightMargin = marginRight;
        if (anchor != null) {
            int[] location = new int[2];
            anchor.getLocationOnScreen(location);
            if (gravity == GRAVITY_TOP) {
                content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                params.topMargin = Math.max(0, location[1] - content.getMeasuredHeight());
            } else {
                params.topMargin = location[1] + anchor.getHeight();
            }
            if (!matchParent) {
                params.leftMargin += location[0];
            }
        }
        root.removeAllViews();
        root.addView(content, params);
        dialog.setContentView(root);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        dialog.show();
        return this;
    }
}
