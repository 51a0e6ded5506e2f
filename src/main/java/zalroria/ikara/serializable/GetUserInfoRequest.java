/*
 * Request from one user for another user's info, with a cursor for paging.
 */
package zalroria.ikara.serializable;

public class GetUserInfoRequest {

	public String userId;
	public String infoOfUserId;
	public String cursor;
}
