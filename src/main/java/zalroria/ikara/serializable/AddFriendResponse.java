/*
 * Reply holding a status string and a message, with no behaviour.
 */
package zalroria.ikara.serializable;

public class AddFriendResponse {

    public String message;

    public String status;

}
