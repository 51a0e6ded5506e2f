package zalroria.ikara.serializable;

/**
 * Reply of PushNotification; callers read nothing from it.
 */
public class PushNotificationResponse {
}
