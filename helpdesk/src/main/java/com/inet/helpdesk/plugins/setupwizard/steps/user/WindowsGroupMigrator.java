package com.inet.helpdesk.plugins.setupwizard.steps.user;

import com.inet.helpdesk.plugins.setupwizard.migrators.database.DatabaseConnectionFactory;
import com.inet.helpdesk.plugins.setupwizard.migrators.database.HdDatabaseCheck;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.usersandgroups.api.user.BaseUserManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Migrate the Windowsgroup names to roles with the following key: {@link BaseUserManager#ROLES_KEY}
 */
public class WindowsGroupMigrator {

    /**
     * Migrate the WindowsGroupNames of every user account and store them in the Role Format
     *
     * @param connectionFactory used to connect the migration database
     * @return boolean if changes where made
     * @throws SQLException if any sql error occurs while reading from the database
     */
    public static boolean migrateWindowsGroups(DatabaseConnectionFactory connectionFactory) throws SQLException, ClassNotFoundException {

        // A missing table returns false and writes nothing; a failure while checking for it is thrown.
        if (!windowsGroupTableExists(connectionFactory)) {
            SetupLogger.LOGGER.info("[Username to UserID] no Table tblUserWindowsGroups exists - nothing to migrate");
            return false;
        }
        SetupLogger.LOGGER.info("[Username to UserID] Migrate WindowsGroupNames");

        try (Connection connection = connectionFactory.getConnectionFromCurrentConfiguration()) {
            UserManager m = UserManager.getInstance();
            // One connection is shared by the per-user queries for all user accounts.
            for (Iterator<GUID> it = m.getIteratorOverUserAccountIDs(); it.hasNext(); ) {
                GUID userID = it.next();

                Set<String> windowsGroups = loadWindowsGroups(userID, connection);
                // Users without groups keep whatever roles data they already had.
                if (windowsGroups.isEmpty()) {
                    continue;
                }

                String developerName = "system";
                Map<String, Set<String>> roleContainer = new HashMap<>();
                // Groups are stored under the single key "system", giving JSON such as
                // {"system":["Admins","Sales"]}.
                roleContainer.put(developerName, windowsGroups);

                String json = new Json().toJson(roleContainer);

                byte[] rolesJson = json.getBytes(StandardCharsets.UTF_8);
                // This replaces anything already stored under ROLES_KEY for this user.
                m.storeBinaryData(userID, BaseUserManager.ROLES_KEY, new ByteArrayInputStream(rolesJson));
            }
        }
        // Returns true whenever the table exists, even if no user had any groups.
        return true;
    }

    /**
     * Load the windows group names with current UserID
     * @param userID current
     * @param connection of the query
     */
    private static Set<String> loadWindowsGroups(GUID userID, Connection connection) throws SQLException, ClassNotFoundException {

        String sqlStatement = "SELECT WindowsGroup FROM tblUserWindowsGroups WHERE UsrID = ?";
        // A set drops duplicate group rows and does not keep their order.
        Set<String> windowsGroups = new HashSet<>();

        try (PreparedStatement stm = connection.prepareStatement(sqlStatement)) {
            // The GUID is bound in its string form to match UsrID.
            stm.setString(1, userID.toString());

            try (ResultSet result = stm.executeQuery()) {
                while (result.next()) {
                    windowsGroups.add(result.getString(1));
                }
            }
        }
        return windowsGroups;
    }

    private static boolean windowsGroupTableExists(DatabaseConnectionFactory connectionFactory) throws SQLException, ClassNotFoundException {
        return HdDatabaseCheck.tableExists(connectionFactory, "tblUserWindowsGroups");
    }

}
