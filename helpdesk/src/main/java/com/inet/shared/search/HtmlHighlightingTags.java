package com.inet.shared.search;

/**
 * The HTML tags that enclose the parts of a text that match a search.
 */
public interface HtmlHighlightingTags {

    /**
     * @return the tag before a match
     */
    String getOpeningTag();

    /**
     * @return the tag after a match
     */
    String getClosingTag();
}
