/*
 * Derives a 16-letter uppercase code from a string by hashing its UTF-16 bytes with MD5 and
 * mapping each digest byte onto the letters A to Z.
 */
package brarerix.dextuploadnj;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class SecurityUtil {
	/*********************************************************************************************
	 * Methods
	 *********************************************************************************************/
    public static String makeMd5Digest(String source) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");

            // convert byte array from "unicode"
            // covered for the missing equals data of "get reply" command between .NET and Java -
            // - Encoding.UTF-8/Encoding.UTF-16/byte[]/String in C#, String in JAVA
            // discard the "BOM" bytes
            byte[] srcBinary = source.getBytes("UNICODE");
            byte[] desBinary = new byte[srcBinary.length - 2];
            // A first byte of 0xFF marks little-endian order, so only the two mark bytes are
            // dropped; otherwise copying starts one byte later and a zero byte is appended, so for
            // "A" the bytes FE FF 00 41 become 41 00.
            if (-1 == srcBinary[0]) {
                System.arraycopy(srcBinary, 2, desBinary, 0, desBinary.length);
            } else {
                System.arraycopy(srcBinary, 3, desBinary, 0, desBinary.length - 1);
                desBinary[desBinary.length - 1] = 0;
            }
            byte[] hashed = md5.digest(desBinary);

            int j = 0, k = 0;
            for (int i = 0; i < hashed.length; i++) {
                j = 0xFF & (char) hashed[i];
                // Each digest byte is read as 0 to 255 and reduced mod 26; for example byte -1
                // gives 255, remainder 21, letter 'V'.
                k = j % 26;
                hashed[i] = (byte) ((int) 'A' + k);
            }

            return new String(hashed);
        } catch (NoSuchAlgorithmException e) {
            throw new DEXTUploadNJException("[DEXTNJ: Cryptography]",
                    e);
        } catch (UnsupportedEncodingException e) {
            throw new DEXTUploadNJException("[DEXTNJ: Cryptography]",
                    e);
        }
    }
}
