// Stand-in for an internal of the Appsee SDK that package unnamed uses but lacks: string helpers.
package unnamed;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

class TextUtil {
    static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    static boolean isNullOrBlank(CharSequence s) {
        return s == null || isBlank(s.toString());
    }

    /** ISO 8601 in UTC, e.g. 2018-03-01T14:05:00.000Z. */
    static String formatDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /** SHA-1 of the UTF-8 bytes, as lowercase hex. */
    static String hashString(String s) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(s.getBytes(Charset.forName("UTF-8")));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
