package zalroria.ikara.serializable;

/**
 * Reply of RemoveFriend, given as status and message strings like AddFriendResponse.
 */
public class RemoveFriendResponse {

    public String message;

    public String status;

}
