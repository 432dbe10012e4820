package com.inet.helpdesk.config.stopwatch;

import com.inet.annotations.JsonData;

/**
 * A "rule" for managing the stop watch parts of the ticket. A rule consist of a condition, which when it matches
 * sets the stop watch to {@link StopWatchSetting}.
 */
@JsonData
public class StopWatchRule
{

    /**
     * There are no setters; the fields are set only by the constructor or JSON.
     */
    private StopWatchCondition condition;

    private StopWatchSetting setting;

    /**
     * Create a new rule
     * 
     * @param condition the condition
     * @param setting the setting to apply
     */
    public StopWatchRule( StopWatchCondition condition, StopWatchSetting setting )
    {
        this.condition = condition;
        this.setting = setting;
    }

    /**
     * No-arg constructor for JSON.
     */
    private StopWatchRule()
    {
        // for JSON only
    }

    /**
     * The condition
     * 
     * @return the condition
     */
    public StopWatchCondition getCondition()
    {
        return condition;
    }

    /**
     * The setting
     * 
     * @return the setting
     */
    public StopWatchSetting getSetting()
    {
        return setting;
    }
}
