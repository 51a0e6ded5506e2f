/*
 * Reply giving a link, a message and a status.
 */
package zalroria.ikara.serializable;

public class GetPitchShiftedSongLinkResponse {

    public String link;

    public String message;

    public String status;
}
