package cz.pelsatra.android.util;

/**
 * Argument and state checks. Messages are templates in which each %s takes the next argument.
 */
public final class Preconditions {

    private Preconditions() {
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }

    public static <T> T checkNotNull(T reference, Object message, Object... args) {
        if (reference == null) {
            throw new NullPointerException(format(message, args));
        }
        return reference;
    }

    public static void checkArgument(boolean expression, Object message, Object... args) {
        if (!expression) {
            throw new IllegalArgumentException(format(message, args));
        }
    }

    public static void checkState(boolean expression) {
        if (!expression) {
            throw new IllegalStateException();
        }
    }

    public static void checkState(boolean expression, Object message, Object... args) {
        if (!expression) {
            throw new IllegalStateException(format(message, args));
        }
    }

    /**
     * A %s without an argument stays as it is.
     */
    private static String format(Object message, Object... args) {
        StringBuilder sb = new StringBuilder(String.valueOf(message));
        int at = 0;
        for (Object arg : args) {
            at = sb.indexOf("%s", at);
            if (at < 0) {
                break;
            }
            String value = String.valueOf(arg);
            sb.replace(at, at + 2, value);
            at += value.length();
        }
        return sb.toString();
    }
}
