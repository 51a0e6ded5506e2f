package zalroria.ikara;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import zalroria.ikara.common.DigitalSignature;
import zalroria.ikara.common.Server;
import zalroria.ikara.common.Utils;
import zalroria.ikara.serializable.GetNotificationsRequest;
import zalroria.ikara.serializable.Notification;
import zalroria.ikara.serializable.User;
import zalroria.ikara.ui.ChatPrivateAcitivity;
import zalroria.ikara.ui.ChatPrivateFragment;
import zalroria.ikara.ui.ChatRoomActivity;
import zalroria.ikara.ui.ListChatRoomsActivity;
import zalroria.ikara.ui.MainActivity;
import zalroria.ikara.ui.RecordingsActivity;
import zalroria.ikara.ui.UserActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static zalroria.ikara.UserPagesTest.launch;
import static zalroria.ikara.UserPagesTest.next;

/** Private chat between two users, the conversation list, and the chat rooms. */
public class ChatTest extends AppTestCase {
    static final String LAN = UserPagesTest.LAN;
    static final String MINH = "{\"facebookId\":\"100002\",\"name\":\"Minh\",\"password\":\"pw-minh\"}";

    @Before
    public void reset() {
        FirebaseDatabase.reset();
    }

    static User user(String facebookId, String name) {
        User user = new User();
        user.facebookId = facebookId;
        user.name = name;
        return user;
    }

    /** The chat screen as UserActivity opens it, once its history has loaded. */
    static ChatPrivateAcitivity chatWith(User partner) throws Exception {
        final UserActivity page = Robolectric.buildActivity(UserActivity.class, new Intent().putExtra("user", partner)).setup().get();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return page.findViewById(R.id.btnChat).isEnabled();
            }
        });
        page.findViewById(R.id.btnChat).performClick();
        final ChatPrivateAcitivity chat = next(ChatPrivateAcitivity.class);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return chat.findViewById(R.id.sendButton).isEnabled();
            }
        });
        return chat;
    }

    static void send(ChatPrivateAcitivity chat, String text) {
        ((EditText) chat.findViewById(R.id.messageInput)).setText(text);
        chat.findViewById(R.id.sendButton).performClick();
    }

    static void waitForMessages(final ChatPrivateAcitivity chat, final String messages) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                StringBuilder s = new StringBuilder();
                for (int i = 0; i < chat.chats.size(); i++)
                    s.append(i > 0 ? "|" : "").append(chat.chats.get(i).message);
                return s.toString().equals(messages) && ((ListView) chat.findViewById(R.id.chat_messageList)).getAdapter().getCount() == chat.chats.size();
            }
        });
    }

    static boolean pushed(String to, String content) throws Exception {
        GetNotificationsRequest request = new GetNotificationsRequest();
        request.userId = to;
        for (Notification n : Server.api.getNotifications(DigitalSignature.sign(Utils.toJson(request))).execute().body().notifications)
            if ("PRIVATEMESSAGE".equals(n.type) && content.equals(n.message))
                return true;
        return false;
    }

    @Test
    public void twoUsersExchangeMessagesAndTheOfflinePartnerIsPushed() throws Exception {
        Map<String, Object> offline = new HashMap<String, Object>();
        offline.put("connected", false);
        long lastOnline = System.currentTimeMillis() - 600000;
        offline.put("lastOnline", lastOnline);
        FirebaseDatabase.getInstance().getReference("ikara/users/100002/onlineStatus").setValue(offline);
        launch(LAN);
        ChatPrivateAcitivity lan = chatWith(user("100002", "Minh"));
        assertEquals(Utils.formatPrettyTime(new java.util.Date(lastOnline)), ((TextView) lan.findViewById(R.id.statusText)).getText().toString());
        send(lan, "Hi Minh");
        waitForMessages(lan, "Hi Minh");
        waitUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return pushed("100002", "Hi Minh");
            }
        });
        launch(MINH);
        ChatPrivateAcitivity minh = chatWith(user("100001", "Lan"));
        waitForMessages(minh, "Hi Minh");
        send(minh, "Hi Lan");
        waitForMessages(minh, "Hi Minh|Hi Lan");
        waitForMessages(lan, "Hi Minh|Hi Lan");
    }

    /** The messages tab of the activity screen, as MainActivity shows it. */
    static ChatPrivateFragment messagesTab(MainActivity main) {
        main.showNotifications();
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewPager) main.findViewById(R.id.viewpager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        ChatPrivateFragment tab = null;
        Fragment host = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        for (Fragment f : host.getChildFragmentManager().getFragments())
            if (f instanceof ChatPrivateFragment)
                tab = (ChatPrivateFragment) f;
        return tab;
    }

    @Test
    public void conversationListOpensAConversationAndSwipesOneAway() throws Exception {
        MainActivity main = launch(LAN);
        send(chatWith(user("100002", "Minh")), "Hi Minh");
        send(chatWith(user("100003", "Hoa")), "Hi Hoa");
        final ChatPrivateFragment tab = messagesTab(main);
        final ListView list = (ListView) tab.getView().findViewById(R.id.listview);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 3;
            }
        });
        assertEquals("Hoa: Hi Hoa", ChatPrivateFragment.chatItems.get(0).userName + ": " + ChatPrivateFragment.chatItems.get(0).lastMessage);
        list.getAdapter().getView(2, null, list).performClick();
        assertEquals("Minh", ((TextView) next(ChatPrivateAcitivity.class).findViewById(R.id.chat_private_name)).getText().toString());
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.yesButton).performClick();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter().getCount() == 2 && UserPagesTest.firebase("ikara/users/100001/privateChats/100002") == null;
            }
        });
        assertEquals("Hi Hoa", ChatPrivateFragment.chatItems.get(0).lastMessage);
        final View again = messagesTab(main).getView();
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return again.findViewById(R.id.progressBar).getVisibility() == View.GONE;
            }
        });
        assertEquals(2, ((ListView) again.findViewById(R.id.listview)).getAdapter().getCount());
    }

    @Test
    public void chatRoomOpensItsPageAndSendsTextEmojiAndARecordingAsBase64() throws Exception {
        MainActivity main = launch(null);
        UserPagesTest.signIn(main, "100001|Lan");
        messagesTab(main).getView().findViewById(R.id.chatRoomLayout).performClick();
        final ListView rooms = (ListView) next(ListChatRoomsActivity.class).findViewById(R.id.listView1);
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return rooms.getAdapter().getCount() == 3;
            }
        });
        rooms.getAdapter().getView(0, null, rooms).findViewById(R.id.chatRoomRow).performClick();
        ChatRoomActivity room = next(ChatRoomActivity.class);
        assertEquals("Ballads", ((TextView) room.findViewById(R.id.title)).getText().toString());
        WebView web = (WebView) room.findViewById(R.id.mWebView);
        String page = shadowOf(web).getLastLoadedUrl();
        assertTrue(page, page.contains("password=pw-lan") && page.contains("fid=100001") && page.endsWith("&roomName=room1"));
        assertTrue(shadowOf(web).getJavascriptInterface("JavaInterface") != null);
        EditText input = (EditText) room.findViewById(R.id.messageInput);
        input.setText("Xin chào ");
        input.setSelection(input.length());
        room.findViewById(R.id.emojiButton).performClick();
        PopupWindow emoji = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(emoji.isShowing());
        ViewGroup keyboard = (ViewGroup) emoji.getContentView();
        GridView grid = (GridView) keyboard.getChildAt(1);
        grid.performItemClick(null, 0, 0);
        room.findViewById(R.id.sendButton).performClick();
        assertEquals("", input.getText().toString());
        assertEquals("Xin chào \uD83D\uDE00", sent(web));
        keyboard.getChildAt(0).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(room).getNextStartedActivityForResult();
        assertEquals(90, pick.requestCode);
        RecordingsActivity recordings = Robolectric.buildActivity(RecordingsActivity.class, pick.intent).setup().get();
        ListView mine = (ListView) recordings.findViewById(R.id.selectRecordingsList);
        UserPagesTest.row(mine, "R1").findViewById(R.id.select_button).performClick();
        shadowOf(room).receiveResult(pick.intent, shadowOf(recordings).getResultCode(), shadowOf(recordings).getResultIntent());
        assertTrue(sent(web), sent(web).matches("#raudio#\\d+#Morning Rain#http.*vocal1.mp3"));
    }

    /** The message the room page was last given, decoded. */
    static String sent(WebView web) throws Exception {
        String url = shadowOf(web).getLastLoadedUrl(), call = "javascript:sendBase64Message('";
        assertTrue(url, url.startsWith(call) && url.endsWith("')"));
        return new String(android.util.Base64.decode(url.substring(call.length(), url.length() - 2), android.util.Base64.DEFAULT), "UTF-8");
    }
}
