/*
 * Request naming a recording id, with language and user id.
 */
package zalroria.ikara.serializable;

public class IncreaseSimpleViewCounterRequest {

    public String language;

    public String recordingId;

    public String userId;
}
