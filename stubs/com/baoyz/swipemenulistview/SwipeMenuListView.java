// Stands in for the swipemenulistview library's SwipeMenuListView: a plain ListView. There is no swipe
// gesture; a long press on a row stands for it (the swipe listener hears it, or the menu opens), and the
// row's menu is a list dialog of the creator's items whose choice goes to the menu item click listener.
// Positions are adapter positions, header rows not counted.
package com.baoyz.swipemenulistview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

public class SwipeMenuListView extends ListView {

    public interface OnMenuItemClickListener {
        /** Returns false to close the menu. */
        boolean onMenuItemClick(int position, int index);
    }

    public interface OnSwipeListener {
        /** A row at this position starts being swiped. */
        void onSwipeStart(int position);
    }

    private SwipeMenuCreator menuCreator;
    private OnMenuItemClickListener menuItemClickListener;
    private OnSwipeListener swipeListener;
    private AlertDialog openMenu;

    public SwipeMenuListView(Context context) {
        super(context);
        init();
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int listPosition, long id) {
                int position = listPosition - getHeaderViewsCount();
                if (position < 0 || position >= getCount() - getHeaderViewsCount() - getFooterViewsCount()) {
                    return false;
                }
                if (swipeListener != null) {
                    swipeListener.onSwipeStart(position);
                } else {
                    smoothOpenMenu(position);
                }
                return true;
            }
        });
    }

    /** Sets the menu creator. */
    public void setMenuCreator(SwipeMenuCreator creator) {
        menuCreator = creator;
    }

    /** Sets the menu item click listener. */
    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        menuItemClickListener = listener;
    }

    /** Sets the swipe listener. */
    public void setOnSwipeListener(OnSwipeListener listener) {
        swipeListener = listener;
    }

    /** Opens the menu of the row at this adapter position. */
    public void smoothOpenMenu(final int position) {
        smoothCloseMenu();
        if (menuCreator == null) {
            return;
        }
        final SwipeMenu menu = new SwipeMenu(getContext());
        menuCreator.create(menu);
        List<SwipeMenuItem> items = menu.getMenuItems();
        if (items.isEmpty()) {
            return;
        }
        CharSequence[] titles = new CharSequence[items.size()];
        for (int i = 0; i < titles.length; i++) {
            String title = items.get(i).getTitle();
            titles[i] = title != null ? title : "";
        }
        openMenu = new AlertDialog.Builder(getContext()).setItems(titles, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int index) {
                boolean keepOpen = menuItemClickListener != null && menuItemClickListener.onMenuItemClick(position, index);
                if (!keepOpen) {
                    smoothCloseMenu();
                }
            }
        }).create();
        openMenu.show();
    }

    /** Closes the open menu, if any. */
    public void smoothCloseMenu() {
        if (openMenu != null) {
            openMenu.dismiss();
            openMenu = null;
        }
    }
}
