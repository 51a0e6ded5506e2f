/*
 * Request holding a single field, the user id.
 */
package zalroria.ikara.serializable;

public class GetBackgroundUrlsRequest {

    public String userId;
}
