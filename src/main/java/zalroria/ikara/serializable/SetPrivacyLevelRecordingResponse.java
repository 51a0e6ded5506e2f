package zalroria.ikara.serializable;

/**
 * Reply of SetPrivacyLevelRecording; callers read nothing from it.
 */
public class SetPrivacyLevelRecordingResponse {
}
