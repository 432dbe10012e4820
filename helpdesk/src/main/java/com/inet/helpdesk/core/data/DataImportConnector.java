package com.inet.helpdesk.core.data;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.config.DeviceImportConfigInfo;
import com.inet.helpdesk.config.DeviceImportConfigInfoMap;
import com.inet.helpdesk.config.UserImportConfigInfo;
import com.inet.helpdesk.config.UserImportConfigInfoMap;
import com.inet.helpdesk.core.model.dataimport.ConnectionEntry;
import com.inet.helpdesk.core.model.dataimport.DataImportSchedule;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.user.User;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.UsersAndGroups;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Connector to the data import of users and devices.
 */
@InternalApi
public interface DataImportConnector
{
    /**
     * dataimport plugin id
     */
    String DATAIMPORT_PLUGINID = "dataimport";

    /**
     * This contains the device fields and displays in which order the fields from the import scheduler should be matched to.
     */
    public Field[] OLD_DEVICE_IMPORT_ORDER = new Field[]{
                                                          Field.DEVICEDATA_DISPLAYNAME,
                                                          Field.DEVICEDATA_PLANTNUMBER,
                                                          Field.DEVICEDATA_COSTCENTRE,
                                                          Field.DEVICEDATA_DEVICEFIELD1,
                                                          Field.DEVICEDATA_COMPUTERNAME,
                                                          Field.DEVICEDATA_ROOM,
                                                          Field.DEVICEDATA_SERIALNUMBER,
                                                          Field.DEVICEDATA_INVOICENUMBER,
                                                          Field.DEVICEDATA_DEVICEFIELD2,
                                                          Field.DEVICEDATA_DEVICEFIELD3,
                                                          Field.DEVICEDATA_DEVICEFIELD4,
                                                          Field.DEVICEDATA_DEVICEFIELD5,
                                                          Field.DEVICEDATA_DEVICEFIELD6,
                                                          Field.DEVICEDATA_DEVICEFIELD7,
                                                          Field.DEVICEDATA_DEVICEFIELD8,
                                                          Field.DEVICEDATA_DEVICEFIELD9,
                                                          Field.DEVICEDATA_DESCRIPTION,
    };

    /**
     * The device fields of the import.
     */
    public Field[] DEVICE_IMPORT_FIELDS    = new Field[]{
                                                          Field.DEVICEDATA_DISPLAYNAME,
                                                          Field.DEVICEDATA_PLANTNUMBER,
                                                          Field.DEVICEDATA_COSTCENTRE,
                                                          Field.DEVICEDATA_COMPUTERNAME,
                                                          Field.DEVICEDATA_ROOM,
                                                          Field.DEVICEDATA_SERIALNUMBER,
                                                          Field.DEVICEDATA_INVOICENUMBER,
                                                          Field.DEVICEDATA_DEVICEFIELD1,
                                                          Field.DEVICEDATA_DEVICEFIELD2,
                                                          Field.DEVICEDATA_DEVICEFIELD3,
                                                          Field.DEVICEDATA_DEVICEFIELD4,
                                                          Field.DEVICEDATA_DEVICEFIELD5,
                                                          Field.DEVICEDATA_DEVICEFIELD6,
                                                          Field.DEVICEDATA_DEVICEFIELD7,
                                                          Field.DEVICEDATA_DEVICEFIELD8,
                                                          Field.DEVICEDATA_DEVICEFIELD9,
                                                          Field.DEVICEDATA_DESCRIPTION,

    };

    /**
     * This contains the user fields and displays in which order the fields from the import scheduler should be matched to.
     */
    public Field[]  USER_IMPORT_FIELDS     = new Field[]{
                                                          Field.USERDATA_USERNAME,
                                                          Field.USERDATA_LASTNAME,
                                                          Field.USERDATA_FIRSTNAME,
                                                          Field.USERDATA_LOCATION,
                                                          Field.USERDATA_GROUP,
                                                          Field.USERDATA_TELEPHONE,
                                                          Field.USERDATA_ROOM,
                                                          Field.USERDATA_DEPARTMENT,
                                                          Field.USERDATA_EMAIL,
                                                          Field.USERDATA_COSTCENTRE,
                                                          Field.USERDATA_USERFIELD1,
                                                          Field.USERDATA_USERFIELD2,
                                                          Field.USERDATA_USERFIELD3,
                                                          Field.USERDATA_USERFIELD4,
                                                          Field.USERDATA_USERFIELD5,
                                                          Field.USERDATA_USERFIELD6,
    };

    /**
     * contains the user field keys which correspond to the USER_IMPORT_FIELDS, to get it to the database we need the custom name
     */
    public String[] USER_IMPORT_USERFIELDS = new String[]{
                                                           UsersAndGroups.FIELD_LASTNAME.getKey(),
                                                           UsersAndGroups.FIELD_FIRSTNAME.getKey(),
                                                           HDUsersAndGroups.FIELD_LOCATION_ID.getKey(),
                                                           HDUsersAndGroups.FIELD_CLASS_ID.getKey(),
                                                           UsersAndGroups.FIELD_TELEPHONE.getKey(),
                                                           HDUsersAndGroups.FIELD_ROOM.getKey(),
                                                           "department",
                                                           UsersAndGroups.FIELD_EMAIL.getKey(),
                                                           HDUsersAndGroups.FIELD_COST_CENTRE.getKey(),
                                                           "custom1",
                                                           "custom2",
                                                           "custom3",
                                                           "custom4",
                                                           "custom5",
                                                           "custom6",
    };

    /**
     * the prefix for procedures in the sql-tablelist
     */
    public String   PROCEDURE_PREFIX       = "Procedure: ";

    /**
     * Get a list of all the connections
     * 
     * @return a list of stored connections
     */
    ArrayList<ConnectionEntry> getConnections();

    /**
     * Get a list of all the tables
     * 
     * @param connection the DataImport ConnectionEntry Object
     * @return a list of tables from the selected connection
     * @throws ServerDataException if the connection file cannot be read.
     */
    ArrayList<String> getTables( ConnectionEntry connection ) throws ServerDataException;

    /**
     * Get the attributes or columns of a connection.
     * 
     * @param connection the DataImport ConnectionEntry Object
     * @param table the table YOU DON'T NEED A TABLE WHEN YOU JUST WANT ATTRIBUTES
     * @param importType import type for users or for devices
     * @param lang the user's language.
     * @return the attributes or columns.
     * @throws ServerDataException if the config file cannot be read.
     */
    ColumnsOrAttributes getColumns( ConnectionEntry connection, String table, boolean importType, String lang )
                                                                                                               throws
                                                                                                                ServerDataException;

    /**
     * Get the list of device importers from the disk.
     *
     * @return the list of current device import configs found on disk.
     */
    public DeviceImportConfigInfoMap getDeviceImports();

    /**
     * Gets the list of user importers from the disk.
     *
     * @return the list of current user import configs found on disk.
     */
    public UserImportConfigInfoMap getUserImports();

    /**
     * Saves the device imports to disk.
     * 
     * @param config the change device importers.
     */
    public void saveDeviceImports( DeviceImportConfigInfoMap config );

    /**
     * Saves the user imports to disk.
     * 
     * @param config the changed user importers.
     */
    public void saveUserImports( UserImportConfigInfoMap config );

    /**
     * Use this to start the import process of devices.
     * 
     * @param importerConfig the configuration for the import.
     * @param lang the panel language
     * @param connection The connection entry used in the import. If null, the first one found will be used instead.
     */
    void startDeviceImport( DeviceImportConfigInfo importerConfig, String lang, ConnectionEntry connection );

    /**
     * Start an import immediately.
     * 
     * @param importerConfig the <code>UserImportConfigInfo</code> of the import to start.
     * @param lang the panel language
     * @param connection The connection entry used in the import. If null, the first one found will be used instead.
     */
    void startUserImport( UserImportConfigInfo importerConfig, String lang, ConnectionEntry connection);

    /**
     * The constant names are lowercase, so name() and valueOf() use exactly "ldap" and "database".
     * Renaming a constant changes that string.
     */
    enum ConnectionType {
        ldap,
        database
    }

    /**
     * Call this if you want to have access to new DataImportJob that is not persisted.
     * 
     * @param connectionFile the connection file to create the job from.
     * @return an empty DataImportJob
     */
    DataImportJob createJob( String connectionFile );

    /**
     * This is used if you want to see which job you can delete from the database or force to restart
     * 
     * @param lang the panel language
     * @return a list of all DataImportJob
     */
    ArrayList<DataImportJob> getJobs( String lang );

    /**
     * Use this method to check if it is time for a job to start according to the current time and the given planned
     * date.
     * 
     * @param name the name of the job (ticket/user-import/group-import/connection name)
     * @param chronokind the DataImportSchedule to obtain the configures time for a job
     * @param now the Calendar representing now
     * @return true if a job can be started according to the last start and the current time
     */
    boolean isTimeForJob( String name, DataImportSchedule chronokind, Calendar now );

    /**
     * Load example data for the preview of the device import.
     *
     * @param config the configuration for the device import.
     * @param lang the panel language
     * @return the preview of the import in form of a list of maps
     * @throws ServerDataException if the example data cannot be loaded
     */
    List<Map<String, String>> getExamples( DeviceImportConfigInfo config, String lang ) throws ServerDataException;

    /**
     * Load example data for the preview of the user import.
     *
     * @param config the configuration for the user import.
     * @return the preview of the import in form of a list of maps
     * @throws ServerDataException if the example data cannot be loaded
     */
    List<Map<String, String>> getExamples( UserImportConfigInfo config )
                                                                        throws ServerDataException;

    /**
     * Get a set of all users-importer-names from the database
     * 
     * @return the names of the user importers
     * @throws ServerDataException if the names cannot be read
     */
    HashSet<String> getUserImportNamesFromDatabase() throws ServerDataException;

    /**
     * Get a set of all devices-importer-names from the database
     * 
     * @return the names of the device importers
     * @throws ServerDataException if the names cannot be read
     */
    HashSet<String> getDeviceImportNamesFromDatabase() throws ServerDataException;

    /**
     * Delete all devices from the database, which were created with the import where importername = importName
     * 
     * @param importName the name of the import
     * @throws ServerDataException if the devices cannot be deleted
     */
    void deleteDevicesFromImport( String importName ) throws ServerDataException;

    /**
     * Wrapper around ArrayList<User (and a count) to be able to create Json and proessed further as JsonData.
     */
    class UsersFromImport
    {
        /**
         * Kept separately from examples; nothing here ties it to the size of that list.
         */
        private int               count;

        /**
         * Null until setExamples is called.
         */
        private ArrayList<User>   examples;

        /**
         * Stores the given list as is, without copying it.
         */
        public void setExamples( ArrayList<User> examples )
        {
            this.examples = examples;
        }

        /**
         * Returns the stored list itself, so changes made by the caller show up in this object.
         */
        public ArrayList<User> getExamples()
        {
            return this.examples;
        }

        public void setCount( int count )
        {
            this.count = count;
        }

        public int getCount()
        {
            return this.count;
        }
    }

    /**
     * Wrapper around ArrayList<Device (and a count) to be able to create Json and proessed further as JsonData.
     */
    class DevicesFromImport
    {
        /**
         * Kept separately from examples; nothing here ties it to the size of that list.
         */
        private int                 count;

        /**
         * Null until setExamples is called.
         */
        private ArrayList<Entry> examples;

        /**
         * Stores the given list as is, without copying it.
         */
        public void setExamples( ArrayList<Entry> examples )
        {
            this.examples = examples;
        }

        /**
         * Returns the stored list itself, so changes made by the caller show up in this object.
         */
        public ArrayList<Entry> getExamples()
        {
            return this.examples;
        }

        public void setCount( int count )
        {
            this.count = count;
        }

        public int getCount()
        {
            return this.count;
        }
    }

    /**
     * The result of importer class getColumns().
     */
    class ColumnsOrAttributes
    {
        /**
         * False until the setter is called.
         */
        private boolean             containsPicturAttribute;

        /**
         * False until the setter is called.
         */
        private boolean             containsHideFromAddressListsAttribute;

        /**
         * Null until setColumnsOrAttributes is called.
         */
        private ArrayList<String> columnsOrAttributes;

        /**
         * Stores the given list as is, without copying it.
         */
        public void setColumnsOrAttributes( ArrayList<String> columnsOrAttributes )
        {
            this.columnsOrAttributes = columnsOrAttributes;
        }

        /**
         * Returns the stored list itself, so changes made by the caller show up in this object.
         */
        public ArrayList<String> getColumnsOrAttributes()
        {
            return columnsOrAttributes;
        }

        public void setContainsPicturAttribute( boolean containsPictureAttribute )
        {
            this.containsPicturAttribute = containsPictureAttribute;
        }

        public boolean containsPicturAttribute()
        {
            return containsPicturAttribute;
        }

        public void setContainsHideFromAddressListsAttribute( boolean containsHideFromAddressListsAttribute )
        {
            this.containsHideFromAddressListsAttribute = containsHideFromAddressListsAttribute;
        }

        public boolean containsHideFromAddressListsAttribute()
        {
            return containsHideFromAddressListsAttribute;
        }
    }

}
