package zalroria.ikara.serializable;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

/**
 * A user listening to (or liking) a recording. Kept in Firebase both under the recording's views,
 * keyed by the listener's Facebook id (toMapRecordingViews), and under the owner's like/view
 * notifications (toMap).
 */
public class NotificationView {

    public String recordingId;
    public String recordingName;
    public String userId;
    public String userName;
    public String userProfile;
    /**
     * Epoch milliseconds; the maps always write the server timestamp.
     */
    public long dateTime;

    public NotificationView() {
        // Default constructor required for calls to DataSnapshot.getValue(NotificationView.class)
    }

    public NotificationView(String recordingId, String recordingName, String userId, String userName, String userProfile) {
        this.recordingId = recordingId;
        this.recordingName = recordingName;
        this.userId = userId;
        this.userName = userName;
        this.userProfile = userProfile;
    }

    /**
     * Entry of the owner's notifications: who, which recording, when.
     */
    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("dateTime", ServerValue.TIMESTAMP);
        result.put("recordingId", recordingId);
        result.put("recordingName", recordingName);
        result.put("userId", userId);
        result.put("userName", userName);
        result.put("userProfile", userProfile);
        return result;
    }

    /**
     * Entry of the recording's views: the key is the listener's id, so only name, picture and
     * time are written.
     */
    @Exclude
    public Map<String, Object> toMapRecordingViews() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("dateTime", ServerValue.TIMESTAMP);
        result.put("userName", userName);
        result.put("userProfile", userProfile);
        return result;
    }
}
