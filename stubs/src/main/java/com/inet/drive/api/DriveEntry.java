// Stand-in for the platform's drive entry, written from the program's calls; not the maker's code.
package com.inet.drive.api;

import com.inet.drive.api.feature.Content;

/**
 * A file or folder of the drive. What it can do is asked as features.
 */
public interface DriveEntry {

    /** The feature of an entry with content (a file). */
    Class<Content> CONTENT = Content.class;

    /**
     * @return the id
     */
    String getID();

    /**
     * @return the name
     */
    String getName();

    /**
     * @return the path from the root, with "/" between names
     */
    String getPath();

    /**
     * @return the folder that holds the entry, null for the root
     */
    DriveEntry getParent();

    /**
     * @return whether the entry exists
     */
    boolean exists();

    /**
     * @return the time of the last change in milliseconds
     */
    long getLastModified();

    /**
     * @param feature the feature
     * @return whether the entry has it
     */
    boolean hasFeature( Class<?> feature );

    /**
     * @param feature the feature
     * @param <T> the feature type
     * @return the feature or null
     */
    <T> T getFeature( Class<T> feature );

    /**
     * Deletes the entry with all it holds.
     * @param comment a comment for the history, may be null
     * @throws DriveOperationConflictException if it can't be deleted
     */
    void delete( String comment ) throws DriveOperationConflictException;
}
