package com.inet.helpdesk.shared.communication;

import java.io.IOException;

import com.inet.helpdesk.shared.model.user.UserDataSet;

/**
 * Remote interface of the client to write users and labels.
 */
public interface DbWriter {

    /**
     * Saves a user; a new one gets its id.
     * @param data the user
     * @param computerName the computer of the client
     * @param sessionId the session of the client
     * @return the saved user
     * @throws IOException if the server fails
     */
    UserDataSet writeUserData( UserDataSet data, String computerName, int sessionId ) throws IOException;

    /**
     * Sets one field of several users.
     * @param fieldName the name of the field
     * @param value the new value
     * @param userIds the ids of the users
     * @param sessionId the session of the client
     * @throws IOException if the server fails
     */
    void changeUsersData( String fieldName, String value, int[] userIds, int sessionId ) throws IOException;

    /**
     * @param userIds the ids of the users
     * @param sessionId the session of the client
     * @return the ids of the users that were deactivated
     * @throws IOException if the server fails
     */
    int[] deactivateUsers( int[] userIds, int sessionId ) throws IOException;

    /**
     * @param key the id of the label
     * @param value the translated text
     * @param language the language of the text
     * @throws IOException if the server fails
     */
    void updateLabelSettings( int key, String value, String language ) throws IOException;
}
