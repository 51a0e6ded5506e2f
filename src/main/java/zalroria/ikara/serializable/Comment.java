/*
 * Threaded comment model for the Firebase Realtime Database, read back through the no-argument
 * constructor. A comment can hold a map of child comments. toMap and toMapFather build write
 * payloads whose dateTime is ServerValue.TIMESTAMP, so the server fills in the time and the
 * dateTime field itself is never written.
 */
package zalroria.ikara.serializable;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

public class Comment {


    public String message;
    public String userId;
    public String userName;
    public String userProfile;
    public String parentCommentId;
    public long dateTime;
    // child comments keyed by their id
    public HashMap<String,Comment> childs;

    @Exclude
    public int numberOfChild;
    @Exclude
    public int  type;
    @Exclude
    public String idFirebase;
    @Exclude
    public Comment commentFather;

    public Comment() {
        // Default constructor required for calls to DataSnapshot.getValue(Comment.class)
    }

    public Comment(String message, String userId, String userName, String userProfile, String parentCommentId) {
        this.message = message;
        this.userId = userId;
        this.userName = userName;
        this.userProfile = userProfile;
        this.parentCommentId = parentCommentId;
    }


    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("dateTime", ServerValue.TIMESTAMP);
        result.put("message", message);
        result.put("userId", userId);
        result.put("userName", userName);
        result.put("userProfile", userProfile);
        result.put("parentCommentId", parentCommentId);
        return result;
    }

    /**
     * Same as toMap minus parentCommentId. Neither map includes childs, so child comments are not
     * written by either builder.
     */
    @Exclude
    public Map<String, Object> toMapFather() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("dateTime", ServerValue.TIMESTAMP);
        result.put("message", message);
        result.put("userId", userId);
        result.put("userName", userName);
        result.put("userProfile", userProfile);
        return result;
    }
}
