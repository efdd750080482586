// Stand-in for the host dashboard: Base64 text, handed on to java.util.Base64.
package net.sourceforge.processdash.util;

public class Base64 {

    /** MIME form: lines of at most 76 characters, separated by "\n". */
    public static String encodeBytes(byte[] data) {
        return java.util.Base64.getMimeEncoder(76, new byte[] { '\n' }).encodeToString(data);
    }

    /** Line breaks and other characters outside the alphabet are skipped; bad text gives null. */
    public static byte[] decode(String text) {
        try {
            return java.util.Base64.getMimeDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
