/*
 * Maps custom ticket and user fields to their FreifeldSourceType and reads the select settings
 * configured for them. getEditInformation decides whether a field is a select for a user. getData
 * builds its options from a stored query and, for auftrag3, from marked lines of the user's
 * location record. Both use the same marker rule, so auftrag3 becomes a select for a user whose
 * location has marked lines even without a configured setting. SQL errors are logged, never
 * thrown, and leave fewer or no options.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigValue;
import com.inet.field.Field;
import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.helpdesk.plugins.setupwizard.migrators.fieldsettings.sqlselect.FreifeldSourceType;
import com.inet.helpdesk.plugins.setupwizard.migrators.fieldsettings.sqlselect.FreifeldSetting;
import com.inet.helpdesk.plugins.setupwizard.migrators.fieldsettings.sqlselect.FreifeldSettingList;
import com.inet.helpdesk.plugins.setupwizard.migrators.fieldsettings.sqlselect.FreifeldType;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.UserAccount;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Access methods for freifelder settings
 */
@InternalApi
public class CustomFieldDefinitionEditInformations {

    /**
     * Configured settings, scanned linearly by source type in both lookups.
     */
    private static final ConfigValue<FreifeldSettingList> FREIFELDER = new ConfigValue<>(HDConfigKeys.FREIFELDER);

    /**
     * Get the setting for a field
     * 
     * @param account the current user account
     * @param field the related field
     * @return the setting or null
     */
    public static FreifeldSetting getEditInformation(UserAccount account, Field<?> field) {
        // A field with no mapped source type gives null here, which matches no setting and is not
        // auftrag3, so the result is null.
        return getEditInformation(account, getCorrespondingFreifeld(field));
    }

    /**
     * Get the setting for a {@link Freifeld}
     * 
     * @param account the current user account
     * @param freifeld the related field
     * @return the setting or null
     */
    @SuppressWarnings("resource")
    public static FreifeldSetting getEditInformation(UserAccount account, FreifeldSourceType freifeld) {
        FreifeldSettingList list = FREIFELDER.get();
        FreifeldSetting currentSetting = null;
        // If several entries share a source type, the last one wins.
        for (FreifeldSetting freifeldSetting : list) {
            if (freifeldSetting.getFreifeld().equals(freifeld)) {
                currentSetting = freifeldSetting;
            }
        }

        // Only auftrag3 without a configured setting falls back to the location entries of the
        // user.
        if (currentSetting == null && freifeld == FreifeldSourceType.auftrag3) {
            ServerPluginManager spm = ServerPluginManager.getInstance();
            ConnectionFactory connectionFactory = spm.getSingleInstance(ConnectionFactory.class);
            Connection con = null;
            PreparedStatement stm = null;
            ResultSet rs = null;
            boolean hasEntries = false;
            try {
                con = connectionFactory.getConnection();
                // A null account is no supporter and skips the query, so hasEntries stays false
                // and the result is null.
                boolean isSupporter = account == null ? false : HDUsersAndGroups.isSupporter(account);
                Predicate<String> predicate = new Predicate<String>() {
                    @Override
                    public boolean test(String line) {
                        // Lines starting with "#" count for everyone and lines starting with "*"
                        // only for supporters. For example "#Room 1", "*Server room", "other" give
                        // a supporter two entries, other users one, and "other" never counts.
                        return (isSupporter && line.startsWith("*")) || line.startsWith("#");
                    }
                };
                if (account != null) {
                    stm = con.prepareStatement("SELECT Werte FROM tblGebaeude WHERE GebID=?");
                    stm.setInt(1, account.getValue(HDUsersAndGroups.FIELD_LOCATION_ID));
                    rs = stm.executeQuery();
                    if (rs.next()) {
                        String gebTxt = rs.getString(1);
                        if (gebTxt != null) {
                            // Only existence matters, so the search stops at the first marked
                            // line.
                            hasEntries = Arrays.stream(gebTxt.split("\\n")).filter(predicate).findAny().isPresent();
                        }
                    }
                }
            } catch (SQLException e) {
                // On a database error hasEntries stays false, so no setting is returned.
                HDLogger.error(e);
            } finally {
                // Each resource is closed in its own try, so a failure to close one still lets the
                // others close; any Throwable is ignored.
                try {
                    if (rs != null) {
                        rs.close();
                    }
                } catch (Throwable ignore) {
                }
                try {
                    if (stm != null) {
                        stm.close();
                    }
                } catch (Throwable ignore) {
                }
                try {
                    if (con != null) {
                        con.close();
                    }
                } catch (Throwable ignore) {
                }
            }
            if (hasEntries) {
                // A setting built from the source type alone, enough for callers to treat the
                // field as a select.
                currentSetting = new FreifeldSetting(freifeld);
            }
        }

        return currentSetting;
    }

    /**
     * Get the edit information for a field
     *
     * @param account the account for that the infortmation should be returned
     * @param field the field for that the information should be returned
     * @param addEmpty add empty value is needed (only for non multi select)
     * @return the data
     */
    public static SelectOptionResult getData(UserAccount account, Field<?> field, boolean addEmpty) {
        return getData(account, getCorrespondingFreifeld(field), addEmpty);
    }

    /**
     * Get the edit information for a field
     * 
     * @param account the account for that the information should be returned
     * @param freifeld the field for that the information should be returned
     * @param addEmpty add empty value is needed (only for non multi select)
     * @return the data
     */
    @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "SQL ist provided internally and is hard coded.")
    public static SelectOptionResult getData(UserAccount account, FreifeldSourceType freifeld, boolean addEmpty) {
        ArrayList<SelectOption> options = new ArrayList<>();

        FreifeldSettingList list = FREIFELDER.get();
        FreifeldSetting currentSetting = null;
        for (FreifeldSetting freifeldSetting : list) {
            if (freifeldSetting.getFreifeld().equals(freifeld)) {
                currentSetting = freifeldSetting;
            }
        }
        if (currentSetting != null) {
            String db = currentSetting.getDatabase();
            String command = currentSetting.getQueryName();
            // Multi selects get no empty entry even when addEmpty is set.
            boolean allowMulti = currentSetting.getFreifeldType() == FreifeldType.Multi;
            ConnectionFactory factory = ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class);
            // The empty option is added first so a single select can be cleared.
            if (addEmpty && !allowMulti) {
                options.add(new SelectOption("", ""));
            }
            // The query text is looked up by ID in tblQueries on the default connection and then
            // run on the connection for the setting's database.
            try (Connection con = factory.getConnection();
                    PreparedStatement pst = con.prepareStatement("SELECT Abfrage FROM tblQueries WHERE AbfrageID = ?");) {
                pst.setString(1, command);
                try (ResultSet rs = pst.executeQuery();) {
                    if (!rs.next()) {
                        HDLogger.warn("Query '" + command + "' not found for field " + freifeld.name());
                        // If the stored query is missing, no query options are added. The auftrag3
                        // location entries are still added below.
                    } else {
                        String query = rs.getString("Abfrage");
                        try (Connection c2 = factory.getConnection(db); PreparedStatement pstQuery = c2.prepareStatement(query);
                                ResultSet rsQuery = pstQuery.executeQuery()) {
                            while (rsQuery.next()) {
                                // The first column serves as both value and label; null and empty
                                // keys are skipped, while duplicates are kept.
                                String key = rsQuery.getString(1);
                                if (!StringFunctions.isEmpty(key)) {
                                    options.add(new SelectOption(key, key));
                                }
                            }
                        }
                    }
                }
            } catch (SQLException e) {
                // A database error is logged and whatever options were collected so far are still
                // returned.
                HDLogger.error(e);
            }
        }
        // auftrag3 additionally offers the marked values of the user's location
        if (freifeld == FreifeldSourceType.auftrag3 && account != null) {
            // Uses the same marker rule as getEditInformation, so the entries offered match the
            // entries that made the field a select.
            boolean isSupporter = HDUsersAndGroups.isSupporter(account);
            Predicate<String> predicate = new Predicate<String>() {
                @Override
                public boolean test(String line) {
                    return (isSupporter && line.startsWith("*")) || line.startsWith("#");
                }
            };
            ConnectionFactory connectionFactory = ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class);
            try (Connection con = connectionFactory.getConnection();
                    PreparedStatement stm = con.prepareStatement("SELECT Werte FROM tblGebaeude WHERE GebID=?")) {
                stm.setInt(1, account.getValue(HDUsersAndGroups.FIELD_LOCATION_ID));
                try (ResultSet rs = stm.executeQuery()) {
                    if (rs.next()) {
                        String gebTxt = rs.getString(1);
                        if (gebTxt != null) {
                            // Lines are split on "\n"; the trim below also drops a trailing "\r".
                            List<String> labels = Arrays.stream(gebTxt.split("\\n")).filter(predicate).collect(Collectors.toList());
                            for (String string : labels) {
                                // The marker character is removed and the rest trimmed, e.g.
                                // "*Server room" becomes the option "Server room".
                                string = string.substring(1).trim();
                                options.add(new SelectOption(string, string));
                            }
                        }
                    }
                }
            } catch (SQLException e) {
                HDLogger.error(e);
            }

        }
        // The total is the full option count; paging and search filtering are left to the caller.
        return new SelectOptionResult(options.size(), options);
    }

    /**
     * Get the corresponding {@link Freifeld}
     * 
     * @param field the related fied
     * @return the {@link Freifeld} or null
     */
    private static FreifeldSourceType getCorrespondingFreifeld(Field<?> field) {
        // Ticket keys custom1 to custom7 and identifier, and user keys custom1 to custom5 and
        // department, have a source type; any other key or field class yields null.
        if (field instanceof TicketField) {
            switch (field.getKey()) {
                case "custom1":
                    return FreifeldSourceType.auftrag1;
                case "custom2":
                    return FreifeldSourceType.auftrag2;
                case "custom3":
                    return FreifeldSourceType.auftrag3;
                case "custom4":
                    return FreifeldSourceType.auftrag4;
                case "custom5":
                    return FreifeldSourceType.auftrag5;
                case "custom6":
                    return FreifeldSourceType.auftrag6;
                case "custom7":
                    return FreifeldSourceType.auftrag7;
                case "identifier":
                    return FreifeldSourceType.kennung;
                default:
                    break;
            }
        } else if (field instanceof UserField) {
            switch (field.getKey()) {
                case "custom1":
                    return FreifeldSourceType.benutzer1;
                case "custom2":
                    return FreifeldSourceType.benutzer2;
                case "custom3":
                    return FreifeldSourceType.benutzer3;
                case "custom4":
                    return FreifeldSourceType.benutzer4;
                case "custom5":
                    return FreifeldSourceType.benutzer5;
                case "department":
                    return FreifeldSourceType.abteilung;
                default:
                    break;
            }
        }
        return null;
    }

}
