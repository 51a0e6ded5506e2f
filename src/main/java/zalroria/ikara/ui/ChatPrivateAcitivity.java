/*
 * Shows a one-to-one chat backed by Firebase Realtime Database. It loads the newest page of
 * messages for a chat id built from both users' ids, then switches to a one-message listener that
 * appends each new message as it arrives. Scrolling to the top after a full page calls loadChats
 * again, which fetches the page just before the oldest loaded message and inserts it ahead of it.
 * Sending pushes the message, writes a last-message summary for each user and, when the partner's
 * connected flag reads false, asks the server API to send a push notification.
 * MainActivity.chattingFacebookId holds the partner's id while this screen is in the foreground
 * and is cleared when it leaves.
 */
package zalroria.ikara.ui;

import zalroria.ikara.common.AppConstants;
import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import java.util.ArrayList;
import java.util.Date;

import retrofit2.Callback;
import retrofit2.Response;

import zalroria.ikara.R;
import zalroria.ikara.adapter.ChatPrivateAdapter;
import zalroria.ikara.common.Constants;
import zalroria.ikara.common.DigitalSignature2;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.ChatPrivate;
import zalroria.ikara.serializable.OnlineStatus;
import zalroria.ikara.serializable.PushNotificationRequest;
import zalroria.ikara.serializable.PushNotificationResponse;
import zalroria.ikara.serializable.User;

public class ChatPrivateAcitivity extends AppCompatActivity {

    /**
     * Starts at ikara/privateChats and is moved onto this chat's own child in onCreate before
     * loadChats runs, so every query and message push below is scoped to one chat.
     */
    public DatabaseReference chatsRef;
    // pagination
    public long childrenCount = 0;
    /**
     * Set by loadChats and cleared by GetAllChatListener once a page arrives; while it is true the
     * scroll listener starts no further loads.
     */
    public boolean loading;
    /**
     * Summary entry under the current user's privateChats, keyed by the partner's id;
     * partnerChatRef is the mirror entry under the partner.
     */
    public DatabaseReference myChatRef;
    public DatabaseReference partnerChatRef;
    User user;
    /**
     * Holds one query at a time: either the page query with allChatListener or the limitToLast(1)
     * tail query with oneChatListener, so removals in loadChats and onDestroy act on whichever is
     * current.
     */
    Query query;
    ListView chatList;
    EditText messageInput;
    ImageView sendButton;
    ChatPrivateAdapter adapter;
    public ArrayList<ChatPrivate> chats = new ArrayList<>();
    StateUser statusListener;
    DatabaseReference statusRef;
    TextView statusText;
    GetAllChatListener allChatListener;
    private ProgressBar progressBar;
    private Integer scrollPosition = 0;
    /**
     * Head of the loaded list after a page arrives; it gives both the endAt bound for the next
     * older page and the index where that page is inserted. When null, the next load fetches the
     * newest page.
     */
    ChatPrivate oldestChat;
    /**
     * After a page loads, the tail query's first onChildAdded reports the newest message, which is
     * already in the list; this flag drops that one callback.
     */
    boolean skipNextAdd;
    /**
     * The scroll listener and the end-of-history check compare against the literal 10 rather than
     * this field.
     */
    int pageSize = 10;
    boolean loadingMore;
    String chatId = "";
    String partnerImageLink;
    GetOneChatListener oneChatListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_private);
        // The launching intent must carry the partner as a serializable "user" extra; everything
        // below reads its ids and name.
        user = (User) getIntent().getExtras().getSerializable("user");
        Button btnBack = (Button) findViewById(R.id.chatBackButton);
        RelativeLayout lnBack = (RelativeLayout) findViewById(R.id.chat_lnBack);
        TextView name = (TextView) findViewById(R.id.chat_private_name);
        statusText = (TextView) findViewById(R.id.statusText);
        name.setText(user.name);
        final RelativeLayout contentView = (RelativeLayout) findViewById(R.id.chatRootView);
        statusListener = new StateUser();
        // Listens continuously to the partner's onlineStatus node; removed in onDestroy.
        statusRef = FirebaseDatabase.getInstance().getReference("ikara/users").child(user.facebookId).child("onlineStatus");
        statusRef.addValueEventListener(statusListener);
        partnerImageLink = user.profileImageLink;
        MainActivity.chattingFacebookId = user.facebookId;
        lnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
                MainActivity.chattingFacebookId = "";
                finish();
            }
        });
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
                MainActivity.chattingFacebookId = "";
                finish();
            }
        });
        chatsRef = FirebaseDatabase.getInstance().getReference("ikara/privateChats");
        myChatRef = FirebaseDatabase.getInstance().getReference("ikara/users").child(MainActivity.currentUser.facebookId).child("privateChats").child(user.facebookId);
        partnerChatRef = FirebaseDatabase.getInstance().getReference("ikara/users").child(user.facebookId).child("privateChats").child(MainActivity.currentUser.facebookId);
        progressBar = (ProgressBar) findViewById(R.id.chat_progressBar);
        messageInput = (EditText) findViewById(R.id.messageInput);
        // Runs on every layout pass and uses the shrinking visible frame to detect the soft
        // keyboard.
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                contentView.getWindowVisibleDisplayFrame(r);
                int screenHeight = contentView.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;

                // Example: root height 1920 and r.bottom 1100 give 820, above 288, so the list
                // jumps to its last row; r.bottom 1800 gives 120 and nothing happens.
                if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                    // keyboard is opened
                    scrollPosition = adapter.getCount() - 1;
                    chatList.setSelection(scrollPosition);
                }
            }
        });
        sendButton = (ImageView) findViewById(R.id.sendButton);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String newText = messageInput.getText().toString();
                final ChatPrivate chatPrivate = new ChatPrivate(newText, MainActivity.currentUser.facebookId);
                // push() creates a new child key under this chat. Everything else in the send path
                // waits for this write to succeed.
                chatsRef.push().setValue(chatPrivate.toMap(), new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError databaseError, DatabaseReference databaseReference) {
                        // On a failed write no notification is requested and neither summary entry
                        // is updated.
                        if (databaseError != null) {
                            return;
                        }
                        final String s = newText;
                        // Read the partner's connected flag after the write has succeeded.
                        final DatabaseReference dr = FirebaseDatabase.getInstance().getReference("ikara/users").child(user.facebookId).child("onlineStatus").child("connected");
                        dr.addValueEventListener(new ValueEventListener() {
                            @Override
                            public void onDataChange(DataSnapshot dataSnapshot) {
                                // If the connected flag is absent, no notification is requested;
                                // only an explicit false triggers one.
                                if (dataSnapshot.getValue() != null) {
                                    Boolean isOnline = dataSnapshot.getValue(Boolean.class);
                                    if (!isOnline) {
                                        if (s != null) {
                                            // partner is offline: send a push notification instead
                                            PushNotificationRequest pnr = new PushNotificationRequest();
                                            pnr.userId = Utils.getCachedDeviceId(ChatPrivateAcitivity.this);
                                            pnr.language = AppConstants.language;
                                            pnr.platform = "ANDROID";
                                            pnr.packageName = "zalroria.ikara";
                                            pnr.fromFacebookId = MainActivity.currentUser.facebookId;
                                            pnr.toFacebookId = user.facebookId;
                                            pnr.password = MainActivity.currentUser.password;
                                            pnr.type = "PRIVATEMESSAGE";
                                            pnr.content = s;
                                            pnr.targetObjectId = chatId;
                                            // The request is serialised to JSON and signed before
                                            // being enqueued asynchronously; both the response and
                                            // any failure are ignored.
                                            Server.api.pushNotification(DigitalSignature2.sign(Utils.toJson(pnr)))
                                                    .enqueue(new Callback<PushNotificationResponse>() {
                                                        @Override
                                                        public void onResponse(Response<PushNotificationResponse> response) {
                                                        }

                                                        @Override
                                                        public void onFailure(Throwable t) {
                                                        }
                                                    });
                                        }
                                    }
                                }
                                dr.removeEventListener(this);
                            }

                            @Override
                            public void onCancelled(DatabaseError databaseError) {
                            }
                        });
                        // Each side's summary names the other user, and the boolean first argument
                        // differs so each entry reflects which side sent it.
                        myChatRef.setValue(chatPrivate.toMapLastMessage(true, newText, user.facebookId, user.name, user.profileImageLink));
                        partnerChatRef.setValue(chatPrivate.toMapLastMessage(false, newText, MainActivity.currentUser.facebookId, MainActivity.currentUser.name, MainActivity.currentUser.profileImageLink));
                    }
                });
                // The input is cleared right away, without waiting for the write to finish.
                messageInput.getText().clear();
            }
        });
        chatList = (ListView) findViewById(R.id.chat_messageList);
        adapter = new ChatPrivateAdapter(this);
        chatList.setOnScrollListener(new EndlessScrollListener());
        chatList.setAdapter(adapter);
        progressBar.setVisibility(View.VISIBLE);
        // Sending stays disabled until GetAllChatListener has delivered the first page.
        sendButton.setEnabled(false);
        allChatListener = new GetAllChatListener();
        oneChatListener = new GetOneChatListener();
        // Ordering the two ids by string comparison gives both users the same chat id. Example:
        // ids "200" and "150" yield "150-200" on either device.
        if (MainActivity.currentUser.facebookId.compareTo(user.facebookId) > 0) {
            chatId = user.facebookId + "-" + MainActivity.currentUser.facebookId;
        } else {
            chatId = MainActivity.currentUser.facebookId + "-" + user.facebookId;
        }
        chatsRef = chatsRef.child(chatId);
        loadChats();
    }

    /**
     * The first call, with oldestChat null, loads the newest page. Later calls detach the tail
     * listener and load the page ending just before oldestChat. Both attach allChatListener to the
     * new query.
     */
    public final void loadChats() {
        loading = true;
        if (oldestChat == null) {
            // The string bound acts as an open upper end, so this takes the last pageSize messages
            // by dateTime.
            query = chatsRef.orderByChild("dateTime").limitToLast(pageSize).endAt("999999999999999");
            query.addValueEventListener(allChatListener);
        } else {
            query.removeEventListener(oneChatListener);
            // Subtracting one excludes the oldest loaded message itself. Example: oldest dateTime
            // 5000 gives endAt 4999, so the page holds up to 10 messages older than it.
            query = chatsRef.orderByChild("dateTime").limitToLast(pageSize).endAt(oldestChat.dateTime - 1);
            query.addValueEventListener(allChatListener);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared while the screen is in the background and set again in onResume.
        MainActivity.chattingFacebookId = "";
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainActivity.chattingFacebookId = user.facebookId;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        statusRef.removeEventListener(statusListener);
        // Detaches both listeners from whichever query is current, along with the status listener
        // above.
        query.removeEventListener(allChatListener);
        query.removeEventListener(oneChatListener);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Same cleanup as the two back buttons: the keyboard is hidden and the chatting id is
        // cleared.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(messageInput.getWindowToken(), 0);
        MainActivity.chattingFacebookId = "";
    }

    /**
     * Loads older history when the list is scrolled to its first row.
     */
    private class EndlessScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (!loading) {
                // A page of exactly 10 means older messages may remain; after a shorter page
                // childrenCount stays below 10 and scrolling loads nothing more.
                if (firstVisibleItem == 0 && childrenCount == 10) {
                    loadingMore = true;
                    loadChats();
                }
            }
        }
    }

    //region class get one chat
    private class GetOneChatListener implements ChildEventListener {
        /**
         * Appends each message reported by the tail query, except the one flagged by skipNextAdd.
         */
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
            if (!skipNextAdd) {
                ChatPrivate c = dataSnapshot.getValue(ChatPrivate.class);
                chats.add(c);
                adapter.updateData(chats, partnerImageLink);
                // scrollPosition is not updated here, so the list returns to the row chosen after
                // the last page or keyboard event.
                chatList.setSelection(scrollPosition);
            }
            skipNextAdd = false;
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {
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
    //endregion

    //region class get all data
    private class GetAllChatListener implements ValueEventListener {
        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // Older messages are each inserted at oldestChat's current index, which keeps the
            // result ascending. Example: list [C,D] with oldest C and page [A,B]: A goes to 0
            // giving [A,C,D], then B goes to indexOf(C)=1 giving [A,B,C,D].
            for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                ChatPrivate c = snapshot.getValue(ChatPrivate.class);
                if (oldestChat != null) {
                    chats.add(chats.indexOf(oldestChat), c);
                } else {
                    chats.add(c);
                }
            }
            childrenCount = dataSnapshot.getChildrenCount();
            adapter.updateData(chats, partnerImageLink);
            // After an older page the view stays on the former oldest message; otherwise, as on
            // the first load, it jumps to the bottom.
            if (oldestChat != null && loadingMore) {
                loadingMore = false;
                scrollPosition = chats.indexOf(oldestChat);
            } else {
                scrollPosition = adapter.getCount() - 1;
            }
            // The new head becomes the anchor for the next page, and the tail query's first
            // callback is marked to be skipped.
            if (chats.size() != 0) {
                skipNextAdd = true;
                oldestChat = chats.get(0);
            } else {
                skipNextAdd = false;
            }
            // A short page means history is exhausted, so the anchor is cleared.
            if (childrenCount < 10) {
                oldestChat = null;
            }
            loading = false;
            chatList.setSelection(scrollPosition);
            progressBar.setVisibility(View.GONE);
            sendButton.setEnabled(true);
            // Every page load ends by replacing the page query with a tail query that sees only
            // the newest message and any added later.
            query.removeEventListener(allChatListener);
            query = chatsRef.orderByChild("dateTime").limitToLast(1).endAt("999999999999999");
            query.addChildEventListener(oneChatListener);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
        }
    }
    //endregion

    private class StateUser implements ValueEventListener {

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            // A connected partner shows the Online string. Otherwise lastOnline is read as epoch
            // milliseconds, as Date.setTime expects, and shown in the relative form
            // Utils.formatPrettyTime returns. A null snapshot leaves the text unchanged.
            OnlineStatus os = dataSnapshot.getValue(OnlineStatus.class);
            if (os != null) {
                if (os.connected) {
                    statusText.setText(getString(R.string.Online));
                } else {
                    Date d = new Date();
                    d.setTime(os.lastOnline);
                    statusText.setText(Utils.formatPrettyTime(d));
                }
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {

        }
    }
}
