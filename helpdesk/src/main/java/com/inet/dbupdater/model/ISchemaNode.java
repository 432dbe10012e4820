package com.inet.dbupdater.model;

import com.inet.dbupdater.databases.IDatabaseInfos;

/**
 * A node for a named object of the database schema: table, view, procedure, function, trigger or sequence.
 */
public interface ISchemaNode {

    /**
     * @param dbInfos the target database
     * @return the plain name of the object, without schema prefix and quotes
     */
    String getName( IDatabaseInfos dbInfos );

    /**
     * @param dbInfos the database
     * @return the name under which existing statements refer to the object: with the schema prefix and quoted if needed
     */
    String getSourceName( IDatabaseInfos dbInfos );
}
