/*
 * Request to count one view of a recording, with the user and the language.
 */
package zalroria.ikara.serializable;

public class IncreaseViewCounterRequest{
	public String userId;
	public String recordingId;
	public String language;
}
