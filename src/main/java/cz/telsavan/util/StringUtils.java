package cz.telsavan.util;

import java.io.IOException;
import java.io.InputStream;

public class StringUtils {

    /**
     * Creates string from input stream
     */
    public static String stringFromInputStream(InputStream is) {
        // A null stream yields an empty string, never null.
        if (is == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder();
        byte[] data = new byte[1024];
        int len;

        try {
            while ((len = is.read(data)) != -1) {
                sb.append(new String(data, 0, len));
            }
            // close() is reached only when reading succeeds. On IOException the text read so far
            // is returned.
            is.close();
        } catch (IOException e) {
        }

        return sb.toString();
    }
}
