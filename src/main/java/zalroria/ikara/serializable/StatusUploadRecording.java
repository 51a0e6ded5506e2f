package zalroria.ikara.serializable;

import com.google.firebase.database.Exclude;

import java.util.HashMap;
import java.util.Map;

/**
 * Processing state of an uploaded recording (ikara/recordings/{_id}/process): status is MIXING,
 * MIXED or ERROR, message the text shown to the user.
 */
public class StatusUploadRecording {

    public String message;
    public String status;

    public StatusUploadRecording() {
        // Default constructor required for calls to DataSnapshot.getValue(StatusUploadRecording.class)
    }

    public StatusUploadRecording(String message, String status) {
        this.message = message;
        this.status = status;
    }

    @Exclude
    public Map<String, Object> toMapStatusUploadRecording() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("message", message);
        result.put("status", status);
        return result;
    }
}
