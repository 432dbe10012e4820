package com.inet.helpdesk.config.stopwatch;

import com.inet.helpdesk.config.ConfigList;

/**
 * List of stop watch rules
 */
public class StopWatchList extends ConfigList<StopWatchRule>
{
    /**
     * @param value the list as string
     * @return the list
     */
    public static StopWatchList valueOf( String value )
    {
        // Passes this class as the target type for ConfigList.valueOf.
        return valueOf( value, StopWatchList.class );
    }
}
