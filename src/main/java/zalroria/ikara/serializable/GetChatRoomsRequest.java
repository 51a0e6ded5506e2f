/*
 * Request with language, package name, platform and user id.
 */
package zalroria.ikara.serializable;

public class GetChatRoomsRequest {

    public String language;

    public String packageName;

    public String platform;

    public String userId;
}
