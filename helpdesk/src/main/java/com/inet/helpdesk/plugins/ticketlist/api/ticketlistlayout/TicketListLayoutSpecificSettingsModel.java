package com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout;

import com.inet.annotations.JsonData;

import java.util.ArrayList;

/**
 * Settings for one ticket list layout: the column settings offered for each column kind, the
 * preview layout, grouping and the identifier column width. Lists are stored and returned as
 * given, without copying, so callers share them.
 */
@JsonData
public class TicketListLayoutSpecificSettingsModel
{

    /**
     * The column settings available for the identifier column.
     */
    private ArrayList<TicketListColumnSetting> identifierColumSettings;

    /**
     * The column settings available for the fixed columns.
     */
    private ArrayList<TicketListColumnSetting> fixedColumSettings;

    /**
     * The column settings available for the additional columns.
     */
    private ArrayList<TicketListColumnSetting> additionalColumSettings;

    /**
     * The layout to use for the preview.
     */
    private String previewLayout;

    /**
     * Boolean for if a grouped display should be used or not.
     */
    private boolean grouping = true;

    /**
     * The width to use for the identifier column.
     */
    private String identifierColumnWidth;

    /**
     * Any list stays null until its setter is called, and its getter then returns null.
     */
    public void setAdditionalColumSettings( ArrayList<TicketListColumnSetting> additionalColumSettings )
    {
        this.additionalColumSettings = additionalColumSettings;
    }

    public void setFixedColumSettings( ArrayList<TicketListColumnSetting> fixedColumSettings )
    {
        this.fixedColumSettings = fixedColumSettings;
    }

    public void setIdentifierColumSettings( ArrayList<TicketListColumnSetting> identifierColumSettings )
    {
        this.identifierColumSettings = identifierColumSettings;
    }

    public void setPreviewLayout( String previewLayout )
    {
        this.previewLayout = previewLayout;
    }

    /**
     * Grouping stays on unless this is called with false, so a new instance reports true.
     */
    public void setGrouping( boolean grouping )
    {
        this.grouping = grouping;
    }

    public ArrayList<TicketListColumnSetting> getAdditionalColumSettings()
    {
        return additionalColumSettings;
    }

    public ArrayList<TicketListColumnSetting> getFixedColumSettings()
    {
        return fixedColumSettings;
    }

    public ArrayList<TicketListColumnSetting> getIdentifierColumSettings()
    {
        return identifierColumSettings;
    }

    public String getPreviewLayout()
    {
        return previewLayout;
    }

    public boolean isGrouping()
    {
        return grouping;
    }

    /**
     * @return width to use for identifier-column
     */
    public String getIdentifierColumnWidth()
    {
        return identifierColumnWidth;
    }

    /**
     * @param identifierColumnWidth the width to use for the identifier column
     */
    public void setIdentifierColumnWidth( String identifierColumnWidth )
    {
        this.identifierColumnWidth = identifierColumnWidth;
    }
}
