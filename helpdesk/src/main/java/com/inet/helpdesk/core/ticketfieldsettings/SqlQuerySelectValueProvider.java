/*
 * Supplies select options for configurable fields from two sources that can both contribute to one
 * result. One source is the first column of a SQL query run on a named database connection, cached
 * per connection and query text. The other, used when the ticketCustom3 property is set, is the
 * marked lines of the current user's location values. The static helpers serve the same settings:
 * they fill in default property values, list the configured database connections, add the three
 * SQL properties with their visibility conditions to the settings form, and validate a configured
 * connection and query.
 */
package com.inet.helpdesk.core.ticketfieldsettings;

import com.inet.cache.MemoryStoreMap;
import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.provider.ConditionGenerator2;
import com.inet.field.SelectOption;
import com.inet.fieldsettings.api.FieldSettingsSelectValueProvider;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.config.DatabaseConfigInfoList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Loads select values via SQL query and caches them.
 */
public class SqlQuerySelectValueProvider implements FieldSettingsSelectValueProvider {

    /** fieldsetting property key for defining the sql query option */
    public static final String PROP_USE_SQL_CONNECTION = "usesqlconnection";

    /** fieldsetting property key for defining the sql connection to load the values from */
    public static final String PROP_SQL_CONNECTION_NAME = "sqlconnectionname";

    /** fieldsetting property key for defining the sql query to load the values from */
    public static final String PROP_SQL_QUERY = "sqlquery";

    /**
     * Shared cache from a "connection_query" key to the options read for it; a cached list is only
     * stored and copied, never handed out directly.
     */
    private static final Map<String, List<SelectOption>> CACHE = new MemoryStoreMap(180, false);

    /**
     * The property key for setting the provider of a ticket custom field 3.
     *
     * @see #loadSelectValues(String, Map)
     */
    public static final String PROP_TICKET_CUSTOM3 = "ticketCustom3";

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "constant string with parameter method is used")
    public List<SelectOption> loadSelectValues(String fieldKey, Map<String, String> specificProperties) {
        List<SelectOption> result = new ArrayList<>();
        // The SQL source is used only when the use-sql property equals true, ignoring case; a
        // missing property counts as false.
        if ("true".equalsIgnoreCase(specificProperties.get(PROP_USE_SQL_CONNECTION))) {
            String db = specificProperties.get(PROP_SQL_CONNECTION_NAME);
            String command = specificProperties.get(PROP_SQL_QUERY);
            // Connection name and query text together form the cache key, e.g. connection sales
            // with query SELECT name FROM city gives sales_SELECT name FROM city; a missing
            // property appears as null in the key.
            String cacheKey = db + "_" + command;
            List<SelectOption> list = CACHE.get(cacheKey);
            if (list != null) {
                // A cache hit returns a copy so callers cannot change the cached list.
                return new ArrayList<>(list);
            } else {
                list = new ArrayList<>();
            }
            // The connection factory is looked up as a single plugin instance on each cache miss.
            ConnectionFactory factory = ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class);

            // Connection, statement and result set are closed by try-with-resources in reverse
            // order, also when reading fails.
            try (Connection c = factory.getConnection(db); PreparedStatement pstQuery = c.prepareStatement(command); ResultSet rsQuery = pstQuery.executeQuery()) {
                while (rsQuery.next()) {
                    // Only the first column is read; it serves as both value and label, and rows
                    // whose value StringFunctions.isEmpty rejects are skipped.
                    String key = rsQuery.getString(1);
                    if (!StringFunctions.isEmpty(key)) {
                        list.add(new SelectOption(key, key));
                    }
                }
            } catch (SQLException e) {
                // A failing query is logged, not thrown; the options read before the failure,
                // possibly none, are still cached and returned.
                HDLogger.warn("Exception in query for field " + fieldKey + ": " + e.getMessage());
                HDLogger.debug(e);
            }

            CACHE.put(cacheKey, list);
            result.addAll(list);
        }

        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        // Location entries are added only when ticketCustom3 is true and a current user account
        // exists; they come after any SQL entries.
        if ("true".equalsIgnoreCase(specificProperties.get(PROP_TICKET_CUSTOM3)) && account != null) {
            boolean isSupporter = HDUsersAndGroups.isSupporter();

            // Supporters see lines marked with * or #, all other users only lines marked with #.
            // Example: values #Room A, *Server room and Lobby give a supporter Room A and Server
            // room, an end user only Room A.
            Predicate<String> predicate = new Predicate<String>() {

                @Override
                public boolean test(final String line) {
                    return ((isSupporter && line.startsWith("*")) || line.startsWith("#"));
                }
            };

            List<SelectOption> list = new ArrayList<>();
            LocationManager locationManager = LocationManager.getInstance();
            // The location is found by the ID stored in the user's location field; a user without
            // a known location or without location values adds no options.
            LocationVO locationVO = locationManager.get((Integer)account.getValue(HDUsersAndGroups.FIELD_LOCATION_ID));
            if (locationVO != null) {
                String gebTxt = locationVO.getValues();
                if (gebTxt != null) {
                    // Values are split at line feeds, so each line is one candidate option.
                    List<String> labels = Arrays.stream(gebTxt.split("\\n")).filter(predicate).collect(Collectors.toList());
                    for (String string : labels) {
                        // The marker character is removed, and trim strips surrounding spaces and
                        // a trailing carriage return.
                        string = string.substring(1).trim();
                        list.add(new SelectOption(string, string));
                    }
                }
            }

            result.addAll(list);
        }
        return result;
    }

    /**
     * Set default values for the properties {@link #PROP_SQL_QUERY}, {@link #PROP_SQL_CONNECTION_NAME} and {@link #PROP_USE_SQL_CONNECTION}.
     *
     * @param properties The property map be extended with the defaults of this provider.
     */
    public static void setDefaultValuesForSqlProperties(Map<String, String> properties) {
        // putIfAbsent keeps values already set and only fills in missing keys: SQL off, no
        // connection and no query.
        properties.putIfAbsent(PROP_USE_SQL_CONNECTION, "false");
        properties.putIfAbsent(PROP_SQL_CONNECTION_NAME, "");
        properties.putIfAbsent(PROP_SQL_QUERY, "");
    }

    /**
     * Get all database connections
     *
     * @return list with {@link LocalizedKey}
     */
    public static List<LocalizedKey> getAllDatabases() {
        DatabaseConfigInfoList dbConfigs = HDConfigKeys.DB_CONFIGS.getCurrent();
        // Each configured database name serves as both key and label of a connection choice.
        return dbConfigs.stream().map(c -> new LocalizedKey(c.getDbName(), c.getDbName())).collect(Collectors.toList());
    }

    /**
     * Add sql based properties to the list and configure the conditions on visibility.
     *
     * @param conditions list of conditions to extend
     * @param propertyList list of properties to extend
     */
    public static void structure_addPropertiesAndConditionsInRowAction(List<ConfigConditionAction> conditions, List<ConfigProperty> propertyList) {
        // The use-sql switch applies only to select fields whose settings are a duplicate or
        // custom field; the connection and query inputs appear only once the switch is on.
        ConfigCondition condIsCustomProperty = ConditionGenerator2.prop("duplicate").equalTo("true").or(ConditionGenerator2.prop("fieldsettingsIsCustom").equalTo("true"));
        ConfigCondition isSelectType = ConditionGenerator2.prop("type").equalTo(FieldSettingsType.TYPE_SELECT.toString());

        conditions.add(ConditionGenerator2.prop(PROP_USE_SQL_CONNECTION).visibleIf(isSelectType.and(condIsCustomProperty)));
        conditions.add(ConditionGenerator2.prop(PROP_SQL_CONNECTION_NAME).visibleIf(isSelectType.and(ConditionGenerator2.prop(PROP_USE_SQL_CONNECTION).equalTo("true"))));
        conditions.add(ConditionGenerator2.prop(PROP_SQL_QUERY).visibleIf(isSelectType.and(ConditionGenerator2.prop(PROP_USE_SQL_CONNECTION).equalTo("true"))));

        Optional<ConfigProperty> selectModeProp = propertyList.stream().filter(p -> p.getKey().equals("selectstaticoptions")).findFirst();
        // Insertion starts right after the selectstaticoptions property; if it is absent, index
        // starts at -1, so the three properties land at positions 0, 1 and 2. Example:
        // selectstaticoptions at 4 puts them at 5, 6 and 7.
        int index = selectModeProp.isPresent() ? propertyList.indexOf(selectModeProp.get()) : -1;
        propertyList.add(++index, new BooleanConfigProperty(0, PROP_USE_SQL_CONNECTION, "BooleanReloadSelectInputs", TicketFieldSettingsManager.MSG.getMsg("fields.usesqlquery"), null, null, "false"));

        List<LocalizedKey> connections = SqlQuerySelectValueProvider.getAllDatabases();
        propertyList.add(++index, new SelectConfigProperty(0, PROP_SQL_CONNECTION_NAME, "SimpleTextReloadSelectInputs", TicketFieldSettingsManager.MSG.getMsg("fields.sqlconnectionname"), "", "", connections));

        propertyList.add(++index, new ConfigProperty(0, PROP_SQL_QUERY, "MultiLineTextReloadSelectInputs", TicketFieldSettingsManager.MSG.getMsg("fields.sqlquery"), "", "", "SELECT <column> FROM <table> WHERE <condition> ORDER BY <column>"));

    }

    /**
     * Validate if the sql connection is valid on field validation.
     *
     * @param properties to validate
     * @param result list of validation messages if errors occurred
     */
    @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "Is intended to execute user's query")
    public static void validateSQLQuery(Map<String, String> properties, List<ConfigValidationMsg> result) {
        String typeString = properties.get("type");
        if (typeString != null) {
            FieldSettingsType type = FieldSettingsType.valueOf(typeString);
            if (type == FieldSettingsType.TYPE_SELECT && "true".equalsIgnoreCase(properties.get(SqlQuerySelectValueProvider.PROP_USE_SQL_CONNECTION))) {
                // Both connection name and query must be non-empty; otherwise a single message is
                // reported on the use-sql property.
                if (!StringFunctions.isEmpty(properties.get(SqlQuerySelectValueProvider.PROP_SQL_CONNECTION_NAME))
                    && !StringFunctions.isEmpty(properties.get(SqlQuerySelectValueProvider.PROP_SQL_QUERY))) {
                    ConnectionFactory factory = ServerPluginManager.getInstance().getSingleInstance(ConnectionFactory.class);

                    // The configured query is actually executed, so connection errors and SQL
                    // errors surface as validation messages on the query property.
                    try (Connection c = factory.getConnection(properties.get(SqlQuerySelectValueProvider.PROP_SQL_CONNECTION_NAME));
                            PreparedStatement pstQuery = c.prepareStatement(properties.get(SqlQuerySelectValueProvider.PROP_SQL_QUERY));
                            ResultSet rsQuery = pstQuery.executeQuery()) {
                        // Columns are checked only if at least one row is returned; an empty
                        // result passes without a column check.
                        if (rsQuery.next()) {
                            // If even the first column cannot be read, the SQLException reaches
                            // the outer catch and is reported as a query error.
                            rsQuery.getString(1); // ensure that the first column can be read
                            try {
                                // A readable second column means the query returns more than one
                                // column, which is reported as invalid; the SQLException for a
                                // missing column is the passing case.
                                rsQuery.getObject(2);
                                result.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, TicketFieldSettingsManager.MSG.getMsg("fields.validation.sqlquery.canonlyhaveonecolumn"), SqlQuerySelectValueProvider.PROP_SQL_QUERY));
                            } catch (SQLException e) {
                                // expected, there is only one column in the query
                            }
                        }
                    } catch (SQLException e) {
                        result.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, TicketFieldSettingsManager.MSG.getMsg("fields.validation.sqlqueryerror", e.getMessage()), SqlQuerySelectValueProvider.PROP_SQL_QUERY));
                    }
                } else {
                    result.add(new ConfigValidationMsg(ConfigValidationMsg.Type.Invalid, TicketFieldSettingsManager.MSG.getMsg("fields.validation.mustsetValidSQLConnectionAndQuery"), SqlQuerySelectValueProvider.PROP_USE_SQL_CONNECTION));
                }
            }
        }
    }

}
