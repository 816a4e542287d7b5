package com.zentaria.util.methods;

import java.util.Locale;

/**
 * The user interface language and its strings. No translation bundle ships, so a key is shown as
 * its own text:
 * <ul>
 * <li>underscores become spaces: "Installation_complete" gives "Installation complete";</li>
 * <li>arguments follow the key, each after a '#', and fill the placeholders X, Y and Z (words of
 * their own) in that order: "Deleting_X#/tmp/a" gives "Deleting /tmp/a";</li>
 * <li>a key that starts with '#' is a ready text, shown without the '#';</li>
 * <li>a key that starts with '@' is a sequence of keys separated by '@', each shown as above and
 * joined: "@#&lt;html&gt;@Key@#&lt;/html&gt;" gives "&lt;html&gt;Key&lt;/html&gt;".</li>
 * </ul>
 */
public final class FlLocale {

    private static Locale locale = Locale.US;

    private FlLocale() {
    }

    /**
     * Sets the starting language: the system's own locale when useSystemLocale is true, else
     * English (en_US).
     */
    public static synchronized void initialize(boolean useSystemLocale) {
        locale = useSystemLocale ? Locale.getDefault() : Locale.US;
    }

    public static synchronized Locale getLocale() {
        return locale;
    }

    public static synchronized void setLocale(Locale newLocale) {
        if (newLocale != null) {
            locale = newLocale;
        }
    }

    /**
     * @return the text of the key; null for a null key
     */
    public static String getString(String key) {
        return getString(key, false);
    }

    /**
     * @param capitalize when true each word of the key's own text starts with a capital letter
     *        ("License_number" gives "License Number"); arguments are left as they are
     * @return the text of the key; null for a null key
     */
    public static String getString(String key, boolean capitalize) {
        if (key == null) {
            return null;
        }
        if (key.startsWith("@")) {
            StringBuilder text = new StringBuilder();
            for (String part : key.substring(1).split("@", -1)) {
                text.append(getString(part, capitalize));
            }
            return text.toString();
        }
        if (key.startsWith("#")) {
            return key.substring(1);
        }
        int hash = key.indexOf('#');
        String own = (hash < 0 ? key : key.substring(0, hash)).replace('_', ' ');
        if (capitalize) {
            own = capitalizeWords(own);
        }
        String[] args = hash < 0 ? new String[0] : key.substring(hash + 1).split("#", -1);
        return fillPlaceholders(own, args);
    }

    /**
     * For error messages, which may be keys or texts made elsewhere (an exception's message): a
     * message whose part before the first '#' holds white space is not a key and is shown as it
     * stands; any other is shown as {@link #getString(String)} does.
     */
    public static String getErrorString(String key) {
        if (key == null) {
            return null;
        }
        int hash = key.indexOf('#');
        String own = hash < 0 ? key : key.substring(0, hash);
        if (!key.startsWith("@") && own.chars().anyMatch(Character::isWhitespace)) {
            return key;
        }
        return getString(key);
    }

    /**
     * Replaces each placeholder X, Y, Z (a letter with no letter or digit beside it) by the
     * argument of its rank; a placeholder without an argument stays.
     */
    private static String fillPlaceholders(String text, String[] args) {
        if (args.length == 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length() + 32);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            int rank = c - 'X';
            boolean alone = (i == 0 || !Character.isLetterOrDigit(text.charAt(i - 1)))
                    && (i == text.length() - 1 || !Character.isLetterOrDigit(text.charAt(i + 1)));
            if (rank >= 0 && rank <= 2 && alone && rank < args.length) {
                sb.append(args[rank]);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String capitalizeWords(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        boolean wordStart = true;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            sb.append(wordStart ? Character.toUpperCase(c) : c);
            wordStart = Character.isWhitespace(c);
        }
        return sb.toString();
    }
}
