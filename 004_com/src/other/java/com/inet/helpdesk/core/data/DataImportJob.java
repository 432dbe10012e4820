package com.inet.helpdesk.core.data;

import com.inet.annotations.JsonData;

/**
 * Local only data import job. To store the result of a data import job
 * 
 * 
 */
@JsonData
public class DataImportJob
{

    private String uid;

    /**
     * All counters start at 0 and change only through the increment methods or are replaced by the
     * setters. entriesCount counts every parsed entry whatever its outcome, so it need not equal
     * the sum of the other counters.
     */
    private int entriesAdded, entriesUpdated, entriesDeleted, entriesReactivated, entriesDuplicates, entriesError, entriesCount;

    private String error;

    /**
     * Both times are epoch milliseconds, and 0 means not set. Duration is endTime - startTime,
     * e.g. 1000 and 61000 give 60 seconds.
     */
    private long startTime, endTime;

    public void setUid( String uid )
    {
        this.uid = uid;
    }

    public void setEntriesAdded( int entriesAdded )
    {
        this.entriesAdded = entriesAdded;
    }

    public void setEntriesDeleted( int entriesDeleted )
    {
        this.entriesDeleted = entriesDeleted;
    }

    public void setEntriesUpdated( int entriesUpdated )
    {
        this.entriesUpdated = entriesUpdated;
    }

    public void setError( String error )
    {
        this.error = error;
    }

    public String getUid()
    {
        return uid;
    }

    public int getEntriesAdded()
    {
        return entriesAdded;
    }

    public int getEntriesDeleted()
    {
        return entriesDeleted;
    }

    public int getEntriesUpdated()
    {
        return entriesUpdated;
    }

    public String getError()
    {
        return error;
    }

    /**
     * @param startTime The time the job was started as {@link System#currentTimeMillis()}
     */
    public void setStartTime( long startTime )
    {
        this.startTime = startTime;
    }

    /**
     * @param endTime The time the job ended as {@link System#currentTimeMillis()}
     */
    public void setEndTime( long endTime )
    {
        this.endTime = endTime;
    }

    /**
     * @return The time the job ended as {@link System#currentTimeMillis()}
     */
    public long getEndTime()
    {
        return endTime;
    }

    /**
     * @return The time the job was started as {@link System#currentTimeMillis()}
     */
    public long getStartTime()
    {
        return startTime;
    }

    /**
     * @return the entriesReactivated
     */
    public int getEntriesReactivated()
    {
        return entriesReactivated;
    }

    /**
     * @param entriesReactivated the entriesReactivated to set
     */
    public void setEntriesReactivated( int entriesReactivated )
    {
        this.entriesReactivated = entriesReactivated;
    }

    /**
     * @return the entriesDuplicates
     */
    public int getEntriesDuplicates()
    {
        return entriesDuplicates;
    }

    /**
     * @param entriesDuplicates the entriesDuplicates to set
     */
    public void setEntriesDuplicates( int entriesDuplicates )
    {
        this.entriesDuplicates = entriesDuplicates;
    }

    /**
     * @return Gesamtanzahl aller verarbeiten Einträge
     */
    public int getEntriesCount()
    {
        return entriesCount;
    }

    public void setEntriesCount( int entriesCount )
    {
        this.entriesCount = entriesCount;
    }

    public void setEntriesError( int entriesError )
    {
        this.entriesError = entriesError;
    }

    public int getEntriesError()
    {
        return entriesError;
    }

    /**
     * An entry was updated
     */
    public void incrementUpdatedCount()
    {
        this.entriesUpdated++;
    }

    /**
     * An entry was reactivated
     */
    public void incrementReactivatedCount()
    {
        this.entriesReactivated++;
    }

    /**
     * An entry was added
     */
    public void incrementAddedCount()
    {
        this.entriesAdded++;
    }

    /**
     * A entry was parsed. It does not matter if the entry was added, updated or was a duplicate
     */
    public void incrementDataCount()
    {
        this.entriesCount++;
    }

    /**
     * A duplicate entry was found
     */
    public void incrementDuplicatesCount()
    {
        this.entriesDuplicates++;
    }

    /**
     * An entry was deleted
     */
    public void incrementDeletedCount()
    {
        this.entriesDeleted++;
    }

    /**
     * A error occurred
     */
    public void incrementErrorsCount()
    {
        this.entriesError++;
    }

    /**
     * @return true if this job still runs
     */
    public boolean isRunning()
    {
        // Only endTime is checked. A job that never started also counts as running, as does one
        // whose end time is set back to 0.
        return getEndTime() == 0;
    }

}
