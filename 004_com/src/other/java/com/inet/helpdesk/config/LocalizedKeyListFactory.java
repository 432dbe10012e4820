/*
 * Builds key/label lists for configuration choices from the helpdesk database or from server
 * values. Resources and priorities are read by direct SQL through a connection from the given
 * factory, and rows flagged as deleted are left out. Categories come from the server values
 * connector and are flattened into backslash-joined paths. On SQL or server data errors the error
 * is logged and the rows collected so far are returned, so callers get a possibly partial or empty
 * list instead of an exception.
 */
package com.inet.helpdesk.config;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class LocalizedKeyListFactory {

    /**
     * Each key is the numeric resource ID as a string and each label is its name, sorted by name.
     */
    static List<LocalizedKey> getResources(ConnectionFactory connectionFactory) {
        List<LocalizedKey> resources = new ArrayList<>();
        try( Connection con = connectionFactory.getConnection();
                PreparedStatement st = con.prepareStatement("select ResID, ResBezeichnung from tblRessourcen WHERE geloescht = 0 ORDER BY ResBezeichnung ASC");
                ResultSet rs = st.executeQuery(); ) {
            while( rs.next() ) {
                int resID = rs.getInt( 1 );
                String bez = rs.getString( 2 );
                // The ID becomes a string key, e.g. 7 becomes "7".
                resources.add( new LocalizedKey("" + resID, bez) );
            }
        } catch( SQLException e ) {
            HDLogger.error( e );
        }
        return resources;
    }

    /**
     * Key and label are both the resource name, so a stored selection holds the name, not the ID.
     */
    static List<LocalizedKey> getResourceNames(ConnectionFactory connectionFactory) {
        List<LocalizedKey> resources = new ArrayList<>();
        try( Connection con = connectionFactory.getConnection();
                PreparedStatement st = con.prepareStatement("select ResBezeichnung from tblRessourcen WHERE geloescht = 0 ORDER BY ResBezeichnung ASC");
                ResultSet rs = st.executeQuery(); ) {
            while( rs.next() ) {
                String bez = rs.getString( 1 );
                resources.add( new LocalizedKey(bez, bez) );
            }
        } catch( SQLException e ) {
            HDLogger.error( e );
        }
        return resources;
    }

    /**
     * Keys are priority IDs as strings, listed from highest ID to lowest.
     */
    static List<LocalizedKey> getPriorities(ConnectionFactory connectionFactory) {
        List<LocalizedKey> priorities = new ArrayList<>();
        try( Connection con = connectionFactory.getConnection();
                PreparedStatement st = con.prepareStatement("select PriID, PriBezeichnung from tblPrioritaeten WHERE geloescht = 0 ORDER BY PriID DESC");
                ResultSet rs = st.executeQuery(); ) {
            while( rs.next() ) {
                int priID = rs.getInt( 1 );
                String bez = rs.getString( 2 );
                priorities.add( new LocalizedKey("" + priID, bez) );
            }
        } catch( SQLException e ) {
            HDLogger.error( e );
        }
        return priorities;
    }

    static List<LocalizedKey> getCategories(ServerValuesConnector svc) {
        List<LocalizedKey> result = new ArrayList<>();
        // only allow for logged in users
        if( UserManager.getRecoveryEnabledInstance().getCurrentUserAccount() == null ) {
            // Without a current user the list is empty and the connector is never queried.
            return result;
        }
        try {
            List<Entry> categories = svc.getData( ContextType.supporter, 4, false );
            addEntriesTo(result, categories, "");
        } catch( ServerDataException e ) {
            HDLogger.error( e );
        }
        return result;
    }

    /**
     * Walks depth-first, adding each entry before its children; a child's key is its parent's path
     * plus a backslash, e.g. "Hardware" with child "Printer" yields "Hardware" then
     * "Hardware\Printer".
     */
    static void addEntriesTo(List<LocalizedKey> result, List<Entry> entries, String prefix) {
        for (Entry e : entries) {
            String displayName = prefix + e.getDisplayName();
            result.add(new LocalizedKey(displayName, displayName));
            addEntriesTo(result, e.getChildren(), displayName + "\\");
        }
    }
}
