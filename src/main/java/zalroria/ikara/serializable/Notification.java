package zalroria.ikara.serializable;

import java.io.Serializable;
import java.util.Date;

/**
 * One entry of GetNotificationsResponse. type is one of NEWRECORDING, NEWLIKE, NEWCOMMENT,
 * NEWVIEW, PROCESSED (targetObjectId is then a recording id) or NEWFRIEND, NEWFRIENDREQUEST
 * (targetObjectId is then a user's Facebook id).
 */
public class Notification implements Serializable {

    public Date addTime;

    public String message;

    public String targetObjectId;

    /**
     * Avatar shown at the start of the row.
     */
    public String thumbnailUrl;

    public String type;

    /**
     * Small icon of the notification type.
     */
    public String typeThumbnail;

    /**
     * Pages are merged with contains(), so two notifications are equal when type, target, message
     * and time all match.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Notification)) return false;
        Notification n = (Notification) o;
        return same(type, n.type) && same(targetObjectId, n.targetObjectId)
                && same(message, n.message) && same(addTime, n.addTime);
    }

    @Override
    public int hashCode() {
        int h = type == null ? 0 : type.hashCode();
        h = 31 * h + (targetObjectId == null ? 0 : targetObjectId.hashCode());
        h = 31 * h + (message == null ? 0 : message.hashCode());
        return 31 * h + (addTime == null ? 0 : addTime.hashCode());
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
