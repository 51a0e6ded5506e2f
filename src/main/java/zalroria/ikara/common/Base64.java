package zalroria.ikara.common;

/** Base64 text of chat messages, as the chat room page reads them. */
public final class Base64 {
    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }
}
