/*
 * Reply wrapping a chat room list, which starts null.
 */
package zalroria.ikara.serializable;

import java.util.ArrayList;

public class GetChatRoomsResponse {

    public ArrayList<ChatRoom> chatRooms;
}
