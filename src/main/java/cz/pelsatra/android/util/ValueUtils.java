package cz.pelsatra.android.util;

import android.text.Editable;
import android.widget.EditText;

import java.text.Normalizer;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Value conversions, transformations and validations.
 */
public class ValueUtils
{
    /**
     * Matched against the upper-cased string form, so the match is case-insensitive.
     */
    private static final Set<String> TRUE_VALUES = new HashSet<String>(Arrays.asList("T", "TRUE", "1", "Y", "YES", "ANO"));

    private static final Set<String> FALSE_VALUES = new HashSet<String>(Arrays.asList("F", "FALSE", "0", "N", "NO", "NE"));

    /**
     * Non-greedy, so each tag is matched separately: in "<b>x</b>" the x survives.
     */
    private static final Pattern HTML_CLEAN_PATTERN = Pattern.compile("<.*?>");

    private static final Pattern WHITE_SPACE_CLEAN_PATTERN = Pattern.compile("(\r|\n|\\s)+");

    private ValueUtils()
    {}

    public static boolean isEmpty(String string)
    {
        // Whitespace-only strings are not empty.
        return string == null || "".equals(string);
    }

    public static Integer getInteger(Object value)
    {
        if (value == null)
        {
            return null;
        }
        else if (value instanceof Integer)
        {
            return (Integer) value;
        }
        else if (value instanceof Number)
        {
            // Other Number types are narrowed with intValue: 3.9 becomes 3, and out-of-range longs
            // wrap.
            return ((Number) value).intValue();
        }
        else
        {
            // Text is trimmed first. Non-numeric text throws NumberFormatException.
            return Integer.valueOf(value.toString().trim());
        }
    }

    public static Long getLong(Object value)
    {
        if (value == null)
        {
            return null;
        }
        else if (value instanceof Long)
        {
            return (Long) value;
        }
        else if (value instanceof Number)
        {
            // Narrowed with longValue: fractions are truncated.
            return ((Number) value).longValue();
        }
        else
        {
            return Long.valueOf(value.toString().trim());
        }
    }

    public static String deAccent(String text)
    {
        if (text == null)
        {
            return null;
        }

        // NFD splits an accented letter into its base letter plus a combining mark, and the mark
        // is then stripped: "č" becomes "c". Letters with no ASCII base are removed entirely.
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
    }

    /**
     * Returns lower-cased string without accents, empty string for {@code null}.
     */
    public static String normalizeSearch(String text)
    {
        return text == null ? "" : deAccent(text.toLowerCase());
    }

    public static String getString(Object value)
    {
        if (value == null)
        {
            return null;
        }
        else if (value instanceof String)
        {
            return (String) value;
        }
        else
        {
            return value.toString();
        }
    }

    public static String getString(EditText editText)
    {
        final Editable textEditable = editText.getText();
        // Null when the field has no Editable.
        return textEditable == null ? null : textEditable.toString();
    }

    public static String getStringOrNull(EditText editText)
    {
        String text = getString(editText);
        if (text != null)
        {
            text = text.trim();
        }
        // Blank or whitespace-only input becomes null.
        if ("".equals(text))
        {
            text = null;
        }
        return text;
    }

    public static Boolean getBoolean(Object value)
    {
        final Boolean result;
        if (value == null)
        {
            result = null;
        }
        else if (value instanceof Boolean)
        {
            result = (Boolean) value;
        }
        else
        {
            final String valueAsString = getString(value).toUpperCase();
            if (TRUE_VALUES.contains(valueAsString))
            {
                result = true;
            }
            else if (FALSE_VALUES.contains(valueAsString))
            {
                result = false;
            }
            else
            {
                // Unrecognised text yields null, not false.
                result = null;
            }
        }
        return result;
    }

    /**
     * Returns first non-null value.
     *
     * @param values vararg of any number of objects.
     * @return first non-null object or {@code null} if all are null.
     */
    @SuppressWarnings("unchecked")
    public static <T> T nvl(T... values)
    {
        for (Object value : values)
        {
            if (value != null)
            {
                return (T) value;
            }
        }

        return null;
    }

    /**
     * Returns {@code true} if the given collection is null or empty
     *
     * @param collection Collection to be checked if it is null or empty
     * @return {@code true} if the given collection is null or empty
     */
    public static boolean isEmpty(Collection<?> collection)
    {
        return collection == null || collection.isEmpty();
    }

    public static boolean equals(final float n1, final float n2, final float delta)
    {
        // Strict comparison: a delta of 0 never matches, and NaN never equals anything.
        return Math.abs(n1 - n2) < delta;
    }

    /**
     * Cleans HTML message. Removes all tags, all white spaces replaces by space.
     *
     * @param message HTML message.
     * @return cleaned string.
     */
    public static String cleanHtml(String message)
    {
        final String result;
        if (message == null)
        {
            result = null;
        }
        else
        {
            // remove all tags
            String withoutTags = HTML_CLEAN_PATTERN.matcher(message).replaceAll(" ");
            // white spaces to spaces
            result = WHITE_SPACE_CLEAN_PATTERN.matcher(withoutTags).replaceAll(" ").trim();
        }
        return result;
    }
}
