package com.inet.helpdesk.core.ticketmanager.fields.usergroup;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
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
 * Tool for get information of userclass
 */
public class UserClassManager extends GenericFieldsManager<UserClassVO> {

    private static final String LIST_SUPERVISORS = "SELECT UsrID, BgrID, ImpName FROM tblBGSuperUser";

    private static final String REMOVE_SUPERVISOR_FROM_LIST = "DELETE FROM tblBGSuperUser WHERE UsrID = ? AND BgrID = ?";

    private static final String UPDATE_SUPERVISOR_SOURCE = "UPDATE tblBGSuperUser SET ImpName = ? WHERE UsrID = ? AND BgrID = ?";

    private static final String INSERT_SUPERVISOR = "INSERT INTO tblBGSuperUser(UsrID,BgrID,ImpName) VALUES(?, ?, ?)";

    /**
     * Created eagerly when the class loads. The constructor is package-private, so other code in
     * this package can build further instances.
     */
    private static UserClassManager manager = new UserClassManager();

    /**
     * The key is the user id, and each list holds that user's memberships. Writes go through the
     * database first and only then change this map.
     */
    private Map<Integer, List<SupervisorMemberShip>> supervisorToGroup = new HashMap<>();

    /**
     * default constructor
     */
    UserClassManager() {
        super(UserClassVO.class, "tblBenutzerGruppe");
    }

    /**
     * @return instance of UserClassManager
     */
    public static UserClassManager getInstance() {
        return manager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void addDefaultData(Map<Integer, UserClassVO> map) {
        super.addDefaultData(map);
        // The new map is filled completely before it replaces the old one. If the query throws,
        // the previous memberships stay in place.
        Map<Integer, List<SupervisorMemberShip>> newSupervisorToGroup = new HashMap<>();
        ConnectionFactory factory = ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class);
        try (Connection con = factory.getConnection();
                Statement stm = con.createStatement();
                ResultSet rs = stm.executeQuery(LIST_SUPERVISORS)) {
            while (rs.next()) {
                int userID = rs.getInt(1);
                int groupID = rs.getInt(2);
                String importName = rs.getString(3);
                // Several rows for one user are collected into that user's single list.
                List<SupervisorMemberShip> groups = newSupervisorToGroup.get(userID);
                if (groups == null) {
                    groups = new ArrayList<>();
                    newSupervisorToGroup.put(userID, groups);
                }
                groups.add(new SupervisorMemberShip(userID, groupID, importName));
            }
        } catch (SQLException e1) {
            throw new IllegalStateException(e1);
        }
        this.supervisorToGroup = newSupervisorToGroup;
    }

    /**
     * Get a list of all non deleted userclasses where the user is a supervisor
     *
     * @param userID id of the user
     * @return list of all non deleted userclasses where the requesting user is a supervisor
     */
    @Nonnull
    public List<UserClassVO> getTeamsWhereUserIsSupervisor(GUID userID) {
        return getTeamsWhereUserIsSupervisor(HDUsersAndGroups.getUserID(userID));
    }

    /**
     * Get a list of all non deleted userclasses where the user is a supervisor
     *
     * @param userID id of the user
     * @return list of all non deleted userclasses where the requesting user is a supervisor
     */
    @Nonnull
    public List<UserClassVO> getTeamsWhereUserIsSupervisor(int userID) {
        checkInitialization();
        List<SupervisorMemberShip> groupMemberShips = this.supervisorToGroup.get(userID);

        if (groupMemberShips == null) {
            // A new mutable list is returned on each call, so callers may modify it without
            // touching the cache.
            return new ArrayList<>(0);
        }

        // Memberships whose team no longer resolves, or is deleted, are left out of the result but
        // kept in the map.
        return groupMemberShips.stream() //
                               .map(gms -> get(gms.getTeamID())) //
                               .filter(g -> g != null && !g.isDeleted()) //
                               .collect(Collectors.toList());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getIcon(int id, int size) {
        UserClassVO userGroup = get(id);
        if (userGroup != null && !userGroup.isDeleted()) {
            return resolveImageURL("benutzergr_16.gif", size);
        }
        // An unknown id and a deleted group both get the delete icon.
        return resolveImageURL("delete_16.gif", size);
    }

    /**
     * @return a list of all supervisor memberships
     */
    public List<SupervisorMemberShip> getAllSupervisorMemberShips() {
        checkInitialization();
        // The list itself is new, but its elements are the cached membership objects.
        List<SupervisorMemberShip> supervisorGroupMemberShips = new ArrayList<>();
        for (Map.Entry<Integer, List<SupervisorMemberShip>> userMemberShips : this.supervisorToGroup.entrySet()) {
            supervisorGroupMemberShips.addAll(userMemberShips.getValue());
        }
        return supervisorGroupMemberShips;
    }

    /**
     * Add a supervisor membership to the team or update its source
     *
     * @param userID id of the user
     * @param teamID id of the team
     * @param source the source information
     */
    public void addOrUpdateSupervisorMemberShip(int userID, int teamID, String source) {
        checkInitialization();
        List<SupervisorMemberShip> userSupervisorMemberShips = this.supervisorToGroup.get(userID);
        if (userSupervisorMemberShips == null) {
            userSupervisorMemberShips = new ArrayList<>();
            this.supervisorToGroup.put(userID, userSupervisorMemberShips);
        }
        for (SupervisorMemberShip sms : userSupervisorMemberShips) {
            if (sms.getTeamID() == teamID && sms.getUserID() == userID) {
                // The same source counts as a duplicate, and null and "" are treated alike. For
                // example, stored null and passed "" only logs a warning and writes nothing.
                if ((!empty(source) && source.equals(sms.getSource()))
                    || (empty(source) && empty(sms.getSource()))) {
                    HDLogger.warn("Supervisor Membership already defined " + userID + " from group " + teamID + " source "
                        + source);
                    return;
                }
                // The source differs, so the row is updated. The cached source changes only after
                // execute succeeds.
                ConnectionFactory factory = ServerPluginManager.getInstance()
                                                               .getSingleInstance(ConnectionFactory.class);
                try (Connection con = factory.getConnection();
                        PreparedStatement pst = con.prepareStatement(UPDATE_SUPERVISOR_SOURCE)) {
                    pst.setString(1, source);
                    pst.setInt(2, userID);
                    pst.setInt(3, teamID);
                    pst.execute();
                    sms.source = source;
                    return;
                } catch (SQLException e1) {
                    throw new IllegalStateException(e1);
                }
            }
        }
        // No membership exists for this team yet. The cache list is appended only after the insert
        // succeeds.
        ConnectionFactory factory = ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class);
        try (Connection con = factory.getConnection(); PreparedStatement pst = con.prepareStatement(INSERT_SUPERVISOR)) {
            pst.setInt(1, userID);
            pst.setInt(2, teamID);
            pst.setString(3, source);
            pst.execute();
            userSupervisorMemberShips.add(new SupervisorMemberShip(userID, teamID, source));
        } catch (SQLException e1) {
            throw new IllegalStateException(e1);
        }
    }

    /**
     * Remove a certain team from supervisoring
     *
     * @param userID id of a user
     * @param teamID if of the team
     */
    public void removeSupervisorMemberShip(int userID, int teamID) {
        checkInitialization();
        List<SupervisorMemberShip> userSupervisorMemberShips = this.supervisorToGroup.get(userID);
        if (userSupervisorMemberShips != null) {
            for (SupervisorMemberShip sms : userSupervisorMemberShips) {
                // Only the first membership for the team is removed. Returning right after remove
                // keeps the loop from iterating a modified list.
                if (sms.getTeamID() == teamID) {
                    ConnectionFactory factory = ServerPluginManager.getInstance()
                                                                   .getSingleInstance(ConnectionFactory.class);
                    try (Connection con = factory.getConnection();
                            PreparedStatement pst = con.prepareStatement(REMOVE_SUPERVISOR_FROM_LIST)) {
                        pst.setInt(1, userID);
                        pst.setInt(2, teamID);
                        pst.execute();
                        userSupervisorMemberShips.remove(sms);
                        return;
                    } catch (SQLException e1) {
                        throw new IllegalStateException(e1);
                    }
                }
            }
        }
        // Reached when the user has no membership for the team. It only logs and does not throw.
        HDLogger.error("Could not remove Supervisor " + userID + " from team " + teamID);
    }

    /**
     * Tests if a string is null or empty
     *
     * @param value the string to test
     * @return true if value is null, or has a length of 0
     */
    private static boolean empty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * Collectors.toMap throws on a duplicate id and on a null display value.
     */
    public Map<Integer, String> getAllDisplayNames(boolean onlyActiveEntries) {
        return getAll(onlyActiveEntries).stream()
                                        .collect(Collectors.toMap(g -> g.getId(), FieldVO::getDisplayValue));
    }

    /**
     * Supervisor membership of a user in a team
     */
    public class SupervisorMemberShip {
        private int userID;

        private int teamID;

        private String source;

        /**
         * @param userID the id of the user
         * @param teamID the id of the requesting team
         * @param source the source information
         */
        private SupervisorMemberShip(int userID, int teamID, String source) {
            this.userID = userID;
            this.teamID = teamID;
            this.source = source;
        }

        /**
         * @return the id of the user connected
         */
        public int getUserID() {
            return userID;
        }

        /**
         * @return th id of requested team
         */
        public int getTeamID() {
            return teamID;
        }

        /**
         * @return the source information
         */
        public String getSource() {
            return source;
        }
    }

    /**
     * Get all supervisor assigned to team.
     *
     * @param teamId id of the userclass
     * @return a list of all supervisor memberships of the team
     */
    public List<SupervisorMemberShip> getSupervisorsOf(int teamId) {
        checkInitialization();
        List<SupervisorMemberShip> result = new ArrayList<>();
        // This scans every user's memberships, so the cost grows with the total number of
        // memberships.
        for (Map.Entry<Integer, List<SupervisorMemberShip>> userMemberShips : this.supervisorToGroup.entrySet()) {
            for (SupervisorMemberShip m : userMemberShips.getValue()) {
                if (m.getTeamID() == teamId) {
                    result.add(m);
                }
            }
        }
        return result;
    }

    /**
     * This will removed all memberships for a user. For example this should happened, if a supervisor user will be
     * removed.
     *
     * @param userID the user id
     */
    public void cleanUpSuperVisors(int userID) {
        if (userID == -1) {
            return;
        }
        // This goes through getTeamsWhereUserIsSupervisor, so memberships of deleted or unresolved
        // teams are not removed here.
        List<UserClassVO> list = getTeamsWhereUserIsSupervisor(userID);
        // Each team is removed in its own delete. An SQLException part way through leaves the
        // earlier removals in effect.
        list.stream().forEach(team -> {
            removeSupervisorMemberShip(userID, team.getId());
        });
    }

}
