package com.inet.helpdesk.ticketmanager.dupcontent;

import javax.annotation.Nonnull;

/**
 * ReaStep id and content data container
 */
public class IdContent {

    /**
     * This id is recorded in the DuplicateRange ids when this content matches.
     */
    private final int id;
    @Nonnull
    private final String content;
    private final boolean isHtml;

    /**
     * Create new object
     *
     * @param id        reastep id
     * @param content   reastep content
     * @param isHtml    is HTML or plain text
     */
    public IdContent( int id, @Nonnull String content, boolean isHtml ) {
        this.id = id;
        this.content = content;
        this.isHtml = isHtml;
    }

    int getId() {
        return id;
    }

    @Nonnull
    String getContent() {
        return content;
    }

    public boolean isHtml() {
        return isHtml;
    }
}
