/*
 * Holds one priority's id, name, deleted flag, and escalation and deadline times; ordering and key
 * both follow the id.
 */
package com.inet.helpdesk.dialogs.orderdata.model;

import com.inet.helpdesk.core.model.ImageDisplayables;
import com.inet.helpdesk.core.model.Priority;

/**
 * Datentr&auml;ger f&uuml;r die Priorisierung
 */
public class PriorityModel extends ImageDisplayables implements Comparable<PriorityModel>, Priority
{
    public final static String DEFAULT_PIORITY = "opt_PriID";

    public static final String PRIORITY_CHOICE_SETTING = "opt_PrioSelection";

    /**
     * Shared zero used as the starting escalation and deadline time, so both getters return 0
     * rather than null.
     */
    private static final Number NOVALUE = new Double( 0 );

    private final int priorityId;

    private String name;

    private Number eskalationTime;

    private Number deadlineTime;

    private boolean deleted;

    public PriorityModel( final int priorityId )
    {
        this.priorityId = priorityId;
        deadlineTime = eskalationTime = NOVALUE;
    }

    @Override
    public int getPriorityId()
    {
        return priorityId;
    }

    @Override
    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public Number getEskalationTime()
    {
        return eskalationTime;
    }

    public void setEskalationTime( Number eskalationTime )
    {
        // A null argument is ignored and the previous value kept, so the getter never returns
        // null.
        if( eskalationTime != null )
        {
            this.eskalationTime = eskalationTime;
        }
    }

    public Number getDeadlineTime()
    {
        return deadlineTime;
    }

    public void setDeadlineTime( Number deadlineTime )
    {
        // Same null rule as setEskalationTime.
        if( deadlineTime != null )
        {
            this.deadlineTime = deadlineTime;
        }
    }

    @Override
    public boolean isDeleted()
    {
        return deleted;
    }

    @Override
    public void setDeleted( boolean deleted )
    {
        this.deleted = deleted;
    }

    @Override
    public String toString()
    {
        return getName(); // Methode von Combobox verwendet
    }

    @Override
    public int compareTo( final PriorityModel priorityModel )
    {
        // Ascending by id, e.g. id 2 against id 5 returns -3.
        return getPriorityId() - priorityModel.getPriorityId();
    }

    @Override
    public int getKey()
    {
        return getPriorityId();
    }
}
