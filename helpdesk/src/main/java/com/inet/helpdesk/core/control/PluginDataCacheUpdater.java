package com.inet.helpdesk.core.control;

/**
 * Retrievs data updates for data used on the frontend in helpdesk it simity to a cache but for data
 * taht is not used as often as this or that chache should not be kept al the time long.<br>
 * <br>
 * This interface supports the frontend to get data from the server.
 */
public interface PluginDataCacheUpdater extends PluginMessageEvaluater
{
    /**
     * Returns the version of the cached data.<br>
     * This oprions should be used with an cleverly chosen initilation value.
     * <p>
     * The most important use is to use the value of a RowVersion oprion if a database table
     * is taken to feed the Data.
     * </p>
     *
     * @return the higest row version that is used to manage this entety.
     */
    public long getCachedDataVersion();

}
