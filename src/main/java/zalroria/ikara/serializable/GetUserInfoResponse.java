/*
 * Serializable response holding a User's info and a cursor for paging.
 */
package zalroria.ikara.serializable;

import java.io.Serializable;

public class GetUserInfoResponse implements Serializable{

	public User user;
	public String cursor;
}
