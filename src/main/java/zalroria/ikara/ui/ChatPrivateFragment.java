/*
 * Shows the signed-in user's private conversations from Firebase Realtime Database in a
 * swipe-to-delete list, under a header with a banner slider and a link to the chat rooms. Loading
 * starts the first time the fragment becomes visible. loadChats runs a one-shot value query for a
 * page of chats ordered by dateTime, and GetAllChatListener merges that page into the static
 * chatItems list and caches it in shared preferences. It then swaps the query for a one-item child
 * query, so GetOneChatListener can move new or changed chats to the top. Scrolling near the end
 * pages further back, using lastChatItem as the cursor.
 */
package zalroria.ikara.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.daimajia.slider.library.Animations.DescriptionAnimation;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;

import zalroria.ikara.R;
import zalroria.ikara.adapter.ListChatPrivateAdapter;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.Banner;
import zalroria.ikara.serializable.ListChatPrivateItem;

/**
 * Handles banner taps itself through onSliderClick, so each slide can be given this fragment as
 * its click listener.
 */
public class ChatPrivateFragment extends Fragment implements BaseSliderView.OnSliderClickListener {

    private SwipeMenuListView listView;
    private ProgressBar progressBar;

    private Context context = null;

    /**
     * Static, so it outlives this fragment and is shared with later instances; onCreateView shows
     * it again before any new load runs.
     */
    public static ArrayList<ListChatPrivateItem> chatItems;

    ListChatPrivateAdapter adapter;

    /**
     * Each is created once per view, and the same instances are what get removed from chatQuery,
     * so they must not be replaced while a query holds them.
     */
    GetAllChatListener allChatListener;
    GetOneChatListener oneChatListener;
    /**
     * Set only in setUserVisibleHint, and only when the user has a facebookId; loadChats depends
     * on it.
     */
    public DatabaseReference chatRef;
    /**
     * The single query currently listened to: a page query while loading, then the one-item child
     * query on the latest chat.
     */
    Query chatQuery;
    /**
     * The oldest loaded chat, at the end of the list, used as the paging cursor; null means the
     * next loadChats fetches the first page and clears the list.
     */
    ListChatPrivateItem lastChatItem;
    TextView emptyText;

    /**
     * Child count of the last page; the scroll listener pages further only when it equals
     * pageSize, since a short page means nothing older remains.
     */
    public long chatCount = 0;

    /**
     * True from loadChats until the page result or cancellation arrives; it stops the scroll
     * listener from starting overlapping loads.
     */
    public boolean loadingChats;
    int pageSize = 10;

    /**
     * List size after the previous page, so the next page is inserted after everything already
     * shown.
     */
    int insertIndex;
    // skips the child event that follows a load or a delete
    boolean ignoreNextChild;

    /**
     * Makes the visibility hint start loading at most once per fragment instance.
     */
    private boolean loaded = false;

    public final void scrollToTop() {
        // Position 0 is the header view, so this scrolls fully to the slider.
        listView.setSelection(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getContext();
        View v = inflater.inflate(R.layout.fragment_chat_private, container, false);
        progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
        emptyText = (TextView)v.findViewById(R.id.emptyText);
        listView = (SwipeMenuListView) v.findViewById(R.id.listview);

        // Inflated without a parent; it only gets layout params once the list attaches it as a
        // header.
        View headerView = getLayoutInflater(savedInstanceState).inflate(R.layout.listview_important_header_chat_private, null);

        SliderLayout sliderLayout = (SliderLayout) headerView.findViewById(R.id.slider);
        sliderLayout.setPresetTransformer(SliderLayout.Transformer.Accordion);
        sliderLayout.setCustomAnimation(new DescriptionAnimation());
        // Auto-cycling is off, so slides change only when swiped.
        sliderLayout.stopAutoCycle();

        // Banners come from MainActivity's static list; if it is null, the slider is left empty.
        if (MainActivity.banners != null) {
            for (Banner banner : MainActivity.banners) {
                TextSliderView textSliderView = new TextSliderView(context);
                textSliderView
                        .image(banner.thumbnail)
                        .setScaleType(BaseSliderView.ScaleType.Fit)
                        .setOnSliderClickListener(this);

                //add your extra information
                textSliderView.bundle(new Bundle());
                // The banner url rides in the slide's own bundle, and onSliderClick reads it back
                // from there.
                textSliderView.getBundle()
                        .putString("url", banner.url);

                sliderLayout.addSlider(textSliderView);
            }
        }

        RelativeLayout chatRoomLayout = (RelativeLayout)headerView.findViewById(R.id.chatRoomLayout);
        chatRoomLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Chat rooms need a Facebook-linked account; without one, the user is offered the
                // connect dialog instead.
                if(MainActivity.currentUser.facebookId != null) {
                    Intent intent = new Intent(context, ListChatRoomsActivity.class);
                    context.startActivity(intent);
                } else {
                    new FacebookConnectDialog(context).show();
                }
            }
        });

        allChatListener = new GetAllChatListener();
        oneChatListener = new GetOneChatListener();

        adapter = new ListChatPrivateAdapter(context);

        // Added before setAdapter, because on older platform versions ListView refuses headers
        // added after an adapter is set.
        listView.addHeaderView(headerView);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new EndlessScrollListener());

        // create a MenuCreator
        SwipeMenuCreator creator = new SwipeMenuCreator() {

            // Builds the single swipe action for every row, so onMenuItemClick only ever sees
            // index 0: a grey Delete button, 90dp wide after conversion to pixels.
            @Override
            public void create(SwipeMenu menu) {
                // create "delete" item
                SwipeMenuItem openItem = new SwipeMenuItem(context);
                // set item background
                openItem.setBackground(new ColorDrawable(Color.rgb(0xC9, 0xC9,
                        0xCE)));
                // set item width
                openItem.setWidth((int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 90, getResources()
                                .getDisplayMetrics()));
                // set item title
                openItem.setTitle(getString(R.string.delete));
                openItem.getTitle();
                openItem.getWidth();
                // add to menu
                menu.addMenuItem(openItem);
            }
        };
        // set creator
        listView.setMenuCreator(creator);

        listView.setOnMenuItemClickListener(new SwipeMenuListView.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final int position, int index) {
                // Index is the button within the swipe menu, not the row.
                switch (index) {
                    case 0:
                        // delete
                        final Dialog dialog = new Dialog(context);

                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.popup_dialog);

                        TextView dialogText = (TextView) dialog.findViewById(R.id.dialog_text);
                        dialogText.setText(context.getString(R.string.dialog_delete_chat));

                        Button dialogYes = (Button) dialog.findViewById(R.id.yesButton);
                        // if button is clicked, close the custom dialog
                        dialogYes.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //Delete row
                                ignoreNextChild = position == 0;

                                // When the deleted row is the newest chat, the limitToLast(1)
                                // child query will report the next chat as added; the flag set
                                // just above makes GetOneChatListener drop that event, since that
                                // chat is already listed.
                                FirebaseDatabase.getInstance().getReference("ikara/users")
                                        .child(MainActivity.currentUser.facebookId)
                                        .child("privateChats").child(chatItems.get(position).idRef).setValue(null, new DatabaseReference.CompletionListener() {
                                    @Override
                                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                                        if (databaseError == null) {
                                            Utils.showToast(context, "Xóa cuộc hội thoại thành công!");
                                            // The row is removed only after the server confirms,
                                            // using the position captured when the menu was
                                            // tapped.
                                            chatItems.remove(position);
                                            adapter.notifyDataSetChanged();
                                        } else {
                                            // The flag is cleared on failure, so the next real
                                            // child event is not swallowed.
                                            ignoreNextChild = false;
                                        }
                                    }
                                });

                                // The dialog closes at once, without waiting for the delete to
                                // finish.
                                dialog.dismiss();
                            }
                        });

                        Button dialogNo = (Button) dialog.findViewById(R.id.noButton);
                        // if button is clicked, close the custom dialog
                        dialogNo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                        break;
                }
                // false : close the menu; true : not close the menu
                return false;
            }
        });

        listView.setOnSwipeListener(new SwipeMenuListView.OnSwipeListener() {

            @Override
            public void onSwipeStart(int position) {
                // Opens the delete button as soon as a swipe begins.
                listView.smoothOpenMenu(position);
            }
        });

        listView.smoothCloseMenu();
        // A list left by an earlier instance is shown straight away; otherwise an empty one is
        // created, which loadChats needs because it calls clear() on it.
        if(chatItems != null) {
            adapter.setItems(chatItems);
        } else {
            chatItems = new ArrayList<>();
        }

        return v;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The hint can arrive before the view exists; isVisible guards against touching views that
        // are not yet inflated.
        if(isVisible() && isVisibleToUser && !loaded) {
            loaded = true;

            // Without a facebookId there is nothing to query, so the spinner is swapped for the
            // empty text.
            if(MainActivity.currentUser.facebookId != null) {
                chatRef = FirebaseDatabase.getInstance().getReference("ikara/users")
                        .child(MainActivity.currentUser.facebookId).child("privateChats");

                loadChats();
            } else {
                progressBar.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Picks the first page or the next older page, depending on whether a cursor exists. Both
     * branches hand the result to allChatListener.
     */
    public final void loadChats() {
        if(MainActivity.currentUser.facebookId != null) {
            loadingChats = true;
            // Detaches the live child listener so its events cannot interleave with the incoming
            // page.
            if (chatQuery != null) chatQuery.removeEventListener(oneChatListener);
            if (lastChatItem == null) {
                // The list is static and kept across instances: the first page refills it.
                chatItems.clear();
                // First page: the newest pageSize chats by dateTime.
                chatQuery = chatRef.orderByChild("dateTime").limitToLast(pageSize).endAt("999999999999999");
                chatQuery.addValueEventListener(allChatListener);
            } else {
                // Next page: up to pageSize chats strictly older than the cursor. For example, if
                // the oldest shown chat has dateTime 1000, the query ends at 999 and so does not
                // return it again.
                chatQuery = chatRef.orderByChild("dateTime").limitToLast(pageSize).endAt(lastChatItem.dateTime - 1);
                chatQuery.addValueEventListener(allChatListener);
            }
        }
    }

    private class EndlessScrollListener implements AbsListView.OnScrollListener {

        private int threshold = 5;

        @Override
        public void onScrollStateChanged(AbsListView absListView, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // totalItemCount includes the header. With 11 rows (header plus 10 chats), 6 visible
            // and the first visible at 0, 11 - 6 = 5 <= 5 + 0, so the next page is requested.
            if(!loadingChats && (totalItemCount-visibleItemCount) <= (threshold + firstVisibleItem) ){
                if(chatCount == pageSize) loadChats();
            }
        }
    }

    private class GetAllChatListener implements ValueEventListener {

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // Get Post object and use the values to update the UI

            for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {

                // The snapshot's children arrive oldest first. On the first page each is put at
                // index 0, so [1,2,3] by dateTime becomes [3,2,1]. On later pages all go to the
                // fixed insertIndex, so an ascending pair a<b ends as [..., b, a], keeping the
                // list newest first.
                ListChatPrivateItem listChatPrivateItem = postSnapshot.getValue(ListChatPrivateItem.class);
                // The child key serves as both the friend's id and the path used for deletes and
                // updates.
                listChatPrivateItem.friendUserId = postSnapshot.getKey();
                listChatPrivateItem.idRef = postSnapshot.getKey();

                if(lastChatItem != null){
                    chatItems.add(insertIndex, listChatPrivateItem);
                } else {
                    chatItems.add(0, listChatPrivateItem);
                }
            }

            chatCount = dataSnapshot.getChildrenCount();

            if(chatItems.size() != 0) {
                // The child listener attached below at once reports the current latest chat, which
                // is already in the list, so that first event is skipped.
                ignoreNextChild = true;
                // The last element is the oldest, so it becomes the cursor, and the next page is
                // inserted after it.
                lastChatItem = chatItems.get(chatItems.size() - 1);
                insertIndex = chatItems.size();
                emptyText.setVisibility(View.GONE);
            }else {
                // With an empty list, the first child event must be shown rather than skipped.
                ignoreNextChild = false;
                emptyText.setVisibility(View.VISIBLE);
            }

            // With fewer than two results the cursor is dropped, so any later loadChats starts
            // again from the first page.
            if(chatCount < 2){
                lastChatItem = null;
            }

            loadingChats = false;
            adapter.setItems(chatItems);

            // The whole list is stored as JSON under "arrChat"; commit writes synchronously on
            // this thread.
            Gson gson = new Gson();
            String json = gson.toJson(chatItems);
            SharedPreferences.Editor writeStorage = PreferenceManager.getDefaultSharedPreferences(context).edit();
            writeStorage.putString("arrChat", json);
            writeStorage.commit();

            progressBar.setVisibility(View.GONE);

            // Removing the value listener makes each page query one-shot. The list then follows
            // only the latest chat through a fresh child query.
            chatQuery.removeEventListener(allChatListener);
            chatQuery.removeEventListener(oneChatListener);

            chatQuery = chatRef.orderByChild("dateTime").limitToLast(1).endAt("999999999999999");
            chatQuery.addChildEventListener(oneChatListener);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            // Clears the loading flag, so scrolling can try again after an error.
            progressBar.setVisibility(View.GONE);
            loadingChats = false;
            Utils.showToast(context, databaseError.getMessage());
        }
    }

    private class GetOneChatListener implements ChildEventListener {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
            // Exactly one event is skipped per set flag, because the flag is cleared at the end
            // whether or not the event was used.
            if (!ignoreNextChild) {
                ListChatPrivateItem listChatPrivateItem = dataSnapshot.getValue(ListChatPrivateItem.class);
                listChatPrivateItem.friendUserId = dataSnapshot.getKey();
                listChatPrivateItem.idRef = dataSnapshot.getKey();

                // A chat already listed is removed first, so one that moves into the latest slot
                // appears once, at the top.
                for (int i = 0; i < chatItems.size(); i++) {
                    if (listChatPrivateItem.idRef.equals(chatItems.get(i).idRef)) {
                        chatItems.remove(i);
                        break;
                    }
                }
                chatItems.add(0, listChatPrivateItem);

                adapter.setItems(chatItems);
            }

            ignoreNextChild = false;
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
            // Only the chat currently inside the one-item window reports changes. An older chat
            // that becomes newest enters the window and arrives through onChildAdded instead.
            ListChatPrivateItem listChatPrivateItem = dataSnapshot.getValue(ListChatPrivateItem.class);

            for (ListChatPrivateItem item : chatItems) {
                if (dataSnapshot.getKey().equals(item.idRef)) {
                    item.lastMessage = listChatPrivateItem.lastMessage;
                    item.dateTime = listChatPrivateItem.dateTime;
                    item.lastUserId = listChatPrivateItem.lastUserId;
                    item.idRef = dataSnapshot.getKey();
                    chatItems.remove(item);
                    chatItems.add(0, item);
                    // Breaking right after the remove is what keeps the for-each iterator from
                    // throwing ConcurrentModificationException.
                    break;
                }
            }

            adapter.setItems(chatItems);
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {

        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {

        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    }

    @Override
    public final void onSliderClick(BaseSliderView slider) {
        Intent myIntent = new Intent(this.context, StatPendingLocalActivity.class);
        Bundle bundle = new Bundle();

        // The url stored on the slide when it was built is forwarded as the "url" extra.
        bundle.putSerializable("url", slider.getBundle().getString("url"));

        myIntent.putExtras(bundle);
        context.startActivity(myIntent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Listeners are detached so the database stops calling into a destroyed fragment; the
        // cursor is reset with them.
        if(chatQuery != null && allChatListener != null && oneChatListener != null){
            lastChatItem = null;
            chatQuery.removeEventListener(allChatListener);
            chatQuery.removeEventListener(oneChatListener);
        }
    }
}
