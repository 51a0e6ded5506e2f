package zalroria.ikara.serializable;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

/**
 * A like of a recording as kept in Firebase under the recording's likes, keyed by the liker's
 * Facebook id.
 */
public class Like {

    public String userName;
    public String userProfile;
    /**
     * Epoch milliseconds, filled from the server timestamp written by toMap.
     */
    public long dateTime;

    /**
     * Not stored in the node: readers set it from the snapshot key.
     */
    @Exclude
    public String userId;

    public Like() {
        // Default constructor required for calls to DataSnapshot.getValue(Like.class)
    }

    public Like(String userProfile, String userName) {
        this.userProfile = userProfile;
        this.userName = userName;
    }

    /**
     * Writes the given name and profile with the server time as dateTime.
     */
    @Exclude
    public Map<String, Object> toMap(String userName, String userProfile) {
        HashMap<String, Object> result = new HashMap<>();
        result.put("dateTime", ServerValue.TIMESTAMP);
        result.put("userName", userName);
        result.put("userProfile", userProfile);
        return result;
    }
}
