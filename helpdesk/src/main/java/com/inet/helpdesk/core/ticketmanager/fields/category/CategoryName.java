package com.inet.helpdesk.core.ticketmanager.fields.category;

import java.text.Normalizer;
import java.util.Locale;

/**
 * Policy for hierarchical category names.
 *
 * <p>Normalization is used only to derive matching keys and is never written
 * back to the stored path.</p>
 */
public final class CategoryName {

    private CategoryName() {
    }

    /** Removes leading and trailing whitespace. */
    public static String normalizeForStorage(String value) {
        // Null maps to "", so callers need no null check.
        if (value == null || value.isEmpty()) {
            return "";
        }

        int start = 0;
        int end = value.length();
        // Works by code point, so a surrogate pair at either end is never split.
        while (start < end) {
            int codePoint = value.codePointAt(start);
            if (!isWhitespace(codePoint)) {
                break;
            }
            start += Character.charCount(codePoint);
        }

        while (end > start) {
            int codePoint = value.codePointBefore(end);
            if (!isWhitespace(codePoint)) {
                break;
            }
            end -= Character.charCount(codePoint);
        }

        return value.substring(start, end);
    }

    /**
     * Produces a comparison-only key. Decomposition and mark removal make Unicode
     * variants such as precomposed and combining accents equivalent without
     * rewriting the stored name.
     */
    public static String comparisonKey(String value) {
        String normalized = normalizeForStorage(value);
        // Example: "Café" decomposes into "Cafe" plus a combining acute accent. The mark is
        // dropped and the result is "cafe". The root locale keeps lower-casing independent of the
        // server locale.
        String decomposed = Normalizer.normalize(normalized, Normalizer.Form.NFD);
        StringBuilder withoutMarks = new StringBuilder(decomposed.length());
        for (int offset = 0; offset < decomposed.length();) {
            int codePoint = decomposed.codePointAt(offset);
            int type = Character.getType(codePoint);
            if (type != Character.NON_SPACING_MARK
                    && type != Character.COMBINING_SPACING_MARK
                    && type != Character.ENCLOSING_MARK) {
                withoutMarks.appendCodePoint(codePoint);
            }
            offset += Character.charCount(codePoint);
        }

        return withoutMarks.toString().toLowerCase(Locale.ROOT);
    }

    public static boolean equivalent(String first, String second) {
        return comparisonKey(first).equals(comparisonKey(second));
    }

    /**
     * Trims each path component and drops empty components while preserving the
     * original characters inside each individual category name.
     */
    public static String normalizePath(String path) {
        if (path == null || path.isEmpty()) {
            return "";
        }

        StringBuilder normalized = new StringBuilder();
        // Example: " Sales \ \Café " becomes "Sales\Café".
        for (String component : path.split("\\\\")) {
            String normalizedComponent = normalizeForStorage(component);
            if (!normalizedComponent.isEmpty()) {
                if (normalized.length() > 0) {
                    normalized.append('\\');
                }
                normalized.append(normalizedComponent);
            }
        }
        return normalized.toString();
    }

    /** Builds a comparison key for a path from the comparison keys of its components. */
    public static String pathComparisonKey(String path) {
        String normalized = normalizePath(path);
        if (normalized.isEmpty()) {
            return "";
        }

        StringBuilder key = new StringBuilder();
        // Each component is keyed on its own and the separator is kept, so "a\b" and "ab" stay
        // distinct.
        for (String component : normalized.split("\\\\")) {
            if (key.length() > 0) {
                key.append('\\');
            }
            key.append(comparisonKey(component));
        }
        return key.toString();
    }

    /**
     * isSpaceChar adds space characters that isWhitespace misses, such as the non-breaking space
     * U+00A0.
     */
    private static boolean isWhitespace(int codePoint) {
        return Character.isWhitespace(codePoint) || Character.isSpaceChar(codePoint);
    }
}
