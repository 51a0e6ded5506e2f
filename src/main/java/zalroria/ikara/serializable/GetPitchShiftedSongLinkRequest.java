/*
 * Request with song id and pitch shift as boxed Longs, which stay null if unset.
 */
package zalroria.ikara.serializable;

public class GetPitchShiftedSongLinkRequest {

    public String facebookId;

    public String language;

    public String password;

    public Long pitchShift;

    public Long songId;

    public String userId;
}
