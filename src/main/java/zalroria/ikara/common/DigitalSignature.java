package zalroria.ikara.common;

/** Signs the "parameters" field of a backend call. */
public final class DigitalSignature {
    public static String sign(String json) {
        return SignatureGenerator.signature(json);
    }
}
