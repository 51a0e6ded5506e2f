package zalroria.ikara.serializable;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

/**
 * Tells a user about a comment on their recording (parentCommentId null) or a reply to their
 * comment, kept in Firebase under that user's comment notifications.
 */
public class NotificationComment {

    public String recordingId;
    public String recordingName;
    public String message;
    public String userId;
    public String userName;
    public String userProfile;
    public String parentCommentId;
    /**
     * Epoch milliseconds; the maps always write the server timestamp.
     */
    public long dateTime;

    public NotificationComment() {
        // Default constructor required for calls to DataSnapshot.getValue(NotificationComment.class)
    }

    public NotificationComment(String recordingId, String recordingName, String message, String userId, String userName, String userProfile, String parentCommentId) {
        this.recordingId = recordingId;
        this.recordingName = recordingName;
        this.message = message;
        this.userId = userId;
        this.userName = userName;
        this.userProfile = userProfile;
        this.parentCommentId = parentCommentId;
    }

    /**
     * A comment on the recording itself: parentCommentId is not written, so it reads back null.
     */
    @Exclude
    public Map<String, Object> toMapFather() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("dateTime", ServerValue.TIMESTAMP);
        result.put("recordingId", recordingId);
        result.put("recordingName", recordingName);
        result.put("message", message);
        result.put("userId", userId);
        result.put("userName", userName);
        result.put("userProfile", userProfile);
        return result;
    }

    /**
     * A reply: same as toMapFather plus parentCommentId.
     */
    @Exclude
    public Map<String, Object> toMapSon() {
        Map<String, Object> result = toMapFather();
        result.put("parentCommentId", parentCommentId);
        return result;
    }
}
