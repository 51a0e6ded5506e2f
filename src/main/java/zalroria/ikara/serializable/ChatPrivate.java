/*
 * Chat message model for the Firebase Realtime Database, read back through the no-argument
 * constructor. Both map builders put ServerValue.TIMESTAMP under dateTime, so the database stamps
 * its own time, and the dateTime field itself is never written from here.
 */
package zalroria.ikara.serializable;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

public class ChatPrivate {


    public String message;
    public String userId;
    public long dateTime;




    public ChatPrivate() {
        // Default constructor required for calls to DataSnapshot.getValue(ChatPrivate.class)
    }

    public ChatPrivate(String message, String userId) {
        this.message = message;
        this.userId = userId;
    }


    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("dateTime", ServerValue.TIMESTAMP);
        result.put("message", message);
        result.put("userId", userId);
        return result;
    }

    @Exclude
    public Map<String, Object> toMapLastMessage(boolean isRead, String lastMessage, String lastUserId, String userName, String userProfile) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("dateTime", ServerValue.TIMESTAMP);
        result.put("isRead", isRead);
        result.put("lastMessage", lastMessage);
        result.put("lastUserId", lastUserId);
        result.put("userName", userName);
        result.put("userProfile", userProfile);
        return result;
    }

}
