package com.inet.helpdesk.core.data;

import com.inet.lib.io.SupplierWithIOException;

import java.io.InputStream;

/**
 * Provider of a contract class to mark a plugin as a plugin that requires special treatment while updating the
 * database.<br>
 * The provider delivers a {@link InputStream} which contain an xml describing the database structure.<br>
 * The InputStream will include the new structure of the database (or part of) as well as additional operations that are
 * to be performed as part of the update.
 */
public interface PluginDBStructureProvider
{


    /**
     * Gets the required InputStream
     *
     * @return the InputStream
     */
    SupplierWithIOException<InputStream> getDatabaseStructure();

    /**
     * Event that is send to indicate that the structure of the database and all additional operations are done.
     */
    void notifyUpdateDone();
}
