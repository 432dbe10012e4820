/*
 * Groups a ticket's ITIL type with its link count and accessible link count.
 */
package com.inet.helpdesk.dialogs.orderdata.model;

import com.inet.helpdesk.core.model.ItilData;

/**
 * Datentr&auml;ger f&uuml;r eine ITIL Ticket Daten
 */
public class ItilTicketDataModel implements ItilData
{
    private ItilModel itilData;
    /**
     * Boxed, so getLinkCount returns null until setLinkCount has been called; the accessible count
     * starts at 0 instead.
     */
    private Integer linkCount;
    private int accessibleLinkCount;

    @Override
    public ItilModel getItilType()
    {
        return itilData;
    }
    
    public void setItilType( final ItilModel itilData )
    {
        this.itilData = itilData;
    }

    @Override
    public Integer getLinkCount()
    {
        return linkCount;
    }

    /**
     * @param linkCount The linkCount to set.
     */
    public void setLinkCount( int linkCount )
    {
        this.linkCount = linkCount;
    }

    @Override
    public int getAccessibleLinkCount()
    {
        return accessibleLinkCount;
    }

    public void setAccessibleLinkCount( int accessibleLinkCount )
    {
        this.accessibleLinkCount = accessibleLinkCount;
    }

}
