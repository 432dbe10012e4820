package com.inet.helpdesk.shared.communication;

import java.io.IOException;
import java.util.Map;

import com.inet.helpdesk.shared.model.UserGroupDataSet;

/**
 * Remote interface to read and write the user groups (classes of users).
 */
public interface UserGroupDataAccess {

    /**
     * @param key the id of the user group
     * @return the user group
     * @throws IOException if the server fails
     */
    UserGroupDataSet getUserGroupData( int key ) throws IOException;

    /**
     * @param onlyActiveEntries whether only active groups are listed
     * @return the display names of the groups by their ids
     * @throws IOException if the server fails
     */
    Map<Integer, String> getAllDisplayNames( boolean onlyActiveEntries ) throws IOException;

    /**
     * Saves a user group; a new one gets its id.
     * @param data the user group
     * @return the saved user group
     * @throws IOException if the server fails
     */
    UserGroupDataSet updateUserGroupData( UserGroupDataSet data ) throws IOException;

    /**
     * Reloads the cached user groups.
     * @throws IOException if the server fails
     */
    void updateCache() throws IOException;
}
