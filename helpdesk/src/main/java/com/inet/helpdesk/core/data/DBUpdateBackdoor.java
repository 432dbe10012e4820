package com.inet.helpdesk.core.data;

import com.inet.dbupdater.UpdaterListener;
import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.lib.io.SupplierWithIOException;
import com.inet.plugin.ServerPlugin;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.List;

/**
 * Backdoor to do updates in alternative database.
 */
public interface DBUpdateBackdoor
{
    /**
     * File name and path of the databasestructure.xml
     */
    public static final String DATASTRUCTURE_PATH = "setup/databasestructure.xml";

    /**
     * Update the source connection in case there are outdated tables/columns.
     * 
     * @param source the source.
     * @param groupId the group id of the plugin.
     * @param artifactId the artifact id of the plugin.
     * @param listenerList the update listener which listens to events and let them fire.
     * @param schemaXMLs list of input stream with the database schema information to be used for the updater
     * @throws SQLException if there is any error accessing the database
     */
    public void updateDB( DatabaseConfigInfo source, String groupId, String artifactId, UpdaterListener listenerList,
                          List<SupplierWithIOException<InputStream>> schemaXMLs )
                                                                                  throws SQLException;

    /**
     * Update the source connection in case there are outdated tables/columns.
     * 
     * @param connectionDef the source.
     * @param plugin the plugin class to get version
     * @param groupId the group id of the plugin.
     * @param artifactId the artifact id of the plugin.
     * @param listenerList the update listener which listens to events and let them fire.
     * @throws SQLException if there is any error accessing the database
     */
    public void updateDB( DatabaseConfigInfo connectionDef, Class<? extends ServerPlugin> plugin,
                          String groupId, String artifactId, UpdaterListener listenerList ) throws SQLException;

    /**
     * Migrate the source database to the target database.
     * 
     * @param source the source.
     * @param target the target.
     * @param groupId the group id of the plugin.
     * @param artifactId the artifact id of the plugin.
     * @param listenerList the update listener which listens to events and let them fire.
     * @param schemaXMLs list of input stream with the database schema information to be used for the updater
     * @throws SQLException if there is any error accessing the database
     */
    public void migrateDB( DatabaseConfigInfo source, DatabaseConfigInfo target, String groupId,
                           String artifactId, UpdaterListener listenerList,
                           List<SupplierWithIOException<InputStream>> schemaXMLs ) throws SQLException;

}
