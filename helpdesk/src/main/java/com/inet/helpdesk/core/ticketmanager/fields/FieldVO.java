package com.inet.helpdesk.core.ticketmanager.fields;

import com.inet.annotations.JsonData;

/**
 * Base class of the value objects of the selectable ticket fields (priorities, categories, statuses, ...):
 * a row of the field's table with its ID. The {@link GenericFieldsManager} maps the other columns to the
 * fields of the subclass.
 */
@JsonData
public abstract class FieldVO
{
    private int id = -1;

    /**
     * For the JSON deserialization and the managers
     */
    protected FieldVO()
    {
    }

    /**
     * @param id the ID, -1 for a new entry
     */
    protected FieldVO( int id )
    {
        this.id = id;
    }

    /**
     * @return the ID, -1 for a new entry
     */
    public int getId()
    {
        return id;
    }

    /**
     * @param id the ID
     */
    public void setId( int id )
    {
        this.id = id;
    }

    /**
     * @return the text that shows the entry
     */
    public abstract String getDisplayValue();
}
