package com.inet.helpdesk.plugins.dataimport.server.data;

import com.inet.annotations.JsonData;

/**
 * An import of devices (assets) from a table of an external database.
 */
@JsonData
public class DeviceImportEntry extends DataImportEntry {

    private DeviceType deviceType;
    private String uniqueKey;
    private boolean tableRef;
    private String refTable;
    private String refAttr;
    private String userAttr;
    private boolean ignoreUser;
    private String username;

    /**
     * Creates an empty import, for the JSON parser.
     */
    public DeviceImportEntry() {
    }

    /**
     * Creates an import.
     * @param name the name of the import
     */
    public DeviceImportEntry( String name ) {
        super( DataImportEntry.TYPE.DEVICE, name );
    }

    /**
     * @return the type of the imported devices
     */
    public DeviceType getDeviceType() {
        return deviceType;
    }

    /**
     * @param deviceType the type of the imported devices
     */
    public void setDeviceType( DeviceType deviceType ) {
        this.deviceType = deviceType;
    }

    /**
     * @return the column that identifies a device
     */
    public String getUniqueKey() {
        return uniqueKey;
    }

    /**
     * @param uniqueKey the column that identifies a device
     */
    public void setUniqueKey( String uniqueKey ) {
        this.uniqueKey = uniqueKey;
    }

    /**
     * @return whether the user of a device is found through a reference table
     */
    public boolean isTableRef() {
        return tableRef;
    }

    /**
     * @param tableRef whether the user of a device is found through a reference table
     */
    public void setTableRef( boolean tableRef ) {
        this.tableRef = tableRef;
    }

    /**
     * @return the reference table
     */
    public String getRefTable() {
        return refTable;
    }

    /**
     * @param refTable the reference table
     */
    public void setRefTable( String refTable ) {
        this.refTable = refTable;
    }

    /**
     * @return the column of the reference table
     */
    public String getRefAttr() {
        return refAttr;
    }

    /**
     * @param refAttr the column of the reference table
     */
    public void setRefAttr( String refAttr ) {
        this.refAttr = refAttr;
    }

    /**
     * @return the column with the user
     */
    public String getUserAttr() {
        return userAttr;
    }

    /**
     * @param userAttr the column with the user
     */
    public void setUserAttr( String userAttr ) {
        this.userAttr = userAttr;
    }

    /**
     * @return whether the user of the devices is not imported
     */
    public boolean isIgnoreUser() {
        return ignoreUser;
    }

    /**
     * @param ignoreUser whether the user of the devices is not imported
     */
    public void setIgnoreUser( boolean ignoreUser ) {
        this.ignoreUser = ignoreUser;
    }

    /**
     * @return the column with the login name of the user
     */
    public String getUsername() {
        return username;
    }

    /**
     * @param username the column with the login name of the user
     */
    public void setUsername( String username ) {
        this.username = username;
    }
}
