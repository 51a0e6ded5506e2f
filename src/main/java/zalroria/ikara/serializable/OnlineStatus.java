package zalroria.ikara.serializable;

/**
 * A user's presence node (ikara/users/{facebookId}/onlineStatus).
 */
public class OnlineStatus {

    public boolean connected;
    /**
     * Epoch milliseconds of the last time the user was online.
     */
    public long lastOnline;

    public OnlineStatus() {
        // Default constructor required for calls to DataSnapshot.getValue(OnlineStatus.class)
    }
}
