package com.inet.helpdesk.usersearch.bubbles;

/**
 * Class that holds the beginning index in the document and the text value of a continuous text e.g. words separated by
 * blanks in the document that can be used during lookup.
 *
 *
 *
 */
public class SearchQuery {

    /**
     * Beginning index for query lookup in the document.
     */
    private int beginIndexInDocument;

    /**
     * The string query for which we lookup for proper user identifies.
     */
    private String query;

    /**
     * Initialises {@code this object}.
     *
     * @param query the letter that a search query needs to have in order to start lookup for users while entering
     *            information in document.
     * @param beginIndexInDocument the beginning index in the document for search query lookup.
     */
    public SearchQuery(String query, int beginIndexInDocument) {
        // Neither value is checked, and there are no setters, so an instance never changes after
        // construction.
        super();
        this.query = query;
        this.beginIndexInDocument = beginIndexInDocument;
    }

    /**
     *
     * @return the query value {@link SearchQuery#query}
     */
    public String getQueryValue() {
        return query;
    }

    /**
     *
     * @return the beginIndexInDocument {@link SearchQuery#beginIndexInDocument}
     */
    public int getBeginIndexInDocument() {
        return beginIndexInDocument;
    }
}
