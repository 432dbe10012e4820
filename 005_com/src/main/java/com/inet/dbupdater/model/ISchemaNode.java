package com.inet.dbupdater.model;

import com.inet.dbupdater.databases.IDatabaseInfos;

/**
 * A node for a named object of the database schema: table, view, procedure, function, trigger or sequence.
 */
public interface ISchemaNode {

    /**
     * @param dbInfos the target database
     * @return the name of the object as used in statements that create it, quoted if the database needs it
     */
    String getName( IDatabaseInfos dbInfos );

    /**
     * @param dbInfos the database
     * @return the name under which existing statements refer to the object: with the schema prefix and quoted if needed
     */
    String getSourceName( IDatabaseInfos dbInfos );
}
