/*
 * Firebase model for an uploaded image. Snapshots map into its public fields through the
 * no-argument constructor, and toMap builds the write payload.
 */
package zalroria.ikara.serializable;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.ServerValue;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class ImageUser implements Serializable{

    public String imageUrl;
    public long dateTime;
    public String idRef;
    public boolean isDelete;
    public String pathStorage;


    public ImageUser() {
        // Default constructor required for calls to DataSnapshot.getValue(ImageUser.class)
    }

    public ImageUser(String imageUrl, String pathStorage, long dateTime) {
        this.imageUrl = imageUrl;
        this.pathStorage = pathStorage;
        this.dateTime = dateTime;
    }

    @Exclude
    public Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        // dateTime always becomes the server timestamp placeholder here, so the value given to the
        // constructor is never written. idRef and isDelete are left out of the map as well.
        result.put("dateTime", ServerValue.TIMESTAMP);
        result.put("imageUrl", imageUrl);
        result.put("pathStorage", pathStorage);
        return result;
    }
}
