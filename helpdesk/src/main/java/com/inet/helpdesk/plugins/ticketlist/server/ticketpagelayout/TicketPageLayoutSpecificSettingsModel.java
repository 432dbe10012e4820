/*
 * Holds the settings for one ticket page layout as a JSON-mapped bean: two column keys for the
 * header icon and the header text, an ordered list of extensions, and a set of hidden extensions.
 * Setters store the given references and getters return them, so changes a caller makes to a
 * returned collection change this model.
 */
package com.inet.helpdesk.plugins.ticketlist.server.ticketpagelayout;

import com.inet.annotations.JsonData;

import java.util.List;
import java.util.Set;

@JsonData
public class TicketPageLayoutSpecificSettingsModel {

    private String headerIconColumKey;

    private String headerTextColumKey;

    /**
     * A list keeps the given order and may hold duplicates; nothing here checks it against
     * hiddenExtensions.
     */
    private List<String> extensions;

    /**
     * A set holds each entry at most once; the code does not require its entries to also appear in
     * extensions.
     */
    private Set<String> hiddenExtensions;

    /**
     * @param headerIconColumKey the headerIconColumKey to set
     */
    public void setHeaderIconColumKey( String headerIconColumKey )
    {
        this.headerIconColumKey = headerIconColumKey;
    }

    /**
     * @return the headerIconColumKey
     */
    public String getHeaderIconColumKey()
    {
        return this.headerIconColumKey;
    }

    /**
     * @param headerTextColumKey the headerTextColumKey to set
     */
    public void setHeaderTextColumKey( String headerTextColumKey )
    {
        this.headerTextColumKey = headerTextColumKey;
    }

    /**
     * @return the headerTextColumKey
     */
    public String getHeaderTextColumKey()
    {
        return this.headerTextColumKey;
    }

    /**
     * @param extensions the extensions to set
     */
    public void setExtensions( List<String> extensions )
    {
        this.extensions = extensions;
    }

    /**
     * @return the extensions
     */
    public List<String> getExtensions()
    {
        return extensions;
    }

    /**
     * Stores the given set as is, null included, with no copy.
     */
    public void setHiddenExtensions( Set<String> hiddenExtensions )
    {
        this.hiddenExtensions = hiddenExtensions;
    }

    public Set<String> getHiddenExtensions()
    {
        return this.hiddenExtensions;
    }
}
