package com.inet.helpdesk.plugins.dataimport.server.data;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.core.model.dataimport.ConnectionEntry;
import com.inet.helpdesk.plugins.dataimport.server.handler.FieldDescription;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Response of already stored and possible imports.
 */
@JsonData
public class DataImportListResponseData
{

    /**
     * Starts as an empty list, so a response with no stored imports carries an empty list rather
     * than null.
     */
    private ArrayList<DataImportEntry> dataImportList = new ArrayList<>();

    /**
     * Devices get a separate list of target fields per device type id. Users share the single flat
     * list in mappingKeysUser.
     */
    private Map<Integer, List<FieldDescription>> mappingKeysDevice; //Field-List for DeviceImport

    private ArrayList<LocalizedKey> mappingKeysUser; //Field-List for UserImport

    /**
     * currentConfigScope, currentConfigName, initializingMessage and connections have setters but
     * no getters. They are filled only so they go out in the JSON response.
     */
    private int currentConfigScope;

    private String currentConfigName;

    /**
     * Set through setServerInitializingMessage. The JSON key still follows the field name
     * "initializingMessage".
     */
    private String initializingMessage;

    private ArrayList<ConnectionEntry> connections;

    /**
     * @return the list with stored imports (config)
     */
    public ArrayList<DataImportEntry> getDataImportList()
    {
        return dataImportList;
    }

    /**
     * @param dataImportList the list with stored imports (config)
     */
    public void setDataImportList( ArrayList<DataImportEntry> dataImportList )
    {
        this.dataImportList = dataImportList;
    }

    /**
     * @param currentConfigName the name of the loaded dataImport config
     */
    public void setCurrentConfigName( String currentConfigName )
    {
        this.currentConfigName = currentConfigName;
    }

    /**
     * @param currentConfigScope the scope of the loaded dataImport config
     */
    public void setCurrentConfigScope( int currentConfigScope )
    {
        this.currentConfigScope = currentConfigScope;
    }

    /**
     * @param initializingMessage the reason the server is still in an init state
     */
    public void setServerInitializingMessage( String initializingMessage )
    {
        this.initializingMessage = initializingMessage;
    }

    /**
     * @return the possible columns that devices can be imported in, by device type id
     */
    public Map<Integer, List<FieldDescription>> getMappingKeysDevice()
    {
        return mappingKeysDevice;
    }

    /**
     * @param deviceFieldsByTypeId the possible columns that devices can be imported in, by device type id
     */
    public void setMappingKeysDevice( Map<Integer, List<FieldDescription>> deviceFieldsByTypeId )
    {
        this.mappingKeysDevice = deviceFieldsByTypeId;
    }

    /**
     * @return the possible columns that users can be imported in
     */
    public ArrayList<LocalizedKey> getMappingKeysUser()
    {
        return mappingKeysUser;
    }

    /**
     * @param mappingKeysUser the possible columns that users can be imported in
     */
    public void setMappingKeysUser( ArrayList<LocalizedKey> mappingKeysUser )
    {
        this.mappingKeysUser = mappingKeysUser;
    }

    /**
     * @param connections List of all currently stored connections
     */
    public void setConnectionList( ArrayList<ConnectionEntry> connections )
    {
        this.connections = connections;
    }
}
