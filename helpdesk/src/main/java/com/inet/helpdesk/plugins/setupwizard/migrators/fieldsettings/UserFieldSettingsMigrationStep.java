/*
 * Copies legacy per-field user settings from the tblSettings table into the user field settings
 * store, as a setup step that reports work whenever the plugin named fieldsettings is loaded.
 * execute calls loadFieldSettings first, which maps each row's SetID to a user field and turns its
 * Selektion value into a visibility and editability pair, then looks up German and English label
 * texts for every mapped field with a second query. migrateFieldSettings then merges label,
 * description, visibility and editability into each field's existing setting and writes it back
 * through UserFieldSettingsManager. Rows whose SetID has no case are dropped before any label
 * lookup or write.
 */
package com.inet.helpdesk.plugins.setupwizard.migrators.fieldsettings;

import com.inet.fieldsettings.user.UserFieldSettingsManager;
import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.steps.SetupStepPriorities;
import com.inet.helpdesk.plugins.setupwizard.steps.database.DatabaseConnectionFactory;
import com.inet.helpdesk.usersandgroups.HDFieldLocator;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.shared.utils.Version;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.user.UF_Editability;
import com.inet.usersandgroups.api.ui.fields.user.UF_Visibility;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Migrates the old user field settings from the database to the new field settings plugin.
 */
public class UserFieldSettingsMigrationStep extends AutoSetupStep
{

    /**
     * Source of JDBC connections; each of the two queries in loadFieldSettings opens and closes
     * its own connection from it, so no connection is held between loading and migrating.
     */
    private DatabaseConnectionFactory connectionFactory;

    /**
     * Constructor.
     * 
     * @param connectionFactory Helper class used to obtain a valid SQL connection.
     */
    public UserFieldSettingsMigrationStep(DatabaseConnectionFactory connectionFactory)
    {
        this.connectionFactory = connectionFactory;
    }

    @Override
    public StepKey stepKey()
    {
        return new StepKey("UserFieldSettingsMigrationStep");
    }

    @Override
    public String getStepDisplayName()
    {
        return HelpDeskSetupWizardPlugin.MSG.getMsg("userfields.displayname");
    }

    @Override
    public boolean hasPendingTasks()
    {
        // Only checks that the fieldsettings plugin is loaded; it does not look at whether
        // tblSettings holds any rows, so the step reports work even for an empty table, where
        // execute then writes nothing.
        return ServerPluginManager.getInstance().isPluginLoaded("fieldsettings");
    }

    @Override
    public Version getMigrationVersion()
    {
        return new Version("22.4");
    }

    @Override
    public SetupStep.ExecutionRestriction getExecutionRestriction()
    {
        return SetupStep.ExecutionRestriction.ONLY_ONCE;
    }

    @Override
    public SetupStepPriority getPriority()
    {
        return SetupStepPriorities.priority4490;
    }

    /**
     * Creates the setup step's info message.
     * 
     * @param stepConfig step configuration
     * @return info message getter
     */
    public InfoMessageGetter createInfoMessage(EmptyStepConfig stepConfig)
    {
        // The message text is resolved each time the returned getter is called, not when this
        // method runs.
        return () -> HelpDeskSetupWizardPlugin.MSG.getMsg("userfields.executionMessage");
    }

    /**
     * Neither stepConfig nor historyData is read. All loading, including both queries, finishes
     * before the first write, so a SQL or driver failure during loading aborts the step with no
     * field setting changed.
     */
    @Override
    public void execute(EmptyStepConfig stepConfig,
                        Map<String, String> historyData) throws StepExecutionException
    {
        // load all legacy field settings
        List<FieldMigrationEntry> fieldSettings = loadFieldSettings();

        // migrate them now to the new field settings
        migrateFieldSettings(fieldSettings);
    }

    /**
     * Loads the old field settings from the database.
     * 
     * @return list with all field settings entries
     * @throws StepExecutionException Thrown if loading the field data failed.
     */
    private List<FieldMigrationEntry> loadFieldSettings() throws StepExecutionException
    {
        List<FieldMigrationEntry> settings = new ArrayList<>();
        // Every column is selected, but only SetID, Selektion and Beschreibung are read below.
        String sql = "SELECT * FROM tblSettings";

        // load the field data
        try (Connection connection = connectionFactory.getConnectionFromCurrentConfiguration();
                Statement statement = connection.createStatement();
                ResultSet resultSet = statement.executeQuery(sql))
        {
            // Each row yields at most one entry; the entry is created before its field is known so
            // the switch cases can fill in the label key and any fixed visibility or editability.
            while (resultSet.next())
            {
                FieldMigrationEntry fieldEntry = new FieldMigrationEntry();

                // Visibility and editability
                final int VISIBLE_ALL_CAN_EDIT = 0;
                final int VISIBLE_ALL = 1;
                final int VISIBLE_SUPPORT = 2;
                // Only Selektion values 0, 1 and 2 have a mapping, both in the class id case and
                // in the general mapping after the switch; any other value leaves those properties
                // as the SetID case set them.
                int selection = resultSet.getInt("Selektion");

                // get unique id and find corresponding user field
                int id = resultSet.getInt("SetID");
                UserField<?> field;
                // SetID picks the target field: 1 is location, 2 to 7 are custom1 to custom6, 16
                // the class id, 22 to 24 the three lump sums, 43 to 46 room, computer name,
                // department and cost centre. SetIDs 1 to 7 take both visibility and editability
                // from Selektion later; 22 to 46 get a fixed manager-only visibility here.
                switch (id)
                {
                    case 1:
                        field = HDUsersAndGroups.FIELD_LOCATION_ID;
                        fieldEntry.labelKey = "field.location";
                        break;
                    case 2:
                        field = UsersAndGroups.getFieldByKey("custom1");
                        fieldEntry.labelKey = "field.custom1";
                        break;
                    case 3:
                        field = UsersAndGroups.getFieldByKey("custom2");
                        fieldEntry.labelKey = "field.custom2";
                        break;
                    case 4:
                        field = UsersAndGroups.getFieldByKey("custom3");
                        fieldEntry.labelKey = "field.custom3";
                        break;
                    case 5:
                        field = UsersAndGroups.getFieldByKey("custom4");
                        fieldEntry.labelKey = "field.custom4";
                        break;
                    case 6:
                        field = UsersAndGroups.getFieldByKey("custom5");
                        fieldEntry.labelKey = "field.custom5";
                        break;
                    case 7:
                        field = UsersAndGroups.getFieldByKey("custom6");
                        fieldEntry.labelKey = "field.custom6";
                        break;
                    case 16:
                        field = HDUsersAndGroups.FIELD_CLASS_ID;
                        fieldEntry.labelKey = "field.groupid";
                        fieldEntry.visibility = UF_Visibility.VISIBLE_FOR_ALL;
                        // For the class id field visibility is fixed to all users, and Selektion
                        // only decides editability: 0 lets users change it, while 1 and 2 both
                        // restrict changes to the user manager.
                        switch (selection)
                        {
                            case VISIBLE_ALL_CAN_EDIT:
                                fieldEntry.editability = UF_Editability.USERS_CAN_CHANGE;
                                break;
                            case VISIBLE_ALL:
                                fieldEntry.editability = UF_Editability.ONLY_USER_MANAGER_CAN_CHANGE;
                                break;
                            case VISIBLE_SUPPORT:
                                fieldEntry.editability = UF_Editability.ONLY_USER_MANAGER_CAN_CHANGE;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 22:
                        field = HDUsersAndGroups.FIELD_LUMP_SUM_1;
                        fieldEntry.labelKey = "field.lumpsum1";
                        fieldEntry.visibility = UF_Visibility.VISIBLE_ONLY_FOR_USER_MANAGER;
                        fieldEntry.editability = UF_Editability.ONLY_USER_MANAGER_CAN_CHANGE;
                        break;
                    case 23:
                        field = HDUsersAndGroups.FIELD_LUMP_SUM_2;
                        fieldEntry.labelKey = "field.lumpsum2";
                        fieldEntry.visibility = UF_Visibility.VISIBLE_ONLY_FOR_USER_MANAGER;
                        fieldEntry.editability = UF_Editability.ONLY_USER_MANAGER_CAN_CHANGE;
                        break;
                    case 24:
                        field = HDUsersAndGroups.FIELD_LUMP_SUM_3;
                        fieldEntry.labelKey = "field.lumpsum3";
                        fieldEntry.visibility = UF_Visibility.VISIBLE_ONLY_FOR_USER_MANAGER;
                        fieldEntry.editability = UF_Editability.ONLY_USER_MANAGER_CAN_CHANGE;
                        break;
                    case 43:
                        field = HDUsersAndGroups.FIELD_ROOM;
                        fieldEntry.labelKey = "field.room";
                        fieldEntry.visibility = UF_Visibility.VISIBLE_ONLY_FOR_USER_MANAGER;
                        fieldEntry.editability = UF_Editability.ONLY_USER_MANAGER_CAN_CHANGE;
                        break;
                    case 44:
                        field = HDUsersAndGroups.FIELD_COMPUTER_NAME;
                        fieldEntry.labelKey = "field.computername";
                        fieldEntry.visibility = UF_Visibility.VISIBLE_ONLY_FOR_USER_MANAGER;
                        // Computer name is the only mapped field made read-only for everybody
                        // rather than editable by the user manager.
                        fieldEntry.editability = UF_Editability.READ_ONLY_FOR_ALL;
                        break;
                    case 45:
                        field = UsersAndGroups.getFieldByKey("department");
                        fieldEntry.labelKey = "field.department";
                        fieldEntry.visibility = UF_Visibility.VISIBLE_ONLY_FOR_USER_MANAGER;
                        fieldEntry.editability = UF_Editability.ONLY_USER_MANAGER_CAN_CHANGE;
                        break;
                    case 46:
                        field = HDUsersAndGroups.FIELD_COST_CENTRE;
                        fieldEntry.labelKey = "field.costcentre";
                        fieldEntry.visibility = UF_Visibility.VISIBLE_ONLY_FOR_USER_MANAGER;
                        fieldEntry.editability = UF_Editability.ONLY_USER_MANAGER_CAN_CHANGE;
                        break;
                    default:
                        // continue skips rows with an unmapped SetID before the entry is added, so
                        // they never reach the label query or the migration.
                        continue;
                }
                fieldEntry.userField = field;
                fieldEntry.description = resultSet.getString("Beschreibung");
                // The translation key is derived from the resolved field and is the parameter of
                // the label query below.
                fieldEntry.translationKey = HDFieldLocator.getTranslationKeyForNewField(field);

                // A null visibility here means the SetID case set none, which holds for SetIDs 1
                // to 7. Example: SetID 2 with Selektion 2 gives custom1 the supporter visibility
                // and editability by the user manager only, while Selektion 0 makes it visible to
                // all and changeable by users.
                if (fieldEntry.visibility == null)
                {
                    switch (selection)
                    {
                        case VISIBLE_ALL_CAN_EDIT:
                            fieldEntry.visibility = UF_Visibility.VISIBLE_FOR_ALL;
                            fieldEntry.editability = UF_Editability.USERS_CAN_CHANGE;
                            break;
                        case VISIBLE_ALL:
                            fieldEntry.visibility = UF_Visibility.VISIBLE_FOR_ALL;
                            fieldEntry.editability = UF_Editability.ONLY_USER_MANAGER_CAN_CHANGE;
                            break;
                        case VISIBLE_SUPPORT:
                            fieldEntry.visibility = HDUsersAndGroups.VISIBILITY_FOR_SUPPORTER;
                            fieldEntry.editability = UF_Editability.ONLY_USER_MANAGER_CAN_CHANGE;
                            break;
                        default:
                            break;
                    }
                }

                settings.add(fieldEntry);
            }
        }
        catch (ClassNotFoundException | SQLException e)
        {
            throw new StepExecutionException(e);
        }

        // now run through all the found fields and obtain their translated labels
        try (Connection connection = connectionFactory.getConnectionFromCurrentConfiguration();
             PreparedStatement statement = connection.prepareStatement(
                     "SELECT Text, LanguageID FROM tblTranslations t "
                             + "INNER JOIN tblTranslationTexts tt ON t.TranslationID = tt.TranslationID "
                             + "WHERE TextKey = ?"))
        {
            for (FieldMigrationEntry settingEntry : settings)
            {
                statement.setString(1, settingEntry.translationKey);
                ResultSet resultSet = statement.executeQuery();
                // Rows for languages other than de and en are ignored, and if several rows share a
                // language the last one read wins. With no matching row the label stays null and
                // migrateFieldSettings falls back as described there.
                while (resultSet.next())
                {
                    String language = resultSet.getString("LanguageID");
                    if ("de".equals(language))
                    {
                        settingEntry.germanLabel = resultSet.getString("Text");
                    }
                    else if ("en".equals(language))
                    {
                        settingEntry.englishLabel = resultSet.getString("Text");
                    }
                }
            }
        }
        catch (ClassNotFoundException | SQLException e)
        {
            throw new StepExecutionException(e);
        }

        return settings;
    }

    /**
     * Migrates the given field settings.
     * 
     * @param entries The field settings entries to migrate.
     * @throws StepExecutionException Thrown if migration fails.
     */
    private void migrateFieldSettings(List<FieldMigrationEntry> entries) throws StepExecutionException
    {
        // Entries are written one at a time in list order; an exception from the manager stops the
        // loop, leaving fields earlier in the list already updated.
        UserFieldSettingsManager settingsManager = UserFieldSettingsManager.getInstance();

        // convert them into the new field settings format
        for (FieldMigrationEntry entry : entries)
        {
            // load existing settings
            Map<String, String> settingsContent = settingsManager.getSetting(entry.userField.getKey())
                                                                 .toMap(settingsManager);

            // set label
            Map<String, String> label = new HashMap<>();
            // The German label is added only when a text was found, but the default label is
            // always written: the English translation if it is non-empty, else the field's own
            // label for Locale.ENGLISH. Both translated texts pass through escapeBraces; the
            // fallback label does not.
            if (entry.germanLabel != null)
            {
                label.put("de", escapeBraces(entry.germanLabel));
            }
            label.put("default",
                      StringFunctions.isEmpty(entry.englishLabel) ? entry.userField.getLabel(Locale.ENGLISH)
                                                                  : escapeBraces(entry.englishLabel));
            // The label is stored as a JSON object string keyed by language, for example with keys
            // de and default.
            settingsContent.put("fieldsettingsLabel", new Json().toJson(label));

            // set description
            settingsContent.put("description", new Json().toJson(Collections.singletonMap("default", entry.description)));

            // set visibility and editability
            settingsContent.put("users_visibility", entry.visibility.toString());
            // Visibility and editability are stored by their toString form, replacing whatever the
            // loaded setting held for these two keys while other keys of the setting are kept.
            settingsContent.put("users_editability", entry.editability.toString());


            // save new settings
            settingsManager.updateSetting(entry.userField.getKey(), settingsContent);

            // One info line is logged per migrated field, after its setting has been written.
            SetupLogger.LOGGER.info("[UserFields] Migrated field " + entry.userField.getKey());
        }
    }

    /**
     * Escape braces from the given string.
     * 
     * @param value Input string.
     * @return Converted string with braces escaped.
     */
    private String escapeBraces(String value)
    {
        // Returns the input unchanged when it holds no brace. Otherwise each brace is wrapped in
        // single quotes, as MessageFormat quotes literal braces: a{b} becomes a'{'b'}'.
        if (!value.contains("{") && !value.contains("}"))
        {
            return value;
        }

        return value.replace("{", "'{'").replace("}", "'}'");
    }

    @Override
    public InfoMessageGetter getExecutionInfoMessage(EmptyStepConfig stepConfig)
    {
        return this.createInfoMessage(stepConfig);
    }

    /**
     * Class that holds information about one migration entry.
     */
    private class FieldMigrationEntry
    {

        /**
         * The user field entry with basic data.
         */
        private UserField<?> userField;

        /**
         * The new visibility of the field.
         */
        private UF_Visibility visibility;

        /**
         * The new editabilty of the field.
         */
        private UF_Editability editability;

        /**
         * The field description.
         */
        private String description;

        /**
         * The translation key.
         */
        private String translationKey;

        /**
         * The label key.
         */
        private String labelKey;

        /**
         * German label text for the field.
         */
        private String germanLabel;

        /**
         * English label text for the field.
         */
        private String englishLabel;

    }
}
