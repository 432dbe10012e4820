package com.inet.helpdesk.core.data;

import com.inet.annotations.JsonData;

/**
 * Counters and state of one import run, serialized as JSON. Nothing here is synchronized, and the
 * ++ and -- updates are not atomic, so one job must be updated from one thread at a time or counts
 * can be lost.
 */
@JsonData
public class DataImportJob
{

    private String uid;

    private int entriesAdded;

    private int entriesUpdated;

    private int entriesDeleted;

    private int entriesReactivated;

    private int entriesDuplicates;

    private int entriesAddedSupervisors;

    private int entriesDeletedSupervisors;

    private int entriesError;

    /**
     * This is the only counter with a decrement. It can go below zero if
     * decrementMissingLicenseCount is called more often than the matching increment.
     */
    private int entriesMissingLicense;

    private int entriesMissingReference;

    private int entriesCount;

    private int entriesImported;

    /**
     * Independent of executionFailed: setting an error text does not set the flag, and the flag
     * does not require a text.
     */
    private String error;

    private boolean executionFailed;

    /**
     * Not read by isRunning(); only endTime decides the running state.
     */
    private long startTime;

    /**
     * Stays 0 until setEndTime is called. isRunning() treats 0 as still running, so write a
     * nonzero value only when the run has ended.
     */
    private long endTime;

    /**
     * @param uid The uid to set.
     */
    public void setUid( String uid )
    {
        this.uid = uid;
    }

    /**
     * @param entriesAdded The entriesAdded to set.
     */
    public void setEntriesAdded( int entriesAdded )
    {
        this.entriesAdded = entriesAdded;
    }

    /**
     * @param entriesAddedSuperviors The entriesAddedSuperviors to set.
     */
    public void setEntriesAddedSuperviors( int entriesAddedSuperviors )
    {
        // Writes entriesAddedSupervisors, although the method name is spelled differently from the
        // field and from getEntriesAddedSupervisors. Callers must use this exact name.
        this.entriesAddedSupervisors = entriesAddedSuperviors;
    }

    /**
     * @param entriesDeleted The entriesDeleted to set.
     */
    public void setEntriesDeleted( int entriesDeleted )
    {
        this.entriesDeleted = entriesDeleted;
    }

    /**
     * @param entriesDeletedSuperviors The entriesDeletedSuperviors to set.
     */
    public void setEntriesDeletedSuperviors( int entriesDeletedSuperviors )
    {
        // Writes entriesDeletedSupervisors; the method name is spelled differently from the field
        // and its getter, as in setEntriesAddedSuperviors.
        this.entriesDeletedSupervisors = entriesDeletedSuperviors;
    }

    /**
     * @param entriesUpdated The entriesUpdated to set.
     */
    public void setEntriesUpdated( int entriesUpdated )
    {
        this.entriesUpdated = entriesUpdated;
    }

    /**
     * @param error The error to set.
     */
    public void setError( String error )
    {
        this.error = error;
    }

    /**
     * @return Returns the uid.
     */
    public String getUid()
    {
        return uid;
    }

    /**
     * @return Returns the entriesAdded.
     */
    public int getEntriesAdded()
    {
        return entriesAdded;
    }

    /**
     * @return Returns the entriesAddedSupervisors.
     */
    public int getEntriesAddedSupervisors()
    {
        return entriesAddedSupervisors;
    }

    /**
     * @return Returns the entriesDeleted.
     */
    public int getEntriesDeleted()
    {
        return entriesDeleted;
    }

    /**
     * @return Returns the entriesDeletedSupervisors.
     */
    public int getEntriesDeletedSupervisors()
    {
        return entriesDeletedSupervisors;
    }

    /**
     * @return Returns the entriesUpdated.
     */
    public int getEntriesUpdated()
    {
        return entriesUpdated;
    }

    /**
     * @return Returns the error.
     */
    public String getError()
    {
        return error;
    }

    /**
     * Set a flag indicating the execution of the {@link DataImportJob} has failed.
     * 
     * @param executionFailed the executionFailed to set.
     */
    public void setExecutionFailed( boolean executionFailed )
    {
        this.executionFailed = executionFailed;
    }

    /**
     * Returns true, when the execution of the {@link DataImportJob} has failed.
     * 
     * @return Returns the executionFailed.
     */
    public boolean isExecutionFailed()
    {
        return executionFailed;
    }

    /**
     * @param startTime The startTime to set.
     */
    public void setStartTime( long startTime )
    {
        this.startTime = startTime;
    }

    /**
     * @param endTime The endTime to set.
     */
    public void setEndTime( long endTime )
    {
        this.endTime = endTime;
    }

    /**
     * @return Returns the endTime.
     */
    public long getEndTime()
    {
        return endTime;
    }

    /**
     * @return Returns the startTime.
     */
    public long getStartTime()
    {
        return startTime;
    }

    /**
     * Get the count of reactivated entries.
     * 
     * @return reactivated entries count.
     */
    public int getEntriesReactivated()
    {
        return entriesReactivated;
    }

    /**
     * Set the count of reactivated entries.
     * 
     * @param entriesReactivated reactivated entries count.
     */
    public void setEntriesReactivated( int entriesReactivated )
    {
        this.entriesReactivated = entriesReactivated;
    }

    /**
     * Get the count of duplicated entries.
     * 
     * @return count of duplicates.
     */
    public int getEntriesDuplicates()
    {
        return entriesDuplicates;
    }

    /**
     * Set the count of duplicated entries.
     * 
     * @param entriesDuplicates count of duplicates.
     */
    public void setEntriesDuplicates( int entriesDuplicates )
    {
        this.entriesDuplicates = entriesDuplicates;
    }

    /**
     * @return Returns the entriesCount.
     */
    public int getEntriesCount()
    {
        return entriesCount;
    }

    /**
     * @param entriesCount The entriesCount to set.
     */
    public void setEntriesCount( int entriesCount )
    {
        this.entriesCount = entriesCount;
    }

    /**
     * Get the count of imported entries.
     * 
     * @return imported entries.
     */
    public int getEntriesImported()
    {
        return entriesImported;
    }

    /**
     * Set the imported entries count.
     * 
     * @param entriesImported to set imported entries.
     */
    public void setEntriesImported( int entriesImported )
    {
        this.entriesImported = entriesImported;
    }

    /**
     * Set the count of entries that couldn't be converted because their data was invalid.
     * 
     * @param entriesError to set entries error count.
     */
    public void setEntriesError( int entriesError )
    {
        this.entriesError = entriesError;
    }

    /**
     * Get the count of imported entries that caused an error while converting.
     * 
     * @return count of imported entries that caused an error while converting.
     */
    public int getEntriesError()
    {
        return entriesError;
    }

    /**
     * To set missing license count.
     * 
     * @param entriesMissingLicense to set
     */
    public void setEntriesMissingLicense( int entriesMissingLicense )
    {
        this.entriesMissingLicense = entriesMissingLicense;
    }

    /**
     * To get missing license count.
     * 
     * @return missing license entries.
     */
    public int getEntriesMissingLicense()
    {
        return this.entriesMissingLicense;
    }

    /**
     * Set the count of entries that couldn't be converted because their didn't contain the reference value.
     * 
     * @param entriesMissingReference to set.
     */
    public void setEntriesMissingReference( int entriesMissingReference )
    {
        this.entriesMissingReference = entriesMissingReference;
    }

    /**
     * Get the count of entries that couldn't be converted due to missing reference value.
     * 
     * @return the count of entries that couldn't be converted due to missing reference value.
     */
    public int getEntriesMissingReference()
    {
        return entriesMissingReference;
    }

    /**
     * Increment the updated count by one.
     */
    public void incrementUpdatedCount()
    {
        // All increment methods work on plain int counters. Past Integer.MAX_VALUE they wrap to
        // negative values.
        entriesUpdated++;
    }

    /**
     * Increment the reactivated count by one.
     */
    public void incrementReactivatedCount()
    {
        entriesReactivated++;
    }

    /**
     * Increment the added count by one.
     */
    public void incrementAddedCount()
    {
        entriesAdded++;
    }

    /**
     * Increment the added superviors count by one.
     */
    public void incrementAddedSuperviorsCount()
    {
        entriesAddedSupervisors++;
    }

    /**
     * Increment count of data.
     */
    public void incrementDataCount()
    {
        entriesCount++;
    }

    /**
     * Increment imported entries count by one.
     */
    public void incrementImportedCount()
    {
        entriesImported++;
    }

    /**
     * Increment duplicates by one.
     */
    public void incrementDuplicatesCount()
    {
        entriesDuplicates++;
    }

    /**
     * Increment deletion count by one.
     */
    public void incrementDeletedCount()
    {
        entriesDeleted++;
    }

    /**
     * Increment supervisors deletion count by one.
     */
    public void incrementDeletedSupervisorsCount()
    {
        entriesDeletedSupervisors++;
    }

    /**
     * Increment errors count by one.
     */
    public void incrementErrorsCount()
    {
        entriesError++;
    }

    /**
     * Increment missing reference count by one.
     */
    public void incrementMissingReferenceCount()
    {
        entriesMissingReference++;
    }

    /**
     * Increment missing license count by one.
     */
    public void incrementMissingLicenseCount()
    {
        entriesMissingLicense++;
    }

    /**
     * Decrement the missing license count by one.
     */
    public void decrementMissingLicenseCount()
    {
        // Has no lower bound. It pairs with incrementMissingLicenseCount, e.g. 2 increments
        // followed by 3 decrements leave -1.
        entriesMissingLicense--;
    }

    /**
     * @return true if the current job is running.
     */
    public boolean isRunning()
    {
        // A freshly constructed job reports running, and so does a failed job until setEndTime
        // gets a nonzero value. executionFailed plays no part here.
        return getEndTime() == 0;
    }

}
