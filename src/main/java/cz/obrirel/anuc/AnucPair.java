/*
 * Holds key-value pairs and turns an array of them into a URL query string. Keys are used as given
 * and values are URL-encoded as UTF-8. The nested ArrayBuilder collects pairs in insertion order
 * for that call.
 */
package cz.obrirel.anuc;

import cz.obrirel.anuc.exceptions.AnucDataException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class AnucPair {
    public final String key;
    public final Object value;

    public AnucPair(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // The output is the default Object string (class name and hash), then a newline, then the
        // pair in parentheses, such as "(page=2)".
        builder.append(super.toString()).append("\n").append("(").append(this.key).append("=").append(this.value).append(")");
        return builder.toString();
    }

    public static String buildQuery(AnucPair[] anucPairs) throws AnucDataException {
        StringBuilder data = new StringBuilder();

        for (int i = 0, len = anucPairs.length; i < len; i++) {
            try {
                // Only the value is URL-encoded, so keys must already be query-safe, and each
                // value must be non-null because its toString is used. For example, the pairs (q,
                // "a b") and (n, 3) give "q=a+b&n=3", and an empty array gives an empty string.
                data.append(anucPairs[i].key).append("=").append(URLEncoder.encode(anucPairs[i].value.toString(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new AnucDataException("Unsupported encoding exception! Param: " + anucPairs[i].toString(), e);
            }
            // separator only between pairs
            if (i < len - 1) {
                data.append("&");
            }
        }
        return data.toString();
    }

    public static class ArrayBuilder {

        private ArrayList<AnucPair> mAnucPairs = new ArrayList<AnucPair>();

        public ArrayBuilder add(String key, Object value) {
            mAnucPairs.add(new AnucPair(key, value));
            return this;
        }

        public AnucPair[] buildArray() {
            AnucPair[] anucPairs = new AnucPair[mAnucPairs.size()];
            anucPairs = mAnucPairs.toArray(anucPairs);
            return anucPairs;
        }
    }
}
