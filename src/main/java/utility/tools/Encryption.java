/*
 * Produces the lowercase hex MD5 of a string's UTF-8 bytes and decodes MIME Base64 into UTF-8
 * text.
 */
package utility.tools;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

public class Encryption {
    public static String Encode_MD5(String str) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(str.getBytes(StandardCharsets.UTF_8))) {
                // %02x writes two lowercase hex digits per byte, including a leading zero, so the
                // 16-byte digest becomes 32 characters.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide MD5, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    public static String Decode_Base64(String str) {
        // The MIME decoder skips line breaks and other characters outside the Base64 alphabet, so
        // wrapped input decodes.
        return new String(Base64.getMimeDecoder().decode(str), StandardCharsets.UTF_8);
    }
}
