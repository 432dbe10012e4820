package com.inet.helpdesk.plugins.setupwizard.migrators.addons;

import com.inet.helpdesk.shared.util.AddonPropertiesUtils;
import com.inet.helpdesk.shared.util.UtilityFunctions;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Loads the AddonConfigList from the tblOptionen table.
 *
 */
public class AddonConfigReader {

    /**
     * @param connection JDBC connection to the database from which addon config data shall be
     *                   read. Must not be {@code null}.
     * @return AddonConfigList with the configuration.
     *         May be empty but cannot be {@code null}.
     * @throws SQLException if an error occurs during reading addons config from the database.
     */
    public AddonConfigList loadAddonConfig(Connection connection) throws SQLException {
        if (connection == null) {
            throw new IllegalArgumentException("connection must not be null");
        }

        try (Statement selectAddonConfigStatement = connection.createStatement();
             ResultSet addonConfigResultSet = selectAddonConfigStatement.executeQuery("SELECT Config FROM tblOptionen")) {

            // Only the first row of tblOptionen is read, and the result of next() is not checked.
            addonConfigResultSet.next();
            String serializedAddonConfig = addonConfigResultSet.getString(1);

            // A null Config column gives an empty list instead of null, as the method contract
            // requires.
            if (serializedAddonConfig == null) {
                return new AddonConfigList();
            }

            // getBytes() encodes the stored text with the platform default charset before it is
            // parsed as properties.
            return AddonPropertiesUtils.createAddonConfigurationFrom(UtilityFunctions.loadConfigProperties(serializedAddonConfig.getBytes()));
        }
    }
}
