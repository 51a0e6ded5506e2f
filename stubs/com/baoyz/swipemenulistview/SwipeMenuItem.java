// Stands in for the swipemenulistview library's SwipeMenuItem: one menu entry (background, width, title).
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class SwipeMenuItem {
    private final Context context;
    private Drawable background;
    private int width;
    private String title;

    public SwipeMenuItem(Context context) {
        this.context = context;
    }

    /** Sets the background. */
    public void setBackground(Drawable background) {
        this.background = background;
    }

    /** Sets the width in pixels. */
    public void setWidth(int width) {
        this.width = width;
    }

    /** Sets the title. */
    public void setTitle(String title) {
        this.title = title;
    }

    /** The title (the app calls this with no use of the result). */
    public String getTitle() {
        return title;
    }

    /** The width (the app calls this with no use of the result). */
    public int getWidth() {
        return width;
    }

    public Drawable getBackground() {
        return background;
    }

    public Context getContext() {
        return context;
    }
}
