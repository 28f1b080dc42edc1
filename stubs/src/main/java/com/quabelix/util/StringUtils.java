// Stand-in for the maker's shared framework (not the original): static string helpers.
package com.quabelix.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Static string helpers. A <code>null</code> text is handled as an empty text.
 * <p>
 * The <code>stringBefore/After</code> methods return an empty text when the separator is not
 * found, unless their <code>wholeIfNotFound</code> argument is <code>true</code>, then they return
 * the whole text.
 */
public final class StringUtils {

    private StringUtils() {
    }

    /**
     * @param text the text to check
     * @return <code>true</code> if the text is null, empty or only white spaces
     */
    public static boolean isBlank(String text) {
        return text == null || text.isBlank();
    }

    /**
     * @param text the text to check
     * @return <code>true</code> if the text has at least one character that is not a white space
     */
    public static boolean isNotBlank(String text) {
        return !isBlank(text);
    }

    /**
     * @param text the text
     * @param separator the separator searched from the start
     * @return the text before the first separator, or "" if not found
     */
    public static String stringBefore(String text, String separator) {
        return cut(text, separator, false, true, false);
    }

    /**
     * @param text the text
     * @param separator the separator searched from the start
     * @return the text after the first separator, or "" if not found
     */
    public static String stringAfter(String text, String separator) {
        return stringAfter(text, separator, false);
    }

    /**
     * @param text the text
     * @param separator the separator searched from the start
     * @param wholeIfNotFound what to return when the separator is not found: the whole text if
     *        <code>true</code>, "" otherwise
     * @return the text after the first separator
     */
    public static String stringAfter(String text, String separator, boolean wholeIfNotFound) {
        return cut(text, separator, false, false, wholeIfNotFound);
    }

    /**
     * @param text the text
     * @param separator the separator searched from the end
     * @return the text before the last separator, or "" if not found
     */
    public static String stringBeforeLast(String text, String separator) {
        return stringBeforeLast(text, separator, false);
    }

    /**
     * @param text the text
     * @param separator the separator searched from the end
     * @param wholeIfNotFound what to return when the separator is not found: the whole text if
     *        <code>true</code>, "" otherwise
     * @return the text before the last separator
     */
    public static String stringBeforeLast(String text, String separator, boolean wholeIfNotFound) {
        return cut(text, separator, true, true, wholeIfNotFound);
    }

    /**
     * @param text the text
     * @param separator the separator searched from the end
     * @return the text after the last separator, or "" if not found
     */
    public static String stringAfterLast(String text, String separator) {
        return stringAfterLast(text, separator, false);
    }

    /**
     * @param text the text
     * @param separator the separator searched from the end
     * @param wholeIfNotFound what to return when the separator is not found: the whole text if
     *        <code>true</code>, "" otherwise
     * @return the text after the last separator
     */
    public static String stringAfterLast(String text, String separator, boolean wholeIfNotFound) {
        return cut(text, separator, true, false, wholeIfNotFound);
    }

    private static String cut(String text, String separator, boolean last, boolean before,
            boolean wholeIfNotFound) {
        if (text == null) {
            return "";
        }
        int index = last ? text.lastIndexOf(separator) : text.indexOf(separator);
        if (index == -1) {
            return wholeIfNotFound ? text : "";
        }
        return before ? text.substring(0, index) : text.substring(index + separator.length());
    }

    /**
     * @param text the text
     * @param prefixes the possible starts
     * @return <code>true</code> if the text starts with at least one of the prefixes
     */
    public static boolean startsWithAny(String text, String... prefixes) {
        return text != null && Arrays.stream(prefixes).anyMatch(text::startsWith);
    }

    /**
     * @param text the text
     * @param suffixes the possible ends
     * @return <code>true</code> if the text ends with at least one of the suffixes
     */
    public static boolean endsWithAny(String text, String... suffixes) {
        return text != null && Arrays.stream(suffixes).anyMatch(text::endsWith);
    }

    /**
     * @param text the text
     * @param prefix the text to put before it
     * @return prefix + text, or "" if the text is null or empty
     */
    public static String prefixNotEmpty(String text, String prefix) {
        return text == null || text.isEmpty() ? "" : prefix + text;
    }

    /**
     * Splits a text, for example "Launch, OpenFile" gives [Launch, OpenFile] when trimmed.
     * @param text the text to split, null or blank gives an empty list
     * @param separator the literal separator
     * @param trim whether to remove the white spaces around each item
     * @return a new mutable list of the non-empty items
     */
    public static List<String> toList(String text, String separator, boolean trim) {
        List<String> list = new ArrayList<>();
        for (String item : toStringArray(text, separator)) {
            String value = trim ? item.trim() : item;
            if (!value.isEmpty()) {
                list.add(value);
            }
        }
        return list;
    }

    /**
     * @param items the items
     * @return a new mutable list with the items
     */
    public static List<String> toList(String... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    /**
     * Splits a text at each separator, keeping the items as they are (not trimmed).
     * @param text the text to split
     * @param separator the literal separator
     * @return the items, or an empty array if the text is null or blank
     */
    public static String[] toStringArray(String text, String separator) {
        if (isBlank(text)) {
            return new String[0];
        }
        return text.split(Pattern.quote(separator), -1);
    }
}
