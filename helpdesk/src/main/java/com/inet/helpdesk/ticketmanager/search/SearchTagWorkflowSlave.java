package com.inet.helpdesk.ticketmanager.search;

import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;

/**
 * Search tag to identify if a ticket is a workflow slave.
 * 1 = slave, all other values are not a workflow slave;
 */
public class SearchTagWorkflowSlave extends SearchTag
{
    /**
     * The search key.
     */
    public static final String KEY = "workflowslave";

    /**
     * Integer constants match the tag's SearchDataType.Integer. Only 1 marks a slave.
     */
    private static final Integer FALSE = 0;
    private static final Integer TRUE = 1;

    /**
     * Create a new instance.
     */
    public SearchTagWorkflowSlave()
    {
        super( KEY, SearchDataType.Integer, false, 100 );
    }

    /**
     * Helper to get the right int value for the given boolean.
     * 
     * @param value true to get TRUE as int value, otherwise false
     * @return the int value
     */
    public static Integer valueAsInt( boolean value )
    {
        // Always returns one of the two shared constants, so true maps to 1 and false to 0.
        return value ? TRUE : FALSE;
    }

}
