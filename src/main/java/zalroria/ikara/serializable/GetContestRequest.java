/*
 * Single-contest request. gmt is a primitive int, so it defaults to 0 when unset.
 */
package zalroria.ikara.serializable;

public class GetContestRequest {

    public String contestId;

    public String facebookId;

    public int gmt;

    public String language;

    public String packageName;

    public String platform;

    public String userId;
}
