package com.inet.helpdesk.core.data;

import com.inet.helpdesk.core.model.general.FieldSetting;
import com.inet.helpdesk.core.model.inventory.DeviceType;
import com.inet.helpdesk.core.model.ticket.Action;
import com.inet.helpdesk.core.model.ticket.BillingInformation;
import com.inet.helpdesk.shared.model.FieldInformation;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;
import java.util.Map;
import java.util.Properties;

/**
 * {@link ServerDataConnector} is the main interface to get and manages all needed data from the server. For each data
 * manipulation separate data access object should be used. You can use {@link #getFieldSettings()} to get a list of all
 * available fields.
 * 
 * 
 */
public interface ServerDataConnector
{

    /**
     * Returns all information about one field.
     * 
     * @param fieldCaption the caption of the field
     * @return the field information or null if the field does not exists
     * @throws ServerDataException in case of a security issue
     */
    public FieldInformation getFieldInformation( final String fieldCaption ) throws ServerDataException;

    /**
     * Returns a specific action information. Regardless the user can see the field or not.
     * 
     * @param id the database identification of the action
     * @return the action information
     * @throws ServerDataException in case of a security issue
     */
    public Action getAction( int id ) throws ServerDataException;

    /**
     * Returns a list of all actions! This method must used with a good sense. It should be used only during changing a
     * action.
     * 
     * @return a list of all actions -> may be empty
     * @throws ServerDataException in case of a security issue
     */
    public ArrayList<Action> getAllActions() throws ServerDataException;

    /**
     * Get the billing information of a user. This is a platform specific way to request billing from a external
     * webservice
     * 
     * @param action the associated action
     * @param account the user that should be asked for
     * @return the billing information
     * @throws ServerDataException an exception
     */
    public BillingInformation getBilling( Action action, UserAccount account ) throws ServerDataException;

    /**
     * Test all sessions if they are valid.
     */
    public void checkForInvalidatedSessions();

    /**
     * Gets the list of all {@link FieldSetting}s.
     * 
     * @return a map with all field settings
     * @throws ServerDataException in case of a security issue
     */
    public Map<Integer, FieldSetting> getFieldSettings() throws ServerDataException;

    /**
     * find and return a list of available DeviceTypes
     * 
     * @return a list of available DeviceTypes
     */
    public ArrayList<DeviceType> getDeviceTypes() throws ServerDataException;

    /**
     * returns the default user view properties
     * 
     * @return the default user view properties
     * @throws ServerDataException if the default user view properties can't be loaded
     */
    public Properties getDefaultUserViewProperties() throws ServerDataException;

    /**
     * saves the default user view properties
     * 
     * @param properties the properties to save
     * @throws ServerDataException if the default user view properties can't be saved
     */
    public void saveDefaultUserViewProperties( Properties properties ) throws ServerDataException;

    /**
     * saves the user properties to the default user view
     * 
     * @param userId the user id of the user whose properties should be saved as default
     * @throws ServerDataException if the default user view properties can't be saved
     */
    public void saveUserPropertiesAsDefault( int userId ) throws ServerDataException;
}
