package zalroria.ikara.serializable;

/**
 * Asks the server to push a notification from one Facebook user to another, e.g. type
 * PRIVATEMESSAGE with the message as content and the chat id as targetObjectId.
 */
public class PushNotificationRequest {

    public String content;

    public String fromFacebookId;

    public String language;

    public String packageName;

    public String password;

    public String platform;

    public String targetObjectId;

    public String toFacebookId;

    public String type;

    public String userId;
}
