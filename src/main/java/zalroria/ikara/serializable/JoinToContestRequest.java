/*
 * Join-contest request with a contest id, password, user and client fields.
 */
package zalroria.ikara.serializable;

public class JoinToContestRequest {

    public String contestId;

    public String facebookId;

    public String language;

    public String packageName;

    public String password;

    public String platform;

    public String userId;
}
