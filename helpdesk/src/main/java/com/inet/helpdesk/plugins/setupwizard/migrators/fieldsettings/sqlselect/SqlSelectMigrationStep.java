/*
 * Turns legacy SQL-backed selection fields, listed in the freifelder configuration entry, into
 * select-type field settings that take their options from a named SQL connection. execute parses
 * that list and, per entry, picks the user, ticket or asset field settings manager, loads the
 * field's existing setting, sets type, default value, connection name, the query text fetched from
 * tblQueries, the select mode and an empty first static option, then writes it back. Entries for
 * the identifier field, asset entries without the inventory plugin, and missing or failing queries
 * are skipped with a log line or step warning. After the loop the freifelder entry is set to null,
 * skipped entries included.
 */
package com.inet.helpdesk.plugins.setupwizard.migrators.fieldsettings.sqlselect;

import com.inet.config.ConfigurationManager;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.fieldsettings.api.AbstractFieldSettingsManager;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.fieldsettings.api.model.GenericFieldSetting;
import com.inet.fieldsettings.user.UserFieldSettingsManager;
import com.inet.helpdesk.core.ticketfieldsettings.TicketFieldSettingsManager;
import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.steps.SetupStepPriorities;
import com.inet.helpdesk.plugins.setupwizard.steps.database.DatabaseConnectionFactory;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepExecutionWarnings;
import com.inet.setupwizard.api.StepKey;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Migration step for freifelder values.
 */
public class SqlSelectMigrationStep extends AutoSetupStep
{

    /**
     * Setup step key.
     */
    public static final StepKey sqlSelectStepKey = new StepKey("SqlQuerySelectValueMigrationStep");

    /**
     * Source of JDBC connections; execute opens a fresh connection for each setting's query lookup
     * and closes it right after.
     */
    private DatabaseConnectionFactory connectionFactory;

    /**
     * Constructs an instance of this step.
     * 
     * @param connectionFactory The connection factory to use.
     */
    public SqlSelectMigrationStep(DatabaseConnectionFactory connectionFactory)
    {
        this.connectionFactory = connectionFactory;
    }

    @Override
    public StepKey stepKey()
    {
        // The key is a public static constant so other code can refer to this step without an
        // instance.
        return sqlSelectStepKey;
    }

    @Override
    public String getStepDisplayName()
    {
        return HelpDeskSetupWizardPlugin.MSG.getMsg("SqlSelectQueries.displayname");
    }

    /**
     * Creates the setup step's info message.
     * 
     * @param stepConfig step configuration
     * @return info message getter
     */
    public InfoMessageGetter createInfoMessage(EmptyStepConfig stepConfig)
    {
        // The execution message is just the display name, resolved each time the getter is called.
        return () -> getStepDisplayName();
    }

    @Override
    public boolean hasPendingTasks()
    {
        // Reports work only when the freifelder entry exists and parses to a non-empty list; it
        // does not check whether the referenced queries or fields exist.
        String value = ConfigurationManager.getInstance().getCurrent().get("freifelder");
        if (value != null)
        {
            FreifeldSettingList list = FreifeldSettingList.valueOf(value);
            return !list.isEmpty();
        }
        return false;
    }

    @Override
    public void execute(EmptyStepConfig stepConfig,
                        Map<String, String> historyData) throws StepExecutionException
    {
        String value = ConfigurationManager.getInstance().getCurrent().get("freifelder");
        FreifeldSettingList freifelder = FreifeldSettingList.valueOf(value);

        for (FreifeldSetting setting : freifelder)
        {
            FreifeldSourceType information = setting.getFreifeld();
            String fieldKey = information.getFieldKey();

            // find the correct field settings manager
            AbstractFieldSettingsManager<?, ?> manager;
            // The manager is chosen by the source type, not by fieldKey alone, because several
            // types share a key: benutzer1, auftrag1 and geraet1 all map to custom1 but belong to
            // user, ticket and asset settings respectively.
            switch (information)
            {
                case abteilung:
                case benutzer1:
                case benutzer2:
                case benutzer3:
                case benutzer4:
                case benutzer5:
                    manager = UserFieldSettingsManager.getInstance();
                    break;
                case auftrag1:
                case auftrag2:
                case auftrag3:
                case auftrag4:
                case auftrag5:
                case auftrag6:
                case auftrag7:
                    manager = TicketFieldSettingsManager.getInstance();
                    break;
                case geraet1:
                case geraet2:
                case geraet3:
                case geraet4:
                case geraet5:
                case geraet6:
                case geraet7:
                case geraet8:
                case geraet9:
                    // The asset provider is only called once the inventory plugin is confirmed
                    // loaded; otherwise the entry is skipped with a log line and no step warning.
                    if (!ServerPluginManager.getInstance().isPluginLoaded("inventory"))
                    {
                        SetupLogger.LOGGER.warn("[SQL Queries] Skip asset field because inventory plugin is not available.");
                        continue;
                    }
                    manager = AssetFieldSettingsProvider.getAssetSettingsManager();
                    break;
                case kennung:
                    // the identifier field cannot be migrated
                    StepExecutionWarnings.get()
                                         .info(() -> HelpDeskSetupWizardPlugin.MSG.getMsg("SqlSelectQueries.warn.cannotMigrateIdentifier",
                                                                                          setting.getDatabase(),
                                                                                          setting.getQueryName()));
                    // The identifier entry is skipped with an info-level step warning naming its
                    // database and query.
                    continue;
                default:
                    // Every constant of FreifeldSourceType has a case above, so this only fires
                    // for a constant added without one.
                    throw new IllegalStateException(information.toString());
            }

            // load the old settings
            GenericFieldSetting oldSetting = manager.getSetting(fieldKey);
            // The existing setting is loaded as a map so every key not changed below is written
            // back as it was.
            Map<String, String> map = oldSetting.toMap(manager);

            // following values must be changed
            map.put("type", FieldSettingsType.TYPE_SELECT.toString());

            // move the default value as a single string
            String oldDefaultValue = oldSetting.getDefaultValue();
            // A missing default becomes an empty string; it is stored as a LocalizedKey whose key
            // and text are both the old value.
            if (oldDefaultValue == null)
            {
                oldDefaultValue = "";
            }

            // write the default value
            map.put("fieldsettingsDefaultValueSelect", new Json().toJson(new LocalizedKey(oldDefaultValue, oldDefaultValue)));
            map.put("usesqlconnection", "true");
            map.put("sqlconnectionname", setting.getDatabase());

            // now move the actual sql query
            try (Connection connection = connectionFactory.getConnectionFromCurrentConfiguration();
                 PreparedStatement statement = connection.prepareStatement("SELECT Abfrage FROM tblQueries WHERE AbfrageID = ?"))
            {
                // The query name from the setting is used as the AbfrageID to look up the stored
                // SQL text.
                statement.setString(1, setting.getQueryName());
                try (ResultSet resultSet = statement.executeQuery())
                {
                    // With no matching row the field is left untouched, since the prepared map is
                    // discarded by continue before updateSetting.
                    if (!resultSet.next())
                    {
                        // the referenced query seems to be missing
                        SetupLogger.LOGGER.warn("[SQL Queries] Query '" + setting.getQueryName() + "' not found for field " + fieldKey);

                        StepExecutionWarnings.get()
                                             .warn(() -> HelpDeskSetupWizardPlugin.MSG.getMsg("SqlSelectQueries.warn.queryNotFound", fieldKey,
                                                                                              setting.getQueryName()));
                        continue;
                    }

                    map.put("sqlquery", resultSet.getString("Abfrage"));
                }
            }
            catch (SQLException | ClassNotFoundException e)
            {
                // SQL or driver errors only skip this one field; the step carries on with the next
                // entry and does not fail.
                SetupLogger.LOGGER.warn("[SQL Queries] Query '" + setting.getQueryName() + "' not valid for field " + fieldKey);
                SetupLogger.LOGGER.warn(e);
                continue;
            }

            // now map the field selection mode
            FreifeldType oldMode = setting.getFreifeldType();
            String newMode = null;
            // Single becomes 1, Editable 2 and Multi 3, stored as strings.
            switch (oldMode)
            {
                case Editable:
                    newMode = String.valueOf(2);
                    break;
                case Multi:
                    newMode = String.valueOf(3);
                    break;
                case Single:
                    newMode = String.valueOf(1);
                    break;
            }
            map.put("fieldSettingsSelectMode", newMode);

            // add an empty first option entry
            String staticOptions = map.get("selectstaticoptions");
            List<List<String>> values;
            if (staticOptions == null)
            {
                values = new ArrayList<>();
            }
            else
            {
                // Existing static options are parsed from their JSON string; without any the list
                // starts empty.
                values = new Json().fromJson(staticOptions, List.class);
            }
            // The empty option goes to index 0, shifting existing options down by one; with none
            // the result is a single entry of an empty value and selectForSupporterAndEnduser.
            values.add(0, List.of("", "selectForSupporterAndEnduser"));
            map.put("selectstaticoptions", new Json().toJson(values));

            // all set, now write the new field setting
            manager.updateSetting(fieldKey, map);

            // log the migration
            SetupLogger.LOGGER.info(String.format("[SQL Queries] Migrated sql query of %s field %s", manager.getFieldKindKey(), fieldKey));
        }

        // now cleanup the config entry
        ConfigurationManager.getInstance().getCurrent().put("freifelder", null);
    }

    @Override
    public SetupStepPriority getPriority()
    {
        return SetupStepPriorities.priority4603;
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage(EmptyStepConfig stepConfig)
    {
        return this.createInfoMessage(stepConfig);
    }
}
