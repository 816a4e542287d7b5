package com.zentaria.util.methods;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * String helpers: joining, membership, searching, prefixing, de-duplicating and escaping.
 */
public final class FlStringUtil {

    private FlStringUtil() {
    }

    /**
     * Joins the strings with the separator between them: {"a", "b"} and ", " give "a, b".
     */
    public static String join(String[] strings, String separator) {
        if (strings == null) {
            return "";
        }
        return String.join(separator, strings);
    }

    /**
     * @return true if the array holds a string equal to text; false for a null array
     */
    public static boolean contains(String[] strings, String text) {
        return CollectionUtil.contains(strings, text);
    }

    /**
     * @return the positions of every occurrence of the character, in order ("a.b.c", '.' gives
     *         {1, 3}); empty when there is none
     */
    public static int[] find(String text, char c) {
        List<Integer> found = new ArrayList<>();
        for (int i = text.indexOf(c); i >= 0; i = text.indexOf(c, i + 1)) {
            found.add(i);
        }
        int[] positions = new int[found.size()];
        for (int i = 0; i < positions.length; i++) {
            positions[i] = found.get(i);
        }
        return positions;
    }

    /**
     * @return the text after the last dot of the file's name ("a.tar.gz" gives "gz"), or null when
     *         the name has no dot or ends with it
     */
    public static String getExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) {
            return null;
        }
        return name.substring(dot + 1);
    }

    /**
     * @return a new array holding each string with the prefix before it
     */
    public static String[] prepend(String prefix, String[] strings) {
        String[] result = new String[strings.length];
        for (int i = 0; i < strings.length; i++) {
            result[i] = prefix + strings[i];
        }
        return result;
    }

    /**
     * @return the strings without repeats, each at the place of its first occurrence
     */
    public static String[] unique(String[] strings) {
        return new LinkedHashSet<>(Arrays.asList(strings)).toArray(new String[0]);
    }

    /**
     * Escapes the characters that XML (and HTML) text must not hold as they are: &amp;, &lt; and
     * &gt;, and with quotes also the double and single quote (for attribute values).
     */
    public static String xmlEscape(String text, boolean quotes) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '"':
                    sb.append(quotes ? "&quot;" : "\"");
                    break;
                case '\'':
                    sb.append(quotes ? "&apos;" : "'");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }
}
