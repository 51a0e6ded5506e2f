/*
 * Builds a signature from DigestUtil's hash of the UTF-8 bytes of the input, then a dash and a
 * numeric check value taken from the hash's digits. It returns null if hashing throws.
 */
package zalroria.ikara.common;

public final class SignatureGenerator {
    public static long checksumSeed = 3564;
    public static long checksumBase = 142363;
    public static String signature(String input) {
        try {
            String hash = DigestUtil.hash(input.getBytes("UTF-8"));
            return (hash + "-" + digitSignature(hash));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Prepends each digit to the seed, so the digits come out reversed ahead of "3564". Example:
     * "a1b2" gives "213564", then 213564 + 142363 = 355927.
     */
    private static String digitSignature(String input) {
        try {
            String result = String.valueOf(checksumSeed);
            for(int i=0;i< input.length() ;i++) {
                if (input.charAt(i) >= '0' && input.charAt(i) <= '9')
                    result = input.charAt(i) + result;
            }
            // Keeping at most 15 digits keeps the parsed value well inside the range of a long.
            result = result.length() > 15 ? result.substring(0 , 15) : result;
            return String.valueOf(Long.parseLong(result) + checksumBase);
        } catch(Exception ex){
            ex.printStackTrace();
        }
        return "0";
    }
}
