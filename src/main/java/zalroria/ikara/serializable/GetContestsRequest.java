/*
 * Paged contests request. gmt is a primitive int and defaults to 0 if unset.
 */
package zalroria.ikara.serializable;

public class GetContestsRequest {

    public String cursor;

    public String facebookId;

    public int gmt;

    public String language;

    public String packageName;

    public String platform;

    public String userId;
}
