/*
 * Wires the asset management features into the plugin server. Static initializers run before any
 * instance method and build four things: the tree grouping config key with its default, the
 * inventory permissions, the message bundles and a per-user view settings field. registerExtension
 * registers the core asset services, ticket fields and reporting hooks directly. It hands each
 * feature that depends on another plugin to spm.runIfPluginLoaded with that plugin's id, and every
 * such id also appears in the annotation's dependency lists. init then prepares two reporting data
 * source configurations and the web API, registerHelp adds the help entries, and a static user
 * listener clears asset ownership before a user account is deleted.
 */
package com.inet.helpdesk.plugins.inventory.server.plugin;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigKey;
import com.inet.config.structure.model.ConfigPage;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.helpdesk.core.data.AdditionalFieldSetting;
import com.inet.helpdesk.core.data.ConnectionCreationListener;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManagerVetoPower;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.AdditionalReaStepFieldDefinition;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketPageExtension;
import com.inet.helpdesk.plugins.inventory.client.InventoryAngularApplicationServlet;
import com.inet.helpdesk.plugins.inventory.client.InventoryModule;
import com.inet.helpdesk.plugins.inventory.client.data.InventoryTreeGroupEntry;
import com.inet.helpdesk.plugins.inventory.client.event.InitInventoryDetails;
import com.inet.helpdesk.plugins.inventory.client.event.InitInventoryStructure;
import com.inet.helpdesk.plugins.inventory.client.event.InitInventoryTree;
import com.inet.helpdesk.plugins.inventory.client.event.LoadMoreStructureChildren;
import com.inet.helpdesk.plugins.inventory.client.event.LoadMoreTreeChildren;
import com.inet.helpdesk.plugins.inventory.client.event.TreeNodesChanged;
import com.inet.helpdesk.plugins.inventory.client.event.UpdateInventoryStructure;
import com.inet.helpdesk.plugins.inventory.client.event.UpdateInventoryTree;
import com.inet.helpdesk.plugins.inventory.client.event.ViewSettingsChangedEvent;
import com.inet.helpdesk.plugins.inventory.client.handler.AdditionalDetails;
import com.inet.helpdesk.plugins.inventory.client.handler.AssetIcon;
import com.inet.helpdesk.plugins.inventory.client.handler.DeleteAssets;
import com.inet.helpdesk.plugins.inventory.client.handler.DeleteAttachment;
import com.inet.helpdesk.plugins.inventory.client.handler.DeviceFieldValueIcon;
import com.inet.helpdesk.plugins.inventory.client.handler.GetAssetDetails;
import com.inet.helpdesk.plugins.inventory.client.handler.GetAssetFields;
import com.inet.helpdesk.plugins.inventory.client.handler.GetAssets;
import com.inet.helpdesk.plugins.inventory.client.handler.GetSLAResource;
import com.inet.helpdesk.plugins.inventory.client.handler.GetSelectOptions;
import com.inet.helpdesk.plugins.inventory.client.handler.GetUsersHandler;
import com.inet.helpdesk.plugins.inventory.client.handler.InitialData;
import com.inet.helpdesk.plugins.inventory.client.handler.InventoryViewSettings;
import com.inet.helpdesk.plugins.inventory.client.handler.LoadSuggestions;
import com.inet.helpdesk.plugins.inventory.client.handler.LoadTreeGroupingSettings;
import com.inet.helpdesk.plugins.inventory.client.handler.MoveAssets;
import com.inet.helpdesk.plugins.inventory.client.handler.PrepareNewAsset;
import com.inet.helpdesk.plugins.inventory.client.handler.SaveAsset;
import com.inet.helpdesk.plugins.inventory.client.handler.SaveTreeGroupingSettings;
import com.inet.helpdesk.plugins.inventory.client.handler.UndeleteAssets;
import com.inet.helpdesk.plugins.inventory.client.ticketpageextension.InventoryTicketPageExtension;
import com.inet.helpdesk.plugins.inventory.client.ticketpageextension.RegisterAffectedAssets;
import com.inet.helpdesk.plugins.inventory.client.ticketpageextension.UpdateAffectedAssets;
import com.inet.helpdesk.plugins.inventory.server.api.AssetFieldSettingsManager;
import com.inet.helpdesk.plugins.inventory.server.api.AssetListener;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.MutableAssetData;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.AssetAdditionalFieldSetting;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetField;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldDefinition;
import com.inet.helpdesk.plugins.inventory.server.config.AssetFieldsConfigStructureProvider;
import com.inet.helpdesk.plugins.inventory.server.config.InventoryConfigPage;
import com.inet.helpdesk.plugins.inventory.server.config.InventoryGenericFieldsStructureProvider;
import com.inet.helpdesk.plugins.inventory.server.eventlog.AssetEventLogDescription;
import com.inet.helpdesk.plugins.inventory.server.internal.AssetManagerImpl;
import com.inet.helpdesk.plugins.inventory.server.internal.UserDeletionInventoryMessageProvider;
import com.inet.helpdesk.plugins.inventory.server.maintenance.backup.InventoryFieldSettingsBackupTask;
import com.inet.helpdesk.plugins.inventory.server.maintenance.cache.InventoryCacheAction;
import com.inet.helpdesk.plugins.inventory.server.maintenance.cache.InventoryCacheExtension;
import com.inet.helpdesk.plugins.inventory.server.maintenance.datacare.ArchivedDeviceDataCareTask;
import com.inet.helpdesk.plugins.inventory.server.maintenance.datacare.AssetDeactivatedLocationCleanupExt;
import com.inet.helpdesk.plugins.inventory.server.maintenance.datacare.AssetUnreferencedLocationCleanupExt;
import com.inet.helpdesk.plugins.inventory.server.plugin.setup.DeviceWarrantyBoundaryMigrationSetupStep;
import com.inet.helpdesk.plugins.inventory.server.plugin.setup.DeviceWarrantySeriesMigrationSetupStep;
import com.inet.helpdesk.plugins.inventory.server.plugin.setup.InstallIconsStep;
import com.inet.helpdesk.plugins.inventory.server.plugin.setup.InstallReportsStep;
import com.inet.helpdesk.plugins.inventory.server.plugin.setup.InventoryDatabaseStep;
import com.inet.helpdesk.plugins.inventory.server.plugin.setup.MigrateInheritableFieldsStep;
import com.inet.helpdesk.plugins.inventory.server.reporting.InventoryDataSourceConfiguration;
import com.inet.helpdesk.plugins.inventory.server.reporting.InventoryReportingFunctions;
import com.inet.helpdesk.plugins.inventory.server.reporting.datasource.AssetAdhocDataSource;
import com.inet.helpdesk.plugins.inventory.server.reporting.dataview.DataView_Assets;
import com.inet.helpdesk.plugins.inventory.server.reporting.dataview.DataView_AssetsWithTickets;
import com.inet.helpdesk.plugins.inventory.server.reporting.dataview.DataView_Licenses;
import com.inet.helpdesk.plugins.inventory.server.reporting.dataview.DataView_Vendors;
import com.inet.helpdesk.plugins.inventory.server.taskplanner.action.addaffectedasset.AddAffectedAssetActionFactory;
import com.inet.helpdesk.plugins.inventory.server.taskplanner.action.addattachment.AddAttachmentToAssetActionFactory;
import com.inet.helpdesk.plugins.inventory.server.taskplanner.action.setassetfield.AssetTaskFieldListGenerator;
import com.inet.helpdesk.plugins.inventory.server.taskplanner.action.setassetfield.SetAssetFieldActionFactory;
import com.inet.helpdesk.plugins.inventory.server.taskplanner.i18n.InventoryTaskPlannerMsg;
import com.inet.helpdesk.plugins.inventory.server.taskplanner.job.addattachment.AddAttachmentToAssetJobFactory;
import com.inet.helpdesk.plugins.inventory.server.taskplanner.series.affectedasset.AffectedAssetSeriesFactory;
import com.inet.helpdesk.plugins.inventory.server.taskplanner.series.asset.AssetSeriesFactory;
import com.inet.helpdesk.plugins.inventory.server.taskplanner.series.devicewarranty.DeviceWarrantyEndApproachingSeriesFactory;
import com.inet.helpdesk.plugins.inventory.server.taskplanner.trigger.LowHighInventoryTriggerFactory;
import com.inet.helpdesk.plugins.inventory.server.ticket.AdditionalReaStepFieldDefinitionAssetId;
import com.inet.helpdesk.plugins.inventory.server.ticket.ChangeAffectedAssetsExtension;
import com.inet.helpdesk.plugins.inventory.server.ticket.InventoryPlaceholderProvider;
import com.inet.helpdesk.plugins.inventory.server.ticket.TicketFieldDefinitionAffectedAssets;
import com.inet.helpdesk.plugins.inventory.server.webapi.InventoryWebAPIExtension;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.DataCareTask;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.MaintenanceDeactivatedLocationCleanupExtension;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.MaintenanceLocationCleanupExtension;
import com.inet.helpdesk.plugins.taskplanner.server.placeholder.PlaceholderProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.PluginServlet;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.maintenance.api.cache.MaintenanceCacheAction;
import com.inet.maintenance.api.cache.MaintenanceCacheExtension;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.permissions.SystemPermissionManager;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.Executable;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.plugin.veto.VetoPower;
import com.inet.plugin.veto.VetoType;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.remote.gui.IModule;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.adhoc.server.api.dataview.TemplateDataViewDefaults;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.database.DataFactory;
import com.inet.report.formula.UserDefinedFunction;
import com.inet.setupwizard.api.SetupStep;
import com.inet.shared.statistics.eventlog.EventLogDescription;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.field.TaskFieldListGenerator;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.series.SeriesFactory;
import com.inet.taskplanner.server.api.template.TaskTemplateDefinition;
import com.inet.taskplanner.server.api.template.TaskTemplateDefinitionImpl;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
import com.inet.theme.server.ThemeResource;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserEventAdapter;
import com.inet.usersandgroups.api.user.UserEventListener;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroupsmanager.api.UserDeletionMessageProvider;

import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Main class of the Asset Management plugin.
 */
@PluginInfo(
                id = InventoryServerPlugin.PLUGIN_ID,
                dependencies = "remotegui;helpdesk;fieldsettings;reporting",
                optionalDependencies = "attachments;maintenance;maintenance.helpdesk;help;setupwizard;helpdesksetupwizard;theme;"
                                + "ticketlist;statistics;taskplanner;taskplanner.helpdesk;webapi.core;usersandgroupsmanager;adhoc",
                internal = "",
                packages = "com.inet.helpdesk.plugins.inventory.server.api",
                icon = "com/inet/helpdesk/plugins/inventory/server/images/inventory_48.png",
                group = "applications;tickets",
                flags = "",
                version = "26.10.216")
public class InventoryServerPlugin implements ServerPlugin
{

    /**
     * The plugin ID
     */
    public static final String PLUGIN_ID = "inventory";

    /**
     * The logger of the plugin.
     */
    public static final Logger LOGGER = LogManager.getLogger("Inventory");


    /**
     * ConfigKey to store grouping configs.
     */
    public static final ConfigKey CONFIGKEY_GROUPING =
                    new ConfigKey("inventory_config_grouping", "[]", InventoryTreeGroupEntry[].class);
    static {
        // The key is constructed with "[]" as its default, and this block then replaces that
        // default with the JSON form of five grouping entries. A fresh setup therefore starts with
        // these groupings instead of an empty list. The entries are added to the list in this
        // order and are serialised from that list.
        List<InventoryTreeGroupEntry> defaultGrouping = new ArrayList<>();

        // Each entry is created from a label string and given the list of grouping keys it uses;
        // this one uses the single key owner.
        InventoryTreeGroupEntry itgUser = new InventoryTreeGroupEntry("Inhaber");
        itgUser.setGroupingKeys(List.of("owner"));
        defaultGrouping.add(itgUser);

        InventoryTreeGroupEntry itgDevice = new InventoryTreeGroupEntry("Asset-Typ");
        itgDevice.setGroupingKeys(List.of("type"));
        defaultGrouping.add(itgDevice);

        InventoryTreeGroupEntry itgNumber = new InventoryTreeGroupEntry("Assetnummer");
        itgNumber.setGroupingKeys(List.of("assetnumber"));
        defaultGrouping.add(itgNumber);

        InventoryTreeGroupEntry itgLocation = new InventoryTreeGroupEntry("Standort");
        // This is the only default entry with more than one grouping key: location, room and
        // owner, in that order.
        itgLocation.setGroupingKeys(List.of("location", "room", "owner"));
        defaultGrouping.add(itgLocation);

        InventoryTreeGroupEntry itgField1 = new InventoryTreeGroupEntry("Benutzerdefiniertes Feld 1");
        itgField1.setGroupingKeys(List.of("custom1"));
        defaultGrouping.add(itgField1);

        // setDefault receives a JSON string, so the new default has the same serialised form as
        // the "[]" passed to the constructor. The block runs once, during class initialisation,
        // before the permission block below it.
        CONFIGKEY_GROUPING.setDefault(new Json().toJson(defaultGrouping));
    }



    /**
     * One category id is used both to create the permission category and to file all three
     * inventory permissions under it.
     */
    private static final String PERMISSION_CATEGORY_INVENTORY = "inventory";

    /**
     * Permission to read assets.
     */
    public static final Permission INVENTORY_READ;

    /**
     * Permission to read and write assets.
     */
    public static final Permission INVENTORY_READ_WRITE;

    /**
     * Permission for all asset operations.
     */
    public static final Permission INVENTORY_ALL;

    /**
     * Static initializers run in textual order, so this block runs after the grouping default and
     * before the message bundles. Each of the three final permission constants is assigned exactly
     * once here.
     */
    static
    {
        // The category is created before the add calls that name it, so it exists by the time the
        // permissions are registered into it.
        Permission.createCategory(PERMISSION_CATEGORY_INVENTORY, 4000, InventoryServerPlugin.class);
        // The read permission passes null where the other two pass a key, so it is the only one of
        // the three that refers to no other permission.
        INVENTORY_READ = SystemPermissionManager.add("inventoryRead", PERMISSION_CATEGORY_INVENTORY, null, 4100, false,
                                                     InventoryServerPlugin.class);
        // The read permission must be created first, because this call takes
        // INVENTORY_READ.getKey() as an argument. Reordering the two calls would break the block.
        INVENTORY_READ_WRITE = SystemPermissionManager.add("inventoryReadWrite", PERMISSION_CATEGORY_INVENTORY,
                                                           INVENTORY_READ.getKey(), 4150, false,
                                                           InventoryServerPlugin.class);
        // Like the read-write permission, this one passes INVENTORY_READ's key, not
        // INVENTORY_READ_WRITE's. The two higher permissions therefore both refer to the read
        // permission and not to each other.
        INVENTORY_ALL = SystemPermissionManager.add("inventoryAll", PERMISSION_CATEGORY_INVENTORY,
                                                    INVENTORY_READ.getKey(), 4160, false, InventoryServerPlugin.class);
    }

    /**
     * An instance of {@link I18nMessages} to translate client messages.
     */
    public static final I18nMessages CLIENT_MSG = new I18nMessages("com.inet.helpdesk.plugins.inventory.client.i18n.LanguageResources",
                    InventoryServerPlugin.class);

    /**
     * An instance of {@link I18nMessages} to translate configuration messages.
     */
    public static final I18nMessages CONFIG_MSG = new I18nMessages("com.inet.helpdesk.plugins.inventory.server.config.i18n.ConfigStructure",
                    InventoryServerPlugin.class);

    /**
     * The user field for the inventory view settings of a user.
     */
    public static final UserField<InventoryViewSettings> USERFIELD_INVENTORY_VIEWSETTINGS = new UserField<>("inventoryviewsettings",
                    FieldTypeFactory.auto().withoutSearchTag())
                                    {

                                        // Reports changes to this field as not loggable, so edits
                                        // to a user's view settings are kept out of any value
                                        // change logging that checks this flag.
                                        @Override
                                        public boolean isValueChangeLoggable()
                                        {
                                            return false;
                                        }

                                        // Delegates to the settings' own createCopy. A null value
                                        // is returned as null, so a user who never stored view
                                        // settings never causes a call on a null object.
                                        @Override

                                        public InventoryViewSettings copyValue(InventoryViewSettings value)
                                        {
                                            // Without this check a user with no stored settings
                                            // would raise a NullPointerException whenever the
                                            // field value is copied.
                                            if (value != null)
                                            {
                                                return value.createCopy();
                                            }
                                            return null;
                                        }
                                    };

    /**
     * Assigned once in registerExtension from the AssetManager singleton; within this class it is
     * read only there, to register the manager and its veto power.
     */
    private AssetManagerImpl deviceManager;

    /**
     * Here registration of all services done
     */
    @Override
    public void registerExtension(ServerPluginManager spm)
    {
        // The cast assumes AssetManager.getInstance() returns an AssetManagerImpl. Any other
        // implementation would throw ClassCastException here and stop the registration. The user
        // deletion listener at the end of the class makes the same assumption.
        deviceManager = (AssetManagerImpl)AssetManager.getInstance();
        // Registers the very instance that the singleton returned, so lookups through the plugin
        // manager and direct getInstance callers reach one object.
        spm.register(AssetManager.class, deviceManager);
        // The veto power is taken from the asset manager, so this step depends on deviceManager
        // having been assigned just before.
        spm.register(VetoPower.class, deviceManager.getVetoPower());
        spm.register(UserField.class, USERFIELD_INVENTORY_VIEWSETTINGS);
        // The listener is a static field declared at the end of the class. Static initialisation
        // completes before any instance method runs, so the field is already non-null here despite
        // its later position in the source.
        spm.register(UserEventListener.class, REMOVE_USERREFERENCES_ON_DELETE);

        // The image field is registered on its own under AssetField, before the loop over the
        // predefined fields.
        DynamicExtensionManager.getInstance()
                               .register(AssetField.class, AssetFields.FIELD_IMAGE);

        // Every predefined field is registered as an AssetField. Fields that also implement
        // AssetFieldDefinition are registered a second time under that type, so lookups by
        // AssetFieldDefinition see only that subset.
        for (AssetField<?> field : AssetFields.getPredefinedAssetFields())
        {
            DynamicExtensionManager.getInstance()
                                   .register(AssetField.class, field);
            // The instanceof test keeps plain fields out of the definition registry, and it
            // guarantees that the cast below cannot fail.
            if (field instanceof AssetFieldDefinition)
                DynamicExtensionManager.getInstance()
                                       .register(AssetFieldDefinition.class, (AssetFieldDefinition)field);
        }

        // The affected assets ticket field goes through DynamicExtensionManager, while its
        // TicketFieldDefinition is registered through spm on the next step.
        DynamicExtensionManager.getInstance()
                               .register(TicketField.class, AssetFields.TICKET_FIELD_AFFECTED_ASSETS);

        spm.register(TicketFieldDefinition.class, new TicketFieldDefinitionAffectedAssets(99999));

        // These two belong together: the extension argument EXTARG_AFFECTED_ASSETS comes from
        // ChangeAffectedAssetsExtension, which is then registered as a ticket action extension
        // factory.
        spm.register(ExtensionArguments.ExtArg.class, ChangeAffectedAssetsExtension.EXTARG_AFFECTED_ASSETS);
        spm.register(TicketActionExtensionFactory.class, new ChangeAffectedAssetsExtension());
        // This anonymous listener reacts only to the ticket manager's veto, and then makes sure
        // the action with id -39 exists in the ActionManager. The check waits for the vetoFinished
        // callback instead of running during registerExtension.
        spm.register(ServerPluginManagerListener.class, new ServerPluginManagerListener()
        {

            @Override
            public void vetoFinished(@Nullable VetoType type)
            {
                // The type is compared by reference with TicketManagerVetoPower.TYPE. Any other
                // veto type, including null, returns without touching the actions.
                if (type != TicketManagerVetoPower.TYPE)
                {
                    return;
                }

                ActionManager actionManager = ActionManager.getInstance();
                // The action is added only when get(-39) returns null, so repeated veto
                // completions do not add it twice.
                if (actionManager.get(-39) == null)
                {
                    try
                    {
                        // The new ActionVO carries the fixed id -39, so the presence check above
                        // finds it on every later call and skips the add.
                        actionManager.add(new ActionVO(-39, "Betroffene Assets \u00e4ndern",
                                                       -100, true, 0, 0, 0.0, false, 0, true),
                                          true);
                    }
                    catch (SQLException e)
                    {
                        // A database failure while adding the action is only logged. The listener
                        // returns normally, and the action stays missing until a later ticket
                        // manager veto completion repeats the check.
                        LOGGER.error(e);
                    }
                }
            }
        });

        // The asset id field is registered as a ReaStepField. Its additional definition,
        // AdditionalReaStepFieldDefinitionAssetId, is registered two steps further down.
        spm.register(ReaStepField.class, AssetFields.FIELD_INVENTORY_ASSETID);

        spm.register(AdditionalFieldSetting.class, new AssetAdditionalFieldSetting());
        spm.register(AdditionalReaStepFieldDefinition.class, new AdditionalReaStepFieldDefinitionAssetId());

        // Two config structure providers are registered under the same type, one for generic
        // fields and one for asset fields, together with the inventory config page.
        spm.register(ConfigStructureProvider.class, new InventoryGenericFieldsStructureProvider());
        spm.register(ConfigStructureProvider.class, new AssetFieldsConfigStructureProvider());
        spm.register(ConfigPage.class, new InventoryConfigPage());

        // The reporting hooks, custom formula functions and the asset data factory, are registered
        // unconditionally; reporting is listed among the required dependencies.
        spm.register(UserDefinedFunction.class, new InventoryReportingFunctions());
        spm.register(DataFactory.class, new InventoryDataSourceConfiguration());

        // Starts an empty zip-typed combined file (the URL array has no entries) and adds the icon
        // archive from the classpath. The result is served to remotegui as assettypeicons.zip, and
        // this registration sits outside the remotegui block.
        FileCombiner.CombinedFile iconLib = new FileCombiner.CombinedFile("application/zip", new URL[0]);
        iconLib.add(getClass(), "/com/inet/helpdesk/plugins/inventory/server/images/assettypeicons.zip");
        spm.register(CombinedFileDescription.class,
                     new CombinedFileDescription("remotegui", 201, "assettypeicons.zip", iconLib));

        // Cache and backup support is registered only through runIfPluginLoaded with the
        // maintenance id.
        spm.runIfPluginLoaded("maintenance", () -> {
            return new Executable()
            {

                @Override
                public void execute()
                {
                    // The same cache action instance is registered and also handed to
                    // InventoryCacheExtension, so the extension and the registered action refer to
                    // one object.
                    InventoryCacheAction cacheAction = new InventoryCacheAction();
                    spm.register(MaintenanceCacheAction.class, cacheAction);
                    spm.register(MaintenanceCacheExtension.class, new InventoryCacheExtension(cacheAction));
                    spm.register(BackupTask.class, new InventoryFieldSettingsBackupTask());
                }
            };
        });

        // These setup steps depend on helpdesksetupwizard. The two device warranty migration steps
        // are registered separately, in the taskplanner block.
        spm.runIfPluginLoaded("helpdesksetupwizard", () -> {
            return new Executable()
            {

                @Override
                public void execute()
                {
                    spm.register(SetupStep.class, new InventoryDatabaseStep());
                    spm.register(SetupStep.class, new InstallIconsStep());
                    spm.register(SetupStep.class, new InstallReportsStep());
                    spm.register(SetupStep.class, new MigrateInheritableFieldsStep());
                }
            };
        });


        // The cast gives the lambda its target type. Each notification calls
        // AssetFieldSettingsManager.getInstance().init(), which ties field settings initialisation
        // to connection creation rather than to plugin registration.
        spm.register(ConnectionCreationListener.class,
                     (ConnectionCreationListener)() -> AssetFieldSettingsManager.getInstance()
                                                                                .init());

        // Holds everything the browser client is served: the module, its servlet, service methods,
        // websocket events and the combined JavaScript, HTML and CSS resources. remotegui is a
        // required dependency, yet these registrations still go through runIfPluginLoaded like the
        // optional ones.
        spm.runIfPluginLoaded("remotegui", () -> {
            return new Executable()
            {

                @Override
                public void execute()
                {
                    spm.register(IModule.class, new InventoryModule());

                    // The servlet is held in a local only so it can be registered; nothing else in
                    // this block uses moduleHandler.
                    InventoryAngularApplicationServlet moduleHandler = new InventoryAngularApplicationServlet();
                    spm.register(PluginServlet.class, moduleHandler);

                    // Each handler class is instantiated once and registered as a ServiceMethod,
                    // so a new client call needs its own registration line in this list.
                    spm.register(ServiceMethod.class, new InitialData());
                    spm.register(ServiceMethod.class, new LoadSuggestions());
                    spm.register(ServiceMethod.class, new AssetIcon());
                    spm.register(ServiceMethod.class, new LoadTreeGroupingSettings());
                    spm.register(ServiceMethod.class, new SaveTreeGroupingSettings());
                    spm.register(ServiceMethod.class, new PrepareNewAsset());
                    spm.register(ServiceMethod.class, new GetSelectOptions());
                    spm.register(ServiceMethod.class, new DeviceFieldValueIcon());
                    spm.register(ServiceMethod.class, new GetUsersHandler());
                    spm.register(ServiceMethod.class, new SaveAsset());
                    spm.register(ServiceMethod.class, new DeleteAssets());
                    spm.register(ServiceMethod.class, new UndeleteAssets());
                    spm.register(ServiceMethod.class, new MoveAssets());
                    spm.register(ServiceMethod.class, new AdditionalDetails());
                    spm.register(ServiceMethod.class, new DeleteAttachment());
                    spm.register(ServiceMethod.class, new GetAssets());
                    spm.register(ServiceMethod.class, new GetAssetDetails());
                    spm.register(ServiceMethod.class, new GetSLAResource());
                    spm.register(ServiceMethod.class, new GetAssetFields());


                    // These websocket events serve the tree view: initial load, updates, changed
                    // nodes, view settings changes and loading more children.
                    spm.register(WebSocketEvent.class, new InitInventoryTree());
                    spm.register(WebSocketEvent.class, new UpdateInventoryTree());
                    spm.register(WebSocketEvent.class, new TreeNodesChanged());
                    spm.register(WebSocketEvent.class, new ViewSettingsChangedEvent());
                    spm.register(WebSocketEvent.class, new LoadMoreTreeChildren());

                    // A second group of websocket events serves the structure view and the details
                    // panel.
                    spm.register(WebSocketEvent.class, new InitInventoryStructure());
                    spm.register(WebSocketEvent.class, new UpdateInventoryStructure());
                    spm.register(WebSocketEvent.class, new LoadMoreStructureChildren());
                    spm.register(WebSocketEvent.class, new InitInventoryDetails());

                    // combinedFile is reassigned to a new CombinedFile for each bundle. Every
                    // registered description therefore keeps its own object, and later add calls
                    // do not reach earlier bundles.
                    FileCombiner.CombinedFile combinedFile =
                            new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8", new URL[0]);
                    // Inside this anonymous Executable, getClass() returns the Executable's class,
                    // not InventoryServerPlugin. The leading slash makes the resource path
                    // absolute, so it does not depend on that class's package.
                    combinedFile.add(getClass(), "/com/inet/helpdesk/plugins/inventory/client/js/genericfieldrenderer.js");
                    spm.register(CombinedFileDescription.class,
                                 new CombinedFileDescription("remotegui", "configAppExtras.js", combinedFile));

                    // The print template is served as printinventory.html; its script,
                    // printinventory.js, is added to the inventory.js bundle below.
                    combinedFile = new FileCombiner.CombinedFile("text/html; charset=utf-8", new URL[0]);
                    combinedFile.add(getClass(),
                                     "/com/inet/helpdesk/plugins/inventory/client/js/print/printinventory.html");
                    spm.register(CombinedFileDescription.class,
                                 new CombinedFileDescription("remotegui", 201, "printinventory.html", combinedFile));

                    combinedFile = new FileCombiner.CombinedFile("text/html; charset=utf-8", new URL[0]);
                    combinedFile.add(getClass(),
                                     "/com/inet/helpdesk/plugins/inventory/client/html/inventory.editproperties.html");
                    spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 201,
                                                                                            "inventory.editproperties.html",
                                                                                            combinedFile));


                    // Both stylesheets go into one CSS bundle named defaulttheme.css. The theme
                    // block further down registers inventory.less and inventory-sprites.less, the
                    // matching LESS pair, so a style change may need to be made in both forms.
                    FileCombiner.CombinedFile combinedFileCSS = new FileCombiner.CombinedFile("text/css", new URL[0]);
                    combinedFileCSS.add(getClass(), "/com/inet/helpdesk/plugins/inventory/client/css/inventory.css");
                    combinedFileCSS.add(getClass(),
                                        "/com/inet/helpdesk/plugins/inventory/client/css/inventory-sprites.css");

                    spm.register(CombinedFileDescription.class,
                                 new CombinedFileDescription("remotegui", 108, "defaulttheme.css", combinedFileCSS));


                    // app file
                    combinedFile = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8", new URL[0]);
                    // This starts the main client bundle, inventory.js, which holds models,
                    // factory, controller, view directives, field renderers, 3D renderers and the
                    // print script. Many of these files are also added to
                    // helpdesk.ticket.extensions.js in the ticketlist block, so a new shared field
                    // renderer must be added to both lists.
                    combinedFile.add(getClass(), "/com/inet/helpdesk/plugins/inventory/client/js/inventory.fieldgroup.filter.js");
                    combinedFile.add(getClass(), "/com/inet/helpdesk/plugins/inventory/client/js/inventorymodel.js");
                    combinedFile.add(getClass(), "/com/inet/helpdesk/plugins/inventory/client/js/inventoryfactory.js");
                    combinedFile.add(getClass(), "/com/inet/helpdesk/plugins/inventory/client/js/inventorycontroller.js");
                    combinedFile.add(getClass(),
                                     "/com/inet/helpdesk/plugins/inventory/client/js/inventory.treegrouping.directive.js");
                    combinedFile.add(getClass(),
                                     "/com/inet/helpdesk/plugins/inventory/client/js/treegroupingsettings.js");
                    combinedFile.add(getClass(),
                                     "/com/inet/helpdesk/plugins/inventory/client/js/resizeableColumn.js");
                    combinedFile.add(getClass(),
                                     "/com/inet/helpdesk/plugins/inventory/client/js/inventory.structuretoolbar.directive.js");
                    combinedFile.add(getClass(),
                                     "/com/inet/helpdesk/plugins/inventory/client/js/inventory.assetmenu.directive.js");
                    combinedFile.add(getClass(),
                                     "/com/inet/helpdesk/plugins/inventory/client/js/inventory.assetimage.directive.js");
                    combinedFile.add(getClass(),
                                     "/com/inet/helpdesk/plugins/inventory/client/js/inventory.assetimagehover.directive.js");
                    combinedFile.add(getClass(),
                                     "/com/inet/helpdesk/plugins/inventory/client/js/inventory.assetdetailsform.directive.js");
                    combinedFile.add(getClass(),
                                     "/com/inet/helpdesk/plugins/inventory/client/js/fieldrenderer/inventory.devicefieldrenderer.directive.js");
                    combinedFile.add(getClass(),
                                     "/com/inet/helpdesk/plugins/inventory/client/js/fieldrenderer/inventory.devicefieldrenderercurrency.directive.js");
                    combinedFile.add(getClass(),
                                     "/com/inet/helpdesk/plugins/inventory/client/js/fieldrenderer/inventory.devicefieldrendererdatetime.directive.js");
                    combinedFile.add(getClass(),
                                         "/com/inet/helpdesk/plugins/inventory/client/js/fieldrenderer/inventory.devicefieldrenderertime.directive.js");
                    combinedFile.add(getClass(),
                                     "/com/inet/helpdesk/plugins/inventory/client/js/fieldrenderer/inventory.devicefieldrendererselect.directive.js");
                    combinedFile.add(getClass(),
                                     "/com/inet/helpdesk/plugins/inventory/client/js/fieldrenderer/inventory.devicefieldrendereruser.directive.js");
                    combinedFile.add(getClass(),
                                     "/com/inet/helpdesk/plugins/inventory/client/js/fieldrenderer/inventory.devicefieldrendererlink.directive.js");
                    combinedFile.add(getClass(),
                                     "/com/inet/helpdesk/plugins/inventory/client/js/fieldrenderer/inventory.deviceimagerenderer.directive.js");
                    combinedFile.add(getClass(),
                                     "/com/inet/helpdesk/plugins/inventory/client/js/fieldrenderer/inventory.inventoryattachments.directive.js");
                    combinedFile.add(getClass(),
                                     "/com/inet/helpdesk/plugins/inventory/client/js/fieldrenderer/inventory.inventoryattachmentcontent.directive.js");
                    combinedFile.add(getClass(),
                                     "/com/inet/helpdesk/plugins/inventory/client/js/fieldrenderer/inventory.lazydetailfields.directive.js");
                    combinedFile.add(getClass(),
                                     "/com/inet/helpdesk/plugins/inventory/client/js/inventory.levelslider.directive.js");
                    combinedFile.add(getClass(),
                                         "/com/inet/helpdesk/plugins/inventory/client/js/inventory.structureview.directive.js");
                    combinedFile.add(getClass(),
                                     "/com/inet/helpdesk/plugins/inventory/client/js/inventory.listview.directive.js");
                    combinedFile.add(getClass(),
                                     "/com/inet/helpdesk/plugins/inventory/client/js/inventory.listviewrow.directive.js");
                    combinedFile.add(getClass(),
                                     "/com/inet/helpdesk/plugins/inventory/client/js/inventory.tileview.directive.js");
                    combinedFile.add(getClass(),
                                     "/com/inet/helpdesk/plugins/inventory/client/js/inventory.tilelane.directive.js");
                    combinedFile.add(getClass(),
                                     "/com/inet/helpdesk/plugins/inventory/client/js/inventory.tile.directive.js");
                    combinedFile.add(getClass(),
                                     "/com/inet/helpdesk/plugins/inventory/client/js/inventory.3dview.directive.js");
                    combinedFile.add(getClass(),
                                     "/com/inet/helpdesk/plugins/inventory/client/js/inventory.editproperties.controller.js");
                    combinedFile.add(getClass(),
                                     "/com/inet/helpdesk/plugins/inventory/client/js/inventory.editproperties.directive.js");
                    combinedFile.add(getClass(),
                                     "/com/inet/helpdesk/plugins/inventory/client/js/renderer3d/inventory.3drenderer.directive.js");
                    combinedFile.add(getClass(),
                                     "/com/inet/helpdesk/plugins/inventory/client/js/renderer3d/inventory.asset3d.directive.js");
                    combinedFile.add(getClass(),
                                     "/com/inet/helpdesk/plugins/inventory/client/js/renderer3d/inventory.default3dbox.directive.js");
                    combinedFile.add(getClass(),
                                     "/com/inet/helpdesk/plugins/inventory/client/js/renderer3d/inventory.invoicepaper.directive.js");
                    combinedFile.add(getClass(),
                                     "/com/inet/helpdesk/plugins/inventory/client/js/renderer3d/inventory.licensepaper.directive.js");
                    combinedFile.add(getClass(),
                                     "/com/inet/helpdesk/plugins/inventory/client/js/renderer3d/inventory.locationbox.directive.js");
                    combinedFile.add(getClass(),
                                     "/com/inet/helpdesk/plugins/inventory/client/js/renderer3d/inventory.roombox.directive.js");
                    combinedFile.add(getClass(),
                                     "/com/inet/helpdesk/plugins/inventory/client/js/renderer3d/inventory.slapaper.directive.js");
                    combinedFile.add(getClass(),
                                     "/com/inet/helpdesk/plugins/inventory/client/js/renderer3d/inventory.typehandheld.directive.js");
                    combinedFile.add(getClass(),
                                     "/com/inet/helpdesk/plugins/inventory/client/js/renderer3d/inventory.usertable.directive.js");
                    combinedFile.add(getClass(),
                                     "/com/inet/helpdesk/plugins/inventory/client/js/print/printinventory.js");
                    // Attaches CLIENT_MSG to the same bundle as the scripts, before the bundle is
                    // registered as inventory.js.
                    combinedFile.addMessages(CLIENT_MSG);
                    spm.register(CombinedFileDescription.class,
                                 new CombinedFileDescription("remotegui", 201, "inventory.js", combinedFile));


                    // This template is served as treegroupingsettings.html next to
                    // treegroupingsettings.js, which is part of inventory.js.
                    combinedFile = new FileCombiner.CombinedFile("text/html; charset=utf-8", new URL[0]);
                    combinedFile.add(getClass(),
                                     "/com/inet/helpdesk/plugins/inventory/client/html/treegroupingsettings.html");
                    spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 201,
                                                                                            "treegroupingsettings.html",
                                                                                            combinedFile));
                }
            };
        });

        // When the theme plugin is loaded, the LESS sources of both inventory stylesheets are
        // registered as remotegui theme resources.
        spm.runIfPluginLoaded("theme", () -> {
            return new Executable()
            {

                @Override
                public void execute()
                {
                    // getResource resolves the absolute path through the anonymous Executable's
                    // class. It returns null when the file is absent from the classpath, and that
                    // null would then be passed to ThemeResource.
                    spm.register(ThemeResource.class,
                                 new ThemeResource("remotegui",
                                                   getClass().getResource("/com/inet/helpdesk/plugins/inventory/client/css/inventory.less")));
                    spm.register(ThemeResource.class, new ThemeResource("remotegui", getClass().getResource(
                            "/com/inet/helpdesk/plugins/inventory/client/css/inventory-sprites.less")));
                }
            };
        });

        // Ticket list integration: the ticket page extension, the affected asset service methods
        // and a separate script bundle for ticket pages.
        spm.runIfPluginLoaded("ticketlist", () -> {
            return new Executable()
            {

                @Override
                public void execute()
                {
                    spm.register(TicketPageExtension.class, new InventoryTicketPageExtension());

                    // One RegisterAffectedAssets instance is registered as a service method, an
                    // asset listener and a ticket event listener, so all three roles are served by
                    // the same object.
                    RegisterAffectedAssets registerAffectedAssets = new RegisterAffectedAssets();
                    spm.register(ServiceMethod.class, registerAffectedAssets);
                    spm.register(AssetListener.class, registerAffectedAssets);
                    spm.register(TicketEventListener.class, registerAffectedAssets);
                    spm.register(ServiceMethod.class, new UpdateAffectedAssets());

                    // This bundle repeats the shared filter, model, factory, image, details form
                    // and field renderer scripts of inventory.js, in the same relative order. It
                    // leaves out the controller and the view directives and adds the ticket page
                    // extension scripts. It ships as helpdesk.ticket.extensions.js.
                    FileCombiner.CombinedFile integrationJavaScript =
                            new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8", new URL[0]);
                    integrationJavaScript.add(getClass(), "/com/inet/helpdesk/plugins/inventory/client/js/inventory.fieldgroup.filter.js");
                    integrationJavaScript.add(getClass(), "/com/inet/helpdesk/plugins/inventory/client/js/inventorymodel.js");
                    integrationJavaScript.add(getClass(), "/com/inet/helpdesk/plugins/inventory/client/js/inventoryfactory.js");
                    integrationJavaScript.add(getClass(),
                                              "/com/inet/helpdesk/plugins/inventory/client/js/inventory.treegrouping.directive.js");
                    integrationJavaScript.add(getClass(),
                                              "/com/inet/helpdesk/plugins/inventory/client/js/inventory.assetimage.directive.js");
                    integrationJavaScript.add(getClass(),
                                              "/com/inet/helpdesk/plugins/inventory/client/js/inventory.assetimagehover.directive.js");
                    integrationJavaScript.add(getClass(),
                                              "/com/inet/helpdesk/plugins/inventory/client/js/inventory.assetdetailsform.directive.js");
                    integrationJavaScript.add(getClass(), "/com/inet/helpdesk/plugins/inventory/client/js/fieldrenderer/inventory.devicefieldrenderer.directive.js");
                    integrationJavaScript.add(getClass(), "/com/inet/helpdesk/plugins/inventory/client/js/fieldrenderer/inventory.devicefieldrenderercurrency.directive.js");
                    integrationJavaScript.add(getClass(), "/com/inet/helpdesk/plugins/inventory/client/js/fieldrenderer/inventory.devicefieldrendererdatetime.directive.js");
                    integrationJavaScript.add(getClass(),
                                              "/com/inet/helpdesk/plugins/inventory/client/js/fieldrenderer/inventory.devicefieldrenderertime.directive.js");
                    integrationJavaScript.add(getClass(),
                                              "/com/inet/helpdesk/plugins/inventory/client/js/fieldrenderer/inventory.devicefieldrendererselect.directive.js");
                    integrationJavaScript.add(getClass(),
                                              "/com/inet/helpdesk/plugins/inventory/client/js/fieldrenderer/inventory.devicefieldrendereruser.directive.js");
                    integrationJavaScript.add(getClass(),
                                              "/com/inet/helpdesk/plugins/inventory/client/js/fieldrenderer/inventory.devicefieldrendererlink.directive.js");
                    integrationJavaScript.add(getClass(),
                                              "/com/inet/helpdesk/plugins/inventory/client/js/fieldrenderer/inventory.deviceimagerenderer.directive.js");
                    integrationJavaScript.add(getClass(),
                                              "/com/inet/helpdesk/plugins/inventory/client/js/fieldrenderer/inventory.inventoryattachments.directive.js");
                    integrationJavaScript.add(getClass(),
                                              "/com/inet/helpdesk/plugins/inventory/client/js/fieldrenderer/inventory.inventoryattachmentcontent.directive.js");
                    integrationJavaScript.add(getClass(),
                                              "/com/inet/helpdesk/plugins/inventory/client/js/fieldrenderer/inventory.lazydetailfields.directive.js");

                    /* Ticket Page extension */
                    integrationJavaScript.add(getClass(),
                                              "/com/inet/helpdesk/plugins/inventory/client/ticketpageextension/inventoryticketpagefactory.js");
                    integrationJavaScript.add(getClass(),
                                              "/com/inet/helpdesk/plugins/inventory/client/ticketpageextension/inventoryextension.treenode.directive.js");
                    integrationJavaScript.add(getClass(),
                                              "/com/inet/helpdesk/plugins/inventory/client/ticketpageextension/inventoryextension.assetpreview.directive.js");
                    integrationJavaScript.add(getClass(),
                                              "/com/inet/helpdesk/plugins/inventory/client/ticketpageextension/inventoryextension.js");
                    integrationJavaScript.add(getClass(),
                                              "/com/inet/helpdesk/plugins/inventory/client/ticketpageextension/inventoryextension.detailscontroller.js");

                    // As with inventory.js, CLIENT_MSG is attached, so the ticket page bundle
                    // carries the same client messages.
                    integrationJavaScript.addMessages(CLIENT_MSG);
                    spm.register(CombinedFileDescription.class,
                                 new CombinedFileDescription("remotegui", 222, "helpdesk.ticket.extensions.js",
                                                             integrationJavaScript));

                    // The asset details template for the ticket page is served as its own HTML
                    // file instead of being part of the script bundle.
                    FileCombiner.CombinedFile combinedFile =
                            new FileCombiner.CombinedFile("text/html; charset=utf-8", new URL[0]);
                    combinedFile.add(getClass(),
                                     "/com/inet/helpdesk/plugins/inventory/client/ticketpageextension/inventoryextension.assetdetails.html");
                    spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 201,
                                                                                            "inventoryextension.assetdetails.html",
                                                                                            combinedFile));
                }
            };
        });

        // Asset event log descriptions are registered only through the statistics plugin check.
        spm.runIfPluginLoaded("statistics", () -> {
            return new Executable()
            {

                @Override
                public void execute()
                {
                    spm.register(EventLogDescription.class, new AssetEventLogDescription());
                }
            };
        });

        // Task planner support is layered. The trigger, series and migration steps need only
        // taskplanner; the affected asset and field setting actions also need
        // taskplanner.helpdesk; the attachment job and action need attachments as well.
        spm.runIfPluginLoaded("taskplanner", () -> {
            return new Executable()
            {
                @Override
                public void execute()
                {
                    spm.register(TriggerFactory.class, new LowHighInventoryTriggerFactory());

                    spm.register(SeriesFactory.class, new DeviceWarrantyEndApproachingSeriesFactory());
                    spm.register(SeriesFactory.class, new AssetSeriesFactory());

                    // The two device warranty migration steps are registered here, next to the
                    // device warranty series factory, and not in the helpdesksetupwizard block.
                    spm.register(SetupStep.class, new DeviceWarrantySeriesMigrationSetupStep());
                    spm.register(SetupStep.class, new DeviceWarrantyBoundaryMigrationSetupStep());

                    // taskplanner.helpdesk is checked in two separate blocks: this one registers
                    // actions, a series and a field list generator, and the next registers only
                    // the placeholder provider.
                    spm.runIfPluginLoaded("taskplanner.helpdesk", () -> {
                        return new Executable()
                        {
                            @Override
                            public void execute()
                            {
                                spm.register(ResultActionFactory.class, new AddAffectedAssetActionFactory());
                                spm.register(SeriesFactory.class, new AffectedAssetSeriesFactory());

                                spm.register(ResultActionFactory.class, new SetAssetFieldActionFactory());
                                spm.register(TaskFieldListGenerator.class, new AssetTaskFieldListGenerator());

                                // Nested three levels deep, so the attachment job and action are
                                // registered only when taskplanner, taskplanner.helpdesk and
                                // attachments are all loaded.
                                spm.runIfPluginLoaded("attachments", () -> {
                                    return new Executable()
                                    {
                                        @Override
                                        public void execute()
                                        {
                                            spm.register(JobFactory.class, new AddAttachmentToAssetJobFactory());
                                            spm.register(ResultActionFactory.class, new AddAttachmentToAssetActionFactory());
                                        }
                                    };
                                });
                            }
                        };
                    });

                    spm.runIfPluginLoaded("taskplanner.helpdesk", () -> {
                        return new Executable()
                        {
                            @Override
                            public void execute()
                            {
                                // Unlike the factories around it, the placeholder provider is
                                // registered through DynamicExtensionManager instead of spm.
                                DynamicExtensionManager.getInstance()
                                                       .register(PlaceholderProvider.class, new InventoryPlaceholderProvider());
                            }
                        };
                    });

                    // The asset check template is registered whenever this taskplanner block runs,
                    // independent of the taskplanner.helpdesk checks above it.
                    registerAssetCheckTemplate(spm);
                }
            };
        });

        // Data care registrations: an archived device task plus extensions for deactivated and for
        // unreferenced location cleanup.
        spm.runIfPluginLoaded("maintenance.helpdesk", () -> {
            return new Executable()
            {
                @Override
                public void execute()
                {
                    spm.register(DataCareTask.class, new ArchivedDeviceDataCareTask());

                    spm.register(MaintenanceDeactivatedLocationCleanupExtension.class,
                                 new AssetDeactivatedLocationCleanupExt());
                    spm.register(MaintenanceLocationCleanupExtension.class,
                                 new AssetUnreferencedLocationCleanupExt());
                }
            };
        });
        // Only the registration happens here; InventoryWebAPIExtension.init runs later in init,
        // behind the same webapi.core check.
        spm.runIfPluginLoaded("webapi.core", () -> {
            return new Executable()
            {
                @Override
                public void execute()
                {
                    spm.register(WebAPIExtension.class, new InventoryWebAPIExtension());
                }
            };
        });

        // The user deletion message provider is registered through DynamicExtensionManager, and
        // only when usersandgroupsmanager is loaded.
        spm.runIfPluginLoaded("usersandgroupsmanager", () -> {
            return new Executable()
            {
                @Override
                public void execute()
                {
                    DynamicExtensionManager dem = DynamicExtensionManager.getInstance();
                    dem.register(UserDeletionMessageProvider.class, new UserDeletionInventoryMessageProvider());
                }
            };
        });
        // Four template data views for adhoc reporting: assets, licenses, vendors and assets with
        // tickets.
        spm.runIfPluginLoaded("adhoc", () -> {
            return new Executable()
            {
                @Override
                public void execute()
                {
                    spm.register(TemplateDataViewDefaults.class, new DataView_Assets());
                    spm.register(TemplateDataViewDefaults.class, new DataView_Licenses());
                    spm.register(TemplateDataViewDefaults.class, new DataView_Vendors());
                    spm.register(TemplateDataViewDefaults.class, new DataView_AssetsWithTickets());
                }
            };
        });
    }

    /**
     * Registers the inventory asset check task template.
     *
     * @param spm The plugin manager which should register the extension. It is expected that this object is the same
     *            as the object passed into the {@link #registerExtension}
     *            method.
     */
    private void registerAssetCheckTemplate(ServerPluginManager spm)
    {
        // Builds one task definition with one trigger, one series and one result action, then
        // wraps it in a template guarded by isAvailable.
        TaskDefinition taskDesc = new TaskDefinition("_inventoryassetcheck");

        // The trigger properties select the subject filter type, with Asset-Check as the value
        // under fflg.subject.
        TriggerDefinition newTicketTrigger = new TriggerDefinition("taskplanner.helpdesk");
        newTicketTrigger.setProperty("FilterType", "subject");
        newTicketTrigger.setProperty("fflg.subject", "Asset-Check");
        taskDesc.addTrigger(newTicketTrigger);

        // The series query is Name: followed by the {ticket.custom1} placeholder. If that
        // placeholder is replaced by the ticket's custom1 value, a ticket holding PC-17 would
        // yield the query Name:PC-17.
        Map<String, String> seriesProps = new HashMap<>();
        seriesProps.put("query", "Name:{ticket.custom1}");
        SeriesDefinition assetSeries = new SeriesDefinition("series.helpdesk.assets", seriesProps);
        taskDesc.setSeries(assetSeries);

        // The action properties carry the {asset.id} placeholder under assetIdToAdd and the
        // {Ticket ID} placeholder under the key of the same name.
        Map<String, String> actionProps = new HashMap<>();
        actionProps.put("assetIdToAdd", "{asset.id}");
        actionProps.put("Ticket ID", "{Ticket ID}");
        ResultActionDefinition actionDefinition = new ResultActionDefinition("result.helpdesk.inventory.addaffectedasset", actionProps);
        taskDesc.addResultAction(actionDefinition);

        // keysToLocalize stays empty; nothing is added to it before it is handed to the template.
        List<String> keysToLocalize = new ArrayList<>();

        // The title and description keys are looked up in InventoryTaskPlannerMsg.MSG, and
        // isAvailable is overridden to decide per request whether the template is offered.
        TaskTemplateDefinitionImpl taskTemplate = new TaskTemplateDefinitionImpl("KEY_ASSET_CHECK_TEMPLATE",
                                                                                 InventoryTaskPlannerMsg.MSG,
                                                                                 "Template.AssetCheck",
                                                                                 "Template.AssetCheck.desc", taskDesc,
                                                                                 keysToLocalize)
        {
            @Override
            public boolean isAvailable()
            {
                // The null check comes first in the condition below, so isSupporter and the
                // permission check run only when there is an account.
                UserAccount currentUserAccount = UserManager.getInstance()
                                                            .getCurrentUserAccount();
                // All three conditions must hold: a current account, supporter status and
                // INVENTORY_READ. For example, a supporter without inventory read access is
                // refused, and so is a non-supporter who has it.
                return currentUserAccount != null && HDUsersAndGroups.isSupporter(currentUserAccount)
                       && SystemPermissionChecker.checkAccess(INVENTORY_READ);
            }
        };

        spm.register(TaskTemplateDefinition.class, taskTemplate);
    }

    /**
     * Called after plug-in extensions has been loaded. Here potential undefined cross-references to other plug-ins can
     * be resolved for example.
     */
    @Override
    public void init(ServerPluginManager spm)
    {
        // The data sources are set up only if fieldsettings is loaded. The check goes through the
        // global ServerPluginManager instance rather than the spm argument.
        if (ServerPluginManager.getInstance()
                               .isPluginLoaded("fieldsettings"))
        {
            // Get-or-create: an existing configuration named HelpDeskAssets is reused; otherwise a
            // new one is created with the same name and number.
            DataSourceConfiguration inventoryConfig =
                    DataSourceConfigurationManager.getDataSourceConfiguration("HelpDeskAssets", 4);
            if (inventoryConfig == null)
                inventoryConfig = DataSourceConfigurationManager.createDataSourceConfiguration("HelpDeskAssets", 4);
            // The class name is set and saved on every init, even for an existing configuration,
            // so any class name it held before is replaced.
            inventoryConfig.setDatabaseClassname(InventoryDataSourceConfiguration.class.getName());
            inventoryConfig.save();

            // The adhoc data source gets the same get-or-create and overwrite treatment, pointed
            // at AssetAdhocDataSource.
            DataSourceConfiguration adhocDS =
                    DataSourceConfigurationManager.getDataSourceConfiguration("Assets - Adhoc", 4);
            if (adhocDS == null)
                adhocDS = DataSourceConfigurationManager.createDataSourceConfiguration("Assets - Adhoc", 4);
            adhocDS.setDatabaseClassname(AssetAdhocDataSource.class.getName());
            adhocDS.save();
        }

        // Web API initialisation receives this call's spm and runs only when webapi.core is
        // loaded, matching the registration in registerExtension.
        spm.runIfPluginLoaded("webapi.core", () -> {
            return new Executable()
            {
                @Override
                public void execute()
                {
                    InventoryWebAPIExtension.init(spm);
                }
            };
        });
    }

    /**
     * reset has an empty body; nothing is cleared or rebuilt here.
     */
    @Override
    public void reset()
    {
        // nothing
    }

    /**
     * Do nothing.
     */
    @Override
    public void restart()
    {
    }

    /**
     * Registers the help providers of the plugin.
     *
     * @param container the container in which the help providers are registered
     */
    @Override
    public void registerHelp(HelpProviderContainer container)
    {
        // Each help provider is an empty anonymous subclass of HelpProviderImpl, built with a
        // permission array. The configuration entry lists both CONFIGURATION and INVENTORY_READ.
        container.add(new HelpProviderImpl("configuration", 9415, true,
                                           new Permission[] { Permission.CONFIGURATION, INVENTORY_READ }) {},
                      new String[0]);
        // This entry uses the constructor form without the boolean flag that the other five pass.
        container.add(new HelpProviderImpl("ticketlist", 9925, new Permission[] { INVENTORY_READ }) {}, new String[0]);
        container.add(new HelpProviderImpl("inventory", 1324, false, new Permission[] { INVENTORY_READ }) {},
                      new String[0]);
        container.add(new HelpProviderImpl("maintenance", 9453, false, new Permission[] { Permission.CONFIGURATION }) {},
                      new String[0]);
        // The webapi and taskplanner entries take their plugin permission from
        // Permission.valueOfExistingOrCreate and pass that plugin id in the second array. The
        // other four pass an empty array.
        container.add(new HelpProviderImpl("webapi", 9454, false, new Permission[] { INVENTORY_READ,
                                           Permission.valueOfExistingOrCreate("webapi.core") }) {},
                      new String[] { "webapi.core" });
        container.add(new HelpProviderImpl("taskplanner", 9163, true,
                                           new Permission[] { Permission.valueOfExistingOrCreate("taskplanner") }) {},
                                                                               new String[] { "taskplanner" });
    }

    /**
     * This static listener is registered in registerExtension; the field is not final. Before a
     * user account is deleted, it finds every asset row whose UserID matches that user and clears
     * the owner field of each through the asset manager.
     */
    private static UserEventAdapter REMOVE_USERREFERENCES_ON_DELETE = new UserEventAdapter()
    {

        @Override
        public void userAccountBeforeDeleted(UserAccount userAccount)
        {
            AssetManager manager = AssetManager.getInstance();
            // If the asset manager is not yet initialised, the listener returns at once and no
            // query is made. The cast relies on the same AssetManagerImpl assumption as
            // registerExtension.
            if (!((AssetManagerImpl)manager).isInitialized())
            {
                // inventory code is not initialized so no assets
                return;
            }
            // A HashSet collects the ids, so an id returned more than once is updated only once.
            Set<GUID> matchedAssetIDs = new HashSet<>();
            // Try-with-resources closes the statement and the connection, and the inner block
            // closes the result set, before any update runs. No resources from this query stay
            // open during the updateAsset calls.
            try (Connection c = ServerPluginManager.getInstance()
                                                   .getSingleInstance(ConnectionFactory.class)
                                                   .getConnection();
                            PreparedStatement stm = c.prepareStatement("SELECT GerUUID FROM tblGeraeteBestand WHERE UserID = ?"))
            {
                // The account is turned into its numeric id with HDUsersAndGroups.getUserID and
                // bound as a parameter instead of being placed into the SQL text.
                stm.setInt(1, HDUsersAndGroups.getUserID(userAccount));
                try (ResultSet rs = stm.executeQuery())
                {
                    while (rs.next())
                    {
                        // Each row's first column, GerUUID, is parsed into a GUID and added to the
                        // set.
                        matchedAssetIDs.add(GUID.valueOf(rs.getString(1)));
                    }
                }
            }
            catch (SQLException e)
            {
                // An SQLException is rethrown unchecked as IllegalStateException. A query failure
                // therefore leaves the listener by exception before any owner is cleared.
                throw new IllegalStateException(e);
            }
            // One MutableAssetData with the owner set to null is built once and reused for every
            // matched asset.
            MutableAssetData dataToChange = MutableAssetData.ofSingle(AssetFields.FIELD_OWNER, null);
            // Worked case: for a user who owns two assets, the set holds two GUIDs and updateAsset
            // is called twice, each call clearing the owner. With no owned assets the set is empty
            // and nothing is updated.
            for (GUID assetID : matchedAssetIDs)
            {
                manager.updateAsset(assetID, dataToChange);
            }
        }
    };
}
