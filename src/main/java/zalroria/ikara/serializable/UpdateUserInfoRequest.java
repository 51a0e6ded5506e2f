/*
 * Request updating a user's email, sex and friends' emails, tagged with the app's version code.
 */
package zalroria.ikara.serializable;

import java.util.List;

public class UpdateUserInfoRequest {
	public String userId;
	public String userEmail;
	public List<String> userFriendsEmail;
	public Integer userSex;
	public int versionCode;
}
