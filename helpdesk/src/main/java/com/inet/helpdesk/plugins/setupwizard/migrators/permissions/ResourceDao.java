package com.inet.helpdesk.plugins.setupwizard.migrators.permissions;

import com.inet.id.GUID;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Retrieves the ResourceIDs and corresponding userIds from the DB while preprocessing.
 */
class ResourceDao {

    /** connection to get resources form */
    private Connection connection;

    public ResourceDao( Connection connection ) {
        if( connection == null ) {
            throw new IllegalArgumentException( "connection must not be null" );
        }
        this.connection = connection;
    }

    /**
     * Retrieves all the resources from the not yet deleted ones.
     *
     * @return zero or more resources, can't be null and has no null elements
     * @throws SQLException if a database access error occurs
     */
    public List<Resource> getResources() throws SQLException {
        List<Resource> list = new ArrayList<>();
        Statement statement = connection.createStatement();
        // Closing the statement also closes its ResultSet.
        try (Statement ps = statement) {
            ResultSet rs = ps.executeQuery(
                "SELECT ResID, ResBezeichnung, GroupUUID FROM tblRessourcen WHERE geloescht = 0" );
            while( rs.next() ) {
                String name = rs.getString( "ResBezeichnung" );
                int id = rs.getInt( "ResID" );
                GUID guid = GUID.valueOf( rs.getString( "GroupUUID" ) );
                // Blank names are skipped after trimming. A null name would throw here instead.
                if( name.trim().isEmpty() ) {
                    continue;
                }
                list.add( new Resource( id, name, guid ) );
            }
        }

        return list;
    }

    /**
     * Retrieves the UserIds for the given resource.
     *
     * @param resId of the resource to get the user ids from (>= 0)
     * @return zero or more user ids, can't be null and has no null elements
     * @throws SQLException if a database access error occurs
     */
    public List<Integer> getUserIdsForResource( int resId ) throws SQLException {
        // Negative ids are rejected; zero is accepted. An unknown id yields an empty list.
        if( resId < 0 ) {
            throw new IllegalArgumentException( "resource id must not be negative: " + resId );
        }
        List<Integer> list = new ArrayList<>();
        Statement statement = connection.createStatement();
        try (Statement ps = statement) {
            String sql = "SELECT UsrID FROM tblRessourcenUser WHERE ResID = " + resId;
            ResultSet rs = ps.executeQuery( sql );
            while( rs.next() ) {
                int id = rs.getInt( "UsrID" );
                list.add( id );
            }
        }

        return list;
    }

}
