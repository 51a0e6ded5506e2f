/*
 * Bug report sent with the user id, description, email, device details and logcat text.
 */
package zalroria.ikara.serializable;

public class ReportABugRequest {

	public String userId;
	public String bugDescription;
	public String email;
	public String deviceInfo;
	public String logcat;
}
