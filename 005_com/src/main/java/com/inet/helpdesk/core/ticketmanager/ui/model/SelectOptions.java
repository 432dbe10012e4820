package com.inet.helpdesk.core.ticketmanager.ui.model;

import java.util.List;

import com.inet.field.SelectOption;

/**
 * A part of the options of a select field, with the count of all options.
 */
public class SelectOptions
{
    private final List<SelectOption> options;

    private final int                totalCount;

    /**
     * @param options the options of this part
     * @param totalCount the count of all options
     */
    public SelectOptions( List<SelectOption> options, int totalCount )
    {
        this.options = options;
        this.totalCount = totalCount;
    }

    /** @return the options of this part */
    public List<SelectOption> getOptions()
    {
        return options;
    }

    /** @return the count of all options */
    public int getTotalCount()
    {
        return totalCount;
    }
}
