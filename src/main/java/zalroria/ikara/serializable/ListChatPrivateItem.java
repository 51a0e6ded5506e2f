package zalroria.ikara.serializable;

import com.google.firebase.database.Exclude;

/**
 * One row of the private chats list: the last message of a chat with a friend, as written by
 * ChatPrivate.toMapLastMessage.
 */
public class ListChatPrivateItem {

    public long dateTime;
    public String lastMessage;
    public String lastUserId;
    public String userName;
    public String userProfile;

    /**
     * Local only; readers set both from the snapshot key.
     */
    @Exclude
    public String friendUserId;
    @Exclude
    public String idRef;

    public ListChatPrivateItem() {
        // Default constructor required for calls to DataSnapshot.getValue(ListChatPrivateItem.class)
    }
}
