package cz.telsavan.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

public class StringUtils {

    /**
     * Creates string from input stream
     */
    public static String stringFromInputStream(InputStream is) {
        // A null stream yields an empty string, never null.
        if (is == null) {
            return "";
        }

        ByteArrayOutputStream sb = new ByteArrayOutputStream();
        byte[] data = new byte[1024];
        int len;

        try {
            while ((len = is.read(data)) != -1) {
                sb.write(data, 0, len);
            }
            // close() is always reached. On IOException the text read so far
            // is returned.
        } catch (IOException e) {
        } finally {
            try {
                is.close();
            } catch (IOException e) {
            }
        }

        return new String(sb.toByteArray(), Charset.forName("UTF-8"));
    }
}
