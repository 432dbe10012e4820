package com.inet.helpdesk.plugins.forms.client.data.config;

import com.inet.annotations.JsonData;

/**
 * Container for the request used to fetch forms data
 */
@JsonData
public class GetTicketFormsListRequest
{

    private String searchTerm;

    private String formFolderId;

    /**
     * The field is named getAllForms. Its getter is isGetAllForms.
     */
    private boolean getAllForms;

    /**
     * The field is onlyModifying, but its getter is isModifyOnly.
     */
    private boolean onlyModifying;

    /**
     * A primitive int, so it holds 0 when no value is set.
     */
    private int includeExecutionIDsForTicket;

    /**
     * @return the search field
     */
    public String getSearchTerm()
    {
        return searchTerm;
    }

    /**
     * @return id of the current folder
     */
    public String getFormFolderId()
    {
        return formFolderId;
    }

    /**
     * @return true if all forms should be returned, for search-usage
     */
    public boolean isGetAllForms()
    {
        return getAllForms;
    }

    /**
     * @return true if only modifying forms are returned
     */
    public boolean isModifyOnly()
    {
        return onlyModifying;
    }

    /**
     * @return forms for this tickets are included and marked as already created
     */
    public int getIncludeExecutionIDsForTicket()
    {
        return includeExecutionIDsForTicket;
    }

}
