package zalroria.ikara.common;

/** Signs the "parameters" field of a backend call, as DigitalSignature does. */
public final class DigitalSignature2 {
    public static String sign(String json) {
        return DigitalSignature.sign(json);
    }
}
