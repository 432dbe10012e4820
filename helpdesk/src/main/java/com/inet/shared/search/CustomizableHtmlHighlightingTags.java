package com.inet.shared.search;

/**
 * Allows to specify custom opening and closing tags to be used in highlighted search excerpts.
 */
public class CustomizableHtmlHighlightingTags implements HtmlHighlightingTags {

    /**
     * Set only in the constructor and never changed afterwards.
     */
    private String openingTag;

    private String closingTag;

    /**
     * Creates new CustomizableHtmlHighlightingTags.
     *
     * @param openingTag The opening tag for highlight.
     * @param closingTag The closing tag for highlight.
     * @throws IllegalArgumentException if either of tags is null.
     */
    public CustomizableHtmlHighlightingTags(String openingTag, String closingTag) throws IllegalArgumentException {
        // Only null is rejected; empty tags are accepted, so the getters never return null.
        if (openingTag == null || closingTag == null) {
            throw new IllegalArgumentException("opening/closing tags must not be null");
        }

        this.openingTag = openingTag;
        this.closingTag = closingTag;
    }

    /**
     * Gets the opening tag.
     *
     * @return The opening tag.
     */
    @Override
    public String getOpeningTag() {
        return openingTag;
    }

    /**
     * Gets the closing tag.
     *
     * @return The closing tag.
     */
    @Override
    public String getClosingTag() {
        return closingTag;
    }
}
