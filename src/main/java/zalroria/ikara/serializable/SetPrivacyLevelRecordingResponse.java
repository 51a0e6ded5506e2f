package zalroria.ikara.serializable;

/**
 * Reply of SetPrivacyLevelRecording; status is "OK" when the change was made.
 */
public class SetPrivacyLevelRecordingResponse {
	public String status;
}
