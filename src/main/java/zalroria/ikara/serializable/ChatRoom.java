/*
 * Plain holder for a chat room's names, description, thumbnail and user count string.
 */
package zalroria.ikara.serializable;

import java.io.Serializable;

public class ChatRoom implements Serializable {

    public String description;

    public String naturalName;

    public String roomName;

    public String thumbnail;

    public String totalUsers;
}
