/*
 * Reads and writes single rows of tblBenutzerGruppe for remote callers, and lists group display
 * names from the in-memory Usergroup cache held by the OpenOrderController. getUserGroupData and
 * updateUserGroupData each open a connection per call and map the row to a UserGroupDataSet
 * through getUserGroupFromResultSet. Both log any failure and rethrow it as an IOException. After
 * a write the controller's Usergroup attribute is refreshed or registered and a change flag is
 * raised so clients reload; updateCache raises only the flag. getRemoteInterface names the
 * interface this handler serves.
 */
package com.inet.helpdesk.data;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.servlets.rpc.ProxyPacketHandler;
import com.inet.helpdesk.shared.communication.UserGroupDataAccess;
import com.inet.helpdesk.shared.model.UserGroupDataSet;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import srv.ServerUtilities;
import srv.controller.OpenOrderController;
import srv.controller.ticket.attributes.AttributeCache;
import srv.controller.ticket.attributes.Usergroup;
import srv.controller.ticket.attributes.factory.UserGroupFactory;

/**
 * Server implementation of the {@link UserGroupDataAccess} interface.
 */
public class UserGroupDataAccessImpl extends ProxyPacketHandler implements UserGroupDataAccess
{

    /**
     * Selects one row by key; SELECT * also makes the result set usable for updates and inserts on
     * the same columns.
     */
    private static final String USER_GROUP_SELECT = "SELECT * FROM tblBenutzerGruppe WHERE BgrID = ?";

    /**
     * Column names shared by reading and writing, so both stay in step.
     */
    private static final String NAME = "GroupName";
    private static final String KEY = "BgrID";
    private static final String DELETED = "geloescht";
    private static final String PRIORITY = "SLA_PriID";
    private static final String DEFAULT_RESOURCE = "ResID";

    private final ConnectionFactory connectionFactory;

    private final OpenOrderController controller;

    /**
     * Constructor
     *
     * @param controller this controller stores the in-memory data
     * @param connectionFactory the connection factory
     */
    public UserGroupDataAccessImpl( OpenOrderController controller, ConnectionFactory connectionFactory )
    {
        this.connectionFactory = connectionFactory;
        this.controller = controller;
    }

    @Override
    public UserGroupDataSet getUserGroupData( int key )
        throws IOException
    {
        PreparedStatement pst = null;
        ResultSet rs = null;
        try
        {
            // The connection is closed by try-with-resources; statement and result set are closed
            // in finally by close.
            try( Connection con = connectionFactory.getConnection() )
            {
                pst = con.prepareStatement( USER_GROUP_SELECT );
                pst.setInt( 1, key );
                rs = pst.executeQuery();
                rs.next();

                return getUserGroupFromResultSet( rs );
            }
        }
        catch( Exception ex )
        {
            HDLogger.error( ex );
            // Only the message of the original exception is carried into the IOException.
            throw new IOException( ex.getMessage() );
        }
        finally
        {
            close( pst, rs );
        }
    }

    @Override
    public Map<Integer, String> getAllDisplayNames( boolean onlyActiveEntries )
        throws IOException
    {
        // Served entirely from the controller's cache, without database access.
        AttributeCache<Usergroup> cache = controller.getCache( Usergroup.class );
        Map<Integer, String> map = new HashMap<>();
        for( int id : cache.getAllKeys() )
        {
            Usergroup group = cache.get( id );
            // With onlyActiveEntries false every non-null cached group is included; with true only
            // groups whose isValid returns true.
            if( group != null && ( !onlyActiveEntries || group.isValid() ) )
            {
                map.put( group.getKey(), group.getDisplayValue() );
            }
        }
        // Callers receive a read-only view of the map.
        return Collections.unmodifiableMap( map );
    }

    @Override
    public Class<?> getRemoteInterface()
    {
        return UserGroupDataAccess.class;
    }

    @Override
    public UserGroupDataSet updateUserGroupData( UserGroupDataSet data )
        throws IOException
    {
        PreparedStatement pst = null;
        ResultSet rs = null;
        try
        {
            try( Connection con = connectionFactory.getConnection() )
            {
                // Scroll-sensitive and updatable so the same result set can update an existing row
                // or insert a new one, then be read back.
                pst = con.prepareStatement( USER_GROUP_SELECT, ResultSet.TYPE_SCROLL_SENSITIVE,
                                            ResultSet.CONCUR_UPDATABLE );
                pst.setInt( 1, data.getBgrId() );
                rs = pst.executeQuery();
                // A BgrId of 12 updates row 12, while -1 or lower means a new group and moves the
                // cursor to the insert row.
                if( data.getBgrId() > -1 )
                {
                    rs.next();
                }
                else
                {
                    rs.moveToInsertRow();
                }

                // The same four columns are written for both cases; BgrID itself is not set here.
                rs.updateString( NAME, data.getName() );
                rs.updateInt( PRIORITY, data.getSlaPriority() );
                rs.updateInt( DELETED, data.isDeleted() ? 1 : 0 );
                rs.updateInt( DEFAULT_RESOURCE, data.getResId() );
                if( data.getBgrId() > -1 )
                {
                    // After the update, the existing cached Usergroup is refreshed from the same
                    // result set.
                    rs.updateRow();
                    new UserGroupFactory().createAttributeFromResult( controller.getAttribute( Usergroup.class, rs ),
                                                                      rs, false );
                }
                else
                {
                    // After the insert, last() moves the cursor off the insert row before the row
                    // is handed to the controller and read back.
                    rs.insertRow();
                    rs.last();
                    controller.getAttribute( Usergroup.class, rs );
                }

                // notify client that the user groups have changed
                ServerUtilities.conti.setChanged( 8, false );

                // The returned data set is read from the result set after the write.
                return getUserGroupFromResultSet( rs );
            }
        }
        catch( Exception ex )
        {
            HDLogger.error( ex );
            throw new IOException( ex.getMessage() );
        }
        finally
        {
            close( pst, rs );
        }
    }

    @Override
    public void updateCache()
        throws IOException
    {
        // Failures are only logged; this method never throws despite its signature.
        try
        {
            // notify client that the user groups have changed
            ServerUtilities.conti.setChanged( 8, false );
        }
        catch( Exception ex )
        {
            HDLogger.error( ex );
        }
    }

    /**
     * Maps the current row; any non-zero geloescht value counts as deleted.
     */
    private static UserGroupDataSet getUserGroupFromResultSet( ResultSet rs )
        throws SQLException
    {
        UserGroupDataSet userGroup = new UserGroupDataSet();

        userGroup.setBgrId( rs.getInt( KEY ) );
        userGroup.setName( rs.getString( NAME ) );
        userGroup.setDeleted( rs.getInt( DELETED ) != 0 );
        userGroup.setSlaPriority( rs.getInt( PRIORITY ) );
        userGroup.setResId( rs.getInt( DEFAULT_RESOURCE ) );
        return userGroup;
    }

    /**
     * Closes the result set before the statement; each close is tried on its own and errors are
     * swallowed, so a failed result-set close does not skip the statement.
     */
    private static void close( PreparedStatement pst, ResultSet rs )
    {
        if( rs != null )
        {
            try
            {
                rs.close();
            }
            catch( Throwable t )
            {
                // ignore
            }
        }
        // close statement
        if( pst != null )
        {
            try
            {
                pst.close();
            }
            catch( Throwable t )
            {
                // ignore
            }
        }
    }

}
