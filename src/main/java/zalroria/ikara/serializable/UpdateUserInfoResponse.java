/*
 * Response carrying a list of Boolean flags named newEmails.
 */
package zalroria.ikara.serializable;

import java.util.List;

public class UpdateUserInfoResponse {

	public List<Boolean> newEmails;

}
