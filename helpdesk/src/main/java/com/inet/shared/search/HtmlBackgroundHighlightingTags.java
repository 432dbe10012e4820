package com.inet.shared.search;

/**
 * Highlights the matches of a search in HTML by a background color.
 */
public class HtmlBackgroundHighlightingTags implements HtmlHighlightingTags {

    private static final String OPENING_TAG = "<span style=\"background-color:yellow\">";

    @Override
    public String getOpeningTag() {
        return OPENING_TAG;
    }

    /**
     * @param color the background color as HTML color, e.g. #ffee00
     * @return the opening tag with that background color
     */
    public String getOpeningTag( String color ) {
        return "<span style=\"background-color:" + color + "\">";
    }

    @Override
    public String getClosingTag() {
        return "</span>";
    }
}
