package mobilepay.lib;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The digest behind request signatures and payment codes.
 */
public class Hasher {

    /**
     * Lower-case hex MD5 of the UTF-8 bytes of the input.
     */
    public static String hash(String input) {
        try {
            // UTF-8 is fixed so the digest is the same on every device. "%02x" keeps the leading
            // zero of each byte, giving 32 characters.
            byte[] digest = MessageDigest.getInstance("MD5").digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
