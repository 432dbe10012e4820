package com.inet.helpdesk.core.ticketmanager.fields.usergroup;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;

import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Manager for User Groups
 */
public class UserGroupVOManager extends GenericFieldsManager<UserGroupVO>
{
    /**
     * Columns are read by position: 1 is the user, 2 is the group and 3 is the import name.
     */
    private static final String LIST_SUPERVISORS = "SELECT UsrID, BgrID, ImpName FROM tblBGSuperUser";

    private static final String REMOVE_SUPERVISOR_FROM_LIST = "DELETE FROM tblBGSuperUser WHERE UsrID = ? AND BgrID = ?";

    private static final String UPDATE_SUPERVISOR_SOURCE = "UPDATE tblBGSuperUser SET ImpName = ? WHERE UsrID = ? AND BgrID = ?";

    private static final String INSERT_SUPERVISOR = "INSERT INTO tblBGSuperUser(UsrID,BgrID,ImpName) VALUES(?, ?, ?)";

    /**
     * This eager singleton is the only instance getInstance returns.
     */
    private static UserGroupVOManager manager = new UserGroupVOManager();

    /**
     * Supervisor memberships grouped by int user ID. addDefaultData replaces the whole map, and
     * the add/remove methods mutate it in place.
     */
    private Map<Integer, List<SupervisorMemberShip>> supervisorToGroup = new HashMap<>();

    /**
     * Create a new UserGroupVOManager
     */
    UserGroupVOManager()
    {
        super(UserGroupVO.class, "tblBenutzerGruppe");
    }

    /**
     * Get the instance of this manager
     *
     * @return the instance
     */
    public static UserGroupVOManager getInstance()
    {
        return manager;
    }

    @Override
    protected void addDefaultData( Map<Integer, UserGroupVO> map ) {
        // Base data loads first. The field is assigned only after the whole table is read, so an
        // SQLException leaves the previous map in place and is rethrown unchecked.
        super.addDefaultData( map );
        Map<Integer, List<SupervisorMemberShip>> newSupervisorToGroup = new HashMap<>();
        ConnectionFactory factory = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
        try (Connection con = factory.getConnection();
                Statement stm = con.createStatement();
                ResultSet rs = stm.executeQuery( LIST_SUPERVISORS ); ) {
            while ( rs.next() ) {
                int userID = rs.getInt( 1 );
                int groupID = rs.getInt( 2 );
                String importName = rs.getString( 3 );
                // A user supervising several groups gets one list holding all of that user's
                // memberships.
                List<SupervisorMemberShip> groups = newSupervisorToGroup.get( userID );
                if (groups == null) {
                    groups = new ArrayList<>();
                    newSupervisorToGroup.put( userID, groups );
                }
                groups.add( new SupervisorMemberShip( userID, groupID, importName ) );
            }
        } catch (SQLException e) {
            throw new IllegalStateException( e );
        }
        supervisorToGroup = newSupervisorToGroup;
    }

    /**
     * Find all groups where the user is a supervisor.
     * <p>
     *
     * @param userID the userID
     * @return a list of groups, never null
     */
    @Nonnull
    public List<UserGroupVO> getGroupsWhereUserIsSupervisor( GUID userID )
    {
        // Converts the GUID to the internal int user ID and then delegates.
        return getGroupsWhereUserIsSupervisor(HDUsersAndGroups.getUserID( userID ));
    }

    /**
     * Find all groups where the user is a supervisor.
     * <p>
     *
     * @param userID the userID
     * @return a list of groups, never null
     */
    @Nonnull
    public List<UserGroupVO> getGroupsWhereUserIsSupervisor( int userID )
    {
        checkInitialization();

        List<SupervisorMemberShip> groupMemberShips = supervisorToGroup.get( userID );
        if (groupMemberShips == null) {
            // Returns a new empty list rather than null.
            return new ArrayList<>(0);
        }
        // Memberships that point to unknown or deleted groups are left out.
        return groupMemberShips.stream().map( gms -> get(gms.getGroupID()) ).filter( g -> g!=null && !g.isDeleted() ).collect( Collectors.toList());
    }

    @Override
    public URL getIcon( int id, int size ) {
        UserGroupVO userGroup= get(id);
        // Unknown and deleted groups both get the delete icon.
        if (userGroup == null || userGroup.isDeleted()) {
            return resolveImageURL("delete_16.gif", size);
        }

        return resolveImageURL("benutzergr_16.gif", size);
    }

    /**
     * Get the Supervisor-Group-Mappings. All SupervisorMemberShips will contain the import-source.
     *
     * @return a list of all SupervisorGroupMemberShip
     */
    public List<SupervisorMemberShip> getAllSupervisorMemberShips() {
        checkInitialization();
        // The returned list is new, but it holds the same membership objects as the cache.
        List<SupervisorMemberShip> supervisorGroupMemberShips = new ArrayList<>();
        for (Map.Entry<Integer, List<SupervisorMemberShip>> userMemberShips : supervisorToGroup.entrySet()) {
            supervisorGroupMemberShips.addAll( userMemberShips.getValue() );
        }
        return supervisorGroupMemberShips;
    }

    /**
     * Add or update an supervisor membership to a group
     * @param userID the userID
     * @param groupID the groupID
     * @param source the source -or null if defined by the user
     */
    public void addOrUpdateSupervisorMemberShip(int userID, int groupID, String source) {
        checkInitialization();
        // The empty list is cached before any database write, so it stays even if the insert below
        // fails.
        List<SupervisorMemberShip> userSupervisorMemberShips = supervisorToGroup.get( userID );
        if (userSupervisorMemberShips == null) {
            userSupervisorMemberShips = new ArrayList<>();
            supervisorToGroup.put( userID, userSupervisorMemberShips );
        }
        for (SupervisorMemberShip sms : userSupervisorMemberShips) {
            if (sms.getGroupID() == groupID && sms.getUserID() == userID) { // Redundant
                // Null and "" count as the same source. An identical membership is only logged and
                // left unchanged.
                if ((!empty(source)&& source.equals( sms.getSource()))|| (empty(source)&&empty(sms.getSource())) ) {
                    HDLogger.warn("Supervisor Mebership already defined "+userID+" from group "+groupID+" source "+source);
                    return;
                }
                // Change source -while it is stored in the database.
                ConnectionFactory factory = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
                // A matching user and group with a different source updates the row first and the
                // cached object after that. On failure the cache keeps the old source.
                try (Connection con = factory.getConnection();
                        PreparedStatement pst = con.prepareStatement(  UPDATE_SUPERVISOR_SOURCE ) ) {
                    pst.setString( 1, source );
                    pst.setInt( 2, userID );
                    pst.setInt( 3, groupID );
                    pst.execute();
                    sms.source = source;
                    return;
                } catch (SQLException e) {
                    throw new IllegalStateException( e );
                }

            }
        }
        // With no existing membership, the row is inserted and cached only after execute succeeds.
        ConnectionFactory factory = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
        try (Connection con = factory.getConnection();
                PreparedStatement pst = con.prepareStatement( INSERT_SUPERVISOR ) ) {
            pst.setInt( 1, userID );
            pst.setInt( 2, groupID );
            pst.setString( 3, source );
            pst.execute();

            userSupervisorMemberShips.add( new SupervisorMemberShip(userID, groupID, source )  );
        } catch (SQLException e) {
            throw new IllegalStateException( e );
        }
    }

    /**
     * Remove a supervisor membership to a group
     * @param userID the userID
     * @param groupID the groupID
     */
    public void removeSupervisorMemberShip(int userID, int groupID) {
        checkInitialization();
        List<SupervisorMemberShip> userSupervisorMemberShips = supervisorToGroup.get( userID );
        if (userSupervisorMemberShips != null) {
            for (SupervisorMemberShip sms : userSupervisorMemberShips) {
                // Only the group is compared because the list already belongs to this user. The
                // method returns right after removing, so iteration never continues over the
                // changed list.
                if (sms.getGroupID() == groupID) {
                    ConnectionFactory factory = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
                    try (Connection con = factory.getConnection();
                            PreparedStatement pst = con.prepareStatement( REMOVE_SUPERVISOR_FROM_LIST ) ) {
                        pst.setInt( 1, userID );
                        pst.setInt( 2, groupID );
                        pst.execute();
                        userSupervisorMemberShips.remove(sms);
                        return;
                    } catch (SQLException e) {
                        throw new IllegalStateException( e );
                    }
                }
            }
        }
        // This is reached when no cached membership matches, and nothing is deleted from the
        // database in that case.
        HDLogger.error("Could not remove Supervisor "+userID+" from group "+groupID);
    }


    /**
     * Whitespace-only strings do not count as empty.
     */
    private static boolean empty(String value) {
        return  value == null || value.length()==0;
    }


    /**
     * Supervisor of a group
     */
    public class SupervisorMemberShip {

        private int userID;

        private int groupID;

        /**
         * source is the only field changed after creation, and only by
         * addOrUpdateSupervisorMemberShip.
         */
        private String source;

        /**
         * The constructor is private, so only the enclosing manager creates memberships.
         */
        private SupervisorMemberShip( int userID, int groupID, String source )
        {
            this.userID = userID;
            this.groupID = groupID;
            this.source = source;
        }

        /**
         * Use getUserID(userID) to get the UserObject
         *
         * @return the userID.
         */
        public int getUserID() {
            return userID;
        }

        /**
         * Use get( getGroupID() )to get the Group
         *
         * @return the groupID.
         */
        public int getGroupID() {
            return groupID;
        }

        /**
         * The source used to determine if the user supervises this group
         *
         * @return null if the user is supervisor, if the supervisor ship is generated from a import it is the importID,
         *         if the source is csv import it is "csv"
         */
        public String getSource() {
            return source;
        }

    }
}
