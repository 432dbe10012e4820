package com.inet.helpdesk.config.stopwatch;

/**
 * The setting for the stop watch, a rule can set one of the values:
 * 
 */
public enum StopWatchSetting
{
    /**
     * Stop watch will be turned off
     */
    OFF,
    /**
     * Automatic will be applied
     */
    AUTOMATIC,
    /**
     * Manual counting will be applied
     */
    MANUALLY;
}
