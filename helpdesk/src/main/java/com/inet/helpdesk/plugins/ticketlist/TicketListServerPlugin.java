/*
 * Wires the ticket list plugin into the server plugin manager. registerExtension registers user
 * fields, list and page layouts, data factories, websocket events and combined client resources.
 * It also adds handler objects as service methods to one shared
 * ExtendibleTicketListAngularApplicationServlet, and adds further pieces only when optional
 * plugins such as attachments, theme, configuration, reporting, calendar, ai, taskplanner,
 * dashboard or translations are loaded. init adds selected handlers to the configuration servlet
 * and to any servlet at path "/forms", installs a configuration migrator when ai is loaded, and
 * writes five report data source configurations. vetoFinished registers the signing action, but
 * only for a null veto type.
 */
package com.inet.helpdesk.plugins.ticketlist;

import com.inet.classloader.I18nMessages;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.ConfigurationMigrator;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.dashboard.api.DashboardIntegrationKey;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.file.JavaScriptModule;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.AdditionalReaStepFieldDefinition;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketPageExtension;
import com.inet.helpdesk.plugins.ticketlist.api.ExtendibleTicketListAngularApplicationServlet;
import com.inet.helpdesk.plugins.ticketlist.api.TicketListLayout;
import com.inet.helpdesk.plugins.ticketlist.api.TicketPageLayout;
import com.inet.helpdesk.plugins.ticketlist.api.data.TicketActionCount;
import com.inet.helpdesk.plugins.ticketlist.api.editing.ApplyActionRendererExtension;
import com.inet.helpdesk.plugins.ticketlist.api.fieldconditions.FieldConditionManager;
import com.inet.helpdesk.plugins.ticketlist.api.handler.GetSelectOptions;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListLayoutManager;
import com.inet.helpdesk.plugins.ticketlist.server.AdditionalReaStepFieldDefinitionEmailUserInfo;
import com.inet.helpdesk.plugins.ticketlist.server.AdditionalReaStepFieldDefinitionGroupId;
import com.inet.helpdesk.plugins.ticketlist.server.ResourceIdApplyActionRendererExtension;
import com.inet.helpdesk.plugins.ticketlist.server.TicketFieldDefinitionPreviewText;
import com.inet.helpdesk.plugins.ticketlist.server.UserFieldsWithClientSettingsForTicketList;
import com.inet.helpdesk.plugins.ticketlist.server.ai.TicketListAIStructureProvider;
import com.inet.helpdesk.plugins.ticketlist.server.ai.summarize.TicketSummaryCache;
import com.inet.helpdesk.plugins.ticketlist.server.appointment.SendAppointmentToOwnerExtensionFactory;
import com.inet.helpdesk.plugins.ticketlist.server.appointment.SendAppointmentToOwnerRendererExtension;
import com.inet.helpdesk.plugins.ticketlist.server.compatibility.HtmlClientRedirectServlet;
import com.inet.helpdesk.plugins.ticketlist.server.dashboard.TicketsDashboardIntegrationKey;
import com.inet.helpdesk.plugins.ticketlist.server.datasource.TicketListDataSourceConfiguration;
import com.inet.helpdesk.plugins.ticketlist.server.datasource.TicketListFieldsDataSourceConfiguration;
import com.inet.helpdesk.plugins.ticketlist.server.datasource.TicketPageDataSourceConfiguration;
import com.inet.helpdesk.plugins.ticketlist.server.datasource.TicketPageFieldsDataSourceConfiguration;
import com.inet.helpdesk.plugins.ticketlist.server.datasource.TicketPageUserDataSourceConfiguration;
import com.inet.helpdesk.plugins.ticketlist.server.event.ListDataUpdate;
import com.inet.helpdesk.plugins.ticketlist.server.event.ListStateChanged;
import com.inet.helpdesk.plugins.ticketlist.server.event.NewTicketSettings;
import com.inet.helpdesk.plugins.ticketlist.server.event.NewTicketSettingsChanged;
import com.inet.helpdesk.plugins.ticketlist.server.event.PageSettingsChanged;
import com.inet.helpdesk.plugins.ticketlist.server.event.PreviewSettingsChanged;
import com.inet.helpdesk.plugins.ticketlist.server.event.SortingChanged;
import com.inet.helpdesk.plugins.ticketlist.server.event.TicketListApplyActionStart;
import com.inet.helpdesk.plugins.ticketlist.server.event.TicketListSaveLastView;
import com.inet.helpdesk.plugins.ticketlist.server.event.TicketListUpdateStart;
import com.inet.helpdesk.plugins.ticketlist.server.event.TicketPageSettings;
import com.inet.helpdesk.plugins.ticketlist.server.event.TicketPageUpdateStart;
import com.inet.helpdesk.plugins.ticketlist.server.event.TicketPreviewSettings;
import com.inet.helpdesk.plugins.ticketlist.server.event.TicketPreviewText;
import com.inet.helpdesk.plugins.ticketlist.server.event.TicketPreviewUpdateStart;
import com.inet.helpdesk.plugins.ticketlist.server.event.TicketStepContent;
import com.inet.helpdesk.plugins.ticketlist.server.event.TicketStepTranslationDelete;
import com.inet.helpdesk.plugins.ticketlist.server.event.TicketStepVisible;
import com.inet.helpdesk.plugins.ticketlist.server.event.ViewSpecificSortingChanged;
import com.inet.helpdesk.plugins.ticketlist.server.event.ViewUpdateStart;
import com.inet.helpdesk.plugins.ticketlist.server.handler.AssignTicketOwnerFromStep;
import com.inet.helpdesk.plugins.ticketlist.server.handler.AttachmentPreview;
import com.inet.helpdesk.plugins.ticketlist.server.handler.BundleSelectedTickets;
import com.inet.helpdesk.plugins.ticketlist.server.handler.CategoryResourceTakeover;
import com.inet.helpdesk.plugins.ticketlist.server.handler.ChangeEffort;
import com.inet.helpdesk.plugins.ticketlist.server.handler.ChangeLinks;
import com.inet.helpdesk.plugins.ticketlist.server.handler.CreateNewTicket;
import com.inet.helpdesk.plugins.ticketlist.server.handler.CreateNewUser;
import com.inet.helpdesk.plugins.ticketlist.server.handler.DeleteAttachmentHandler;
import com.inet.helpdesk.plugins.ticketlist.server.handler.EditAnnotation;
import com.inet.helpdesk.plugins.ticketlist.server.handler.EditProperties;
import com.inet.helpdesk.plugins.ticketlist.server.handler.EnableExtension;
import com.inet.helpdesk.plugins.ticketlist.server.handler.ExecuteActionHandler;
import com.inet.helpdesk.plugins.ticketlist.server.handler.FreeWriteLock;
import com.inet.helpdesk.plugins.ticketlist.server.handler.GetAnnotation;
import com.inet.helpdesk.plugins.ticketlist.server.handler.GetApplySelectOptions;
import com.inet.helpdesk.plugins.ticketlist.server.handler.GetAvailableActionsForSelectedTickets;
import com.inet.helpdesk.plugins.ticketlist.server.handler.GetEditActionFields;
import com.inet.helpdesk.plugins.ticketlist.server.handler.GetEmail;
import com.inet.helpdesk.plugins.ticketlist.server.handler.GetHistoryTickets;
import com.inet.helpdesk.plugins.ticketlist.server.handler.GetItilTickets;
import com.inet.helpdesk.plugins.ticketlist.server.handler.GetLinks;
import com.inet.helpdesk.plugins.ticketlist.server.handler.GetNewUserInformation;
import com.inet.helpdesk.plugins.ticketlist.server.handler.GetSender;
import com.inet.helpdesk.plugins.ticketlist.server.handler.GetStepEmailUsersCombined;
import com.inet.helpdesk.plugins.ticketlist.server.handler.GetStepTextsCombined;
import com.inet.helpdesk.plugins.ticketlist.server.handler.GetSummarizeTicketWithAI;
import com.inet.helpdesk.plugins.ticketlist.server.handler.GetTicketListLayout;
import com.inet.helpdesk.plugins.ticketlist.server.handler.GetTicketPageExtensionTemplate;
import com.inet.helpdesk.plugins.ticketlist.server.handler.GetTicketPageLayout;
import com.inet.helpdesk.plugins.ticketlist.server.handler.GetUsersHandler;
import com.inet.helpdesk.plugins.ticketlist.server.handler.HideTicketPageHint;
import com.inet.helpdesk.plugins.ticketlist.server.handler.InitialData;
import com.inet.helpdesk.plugins.ticketlist.server.handler.KanbanGetAllowedTargets;
import com.inet.helpdesk.plugins.ticketlist.server.handler.KanbanGetBoardData;
import com.inet.helpdesk.plugins.ticketlist.server.handler.KanbanMove;
import com.inet.helpdesk.plugins.ticketlist.server.handler.LoadSuggestions;
import com.inet.helpdesk.plugins.ticketlist.server.handler.LoadTicketViewLocalizedName;
import com.inet.helpdesk.plugins.ticketlist.server.handler.LoadTicketViewSortSettingsHandler;
import com.inet.helpdesk.plugins.ticketlist.server.handler.MandatoryFieldsEvaluatorForGetEditActionFields;
import com.inet.helpdesk.plugins.ticketlist.server.handler.ModifyTicketShare;
import com.inet.helpdesk.plugins.ticketlist.server.handler.ResolveTicketOwnerFromStep;
import com.inet.helpdesk.plugins.ticketlist.server.handler.SaveAnnotation;
import com.inet.helpdesk.plugins.ticketlist.server.handler.SaveProperties;
import com.inet.helpdesk.plugins.ticketlist.server.handler.SaveTicketListLayout;
import com.inet.helpdesk.plugins.ticketlist.server.handler.SaveTicketListLayoutSettings;
import com.inet.helpdesk.plugins.ticketlist.server.handler.SaveTicketPageLayoutSettings;
import com.inet.helpdesk.plugins.ticketlist.server.handler.SaveTicketViewSortSettingsHandler;
import com.inet.helpdesk.plugins.ticketlist.server.handler.SearchLinkableTickets;
import com.inet.helpdesk.plugins.ticketlist.server.handler.SearchTicket;
import com.inet.helpdesk.plugins.ticketlist.server.handler.SetTicketUnread;
import com.inet.helpdesk.plugins.ticketlist.server.handler.StopWatchAction;
import com.inet.helpdesk.plugins.ticketlist.server.handler.TicketExport;
import com.inet.helpdesk.plugins.ticketlist.server.handler.TicketListLayoutSettings;
import com.inet.helpdesk.plugins.ticketlist.server.handler.TicketPageLayoutSettings;
import com.inet.helpdesk.plugins.ticketlist.server.handler.TicketProperties;
import com.inet.helpdesk.plugins.ticketlist.server.handler.TicketValueIcon;
import com.inet.helpdesk.plugins.ticketlist.server.handler.TicketViewIcon;
import com.inet.helpdesk.plugins.ticketlist.server.handler.TranslateTicketStep;
import com.inet.helpdesk.plugins.ticketlist.server.handler.TryTicketLock;
import com.inet.helpdesk.plugins.ticketlist.server.handler.UnbundleTicket;
import com.inet.helpdesk.plugins.ticketlist.server.help.HelpDeskSupporterHelpContentProcessor;
import com.inet.helpdesk.plugins.ticketlist.server.reporting.ReportingAdditions;
import com.inet.helpdesk.plugins.ticketlist.server.signing.TicketSigning;
import com.inet.helpdesk.plugins.ticketlist.server.signing.TicketSigningApplyActionRendererExtension;
import com.inet.helpdesk.plugins.ticketlist.server.taskplanner.TicketExportJobFactory;
import com.inet.helpdesk.plugins.ticketlist.server.ticketlistlayout.CardTicketListLayout;
import com.inet.helpdesk.plugins.ticketlist.server.ticketlistlayout.DefaultTicketListLayout;
import com.inet.helpdesk.plugins.ticketlist.server.ticketlistlayout.ExpertTicketListLayout;
import com.inet.helpdesk.plugins.ticketlist.server.ticketlistlayout.KanbanCompactViewListLayout;
import com.inet.helpdesk.plugins.ticketlist.server.ticketlistlayout.KanbanViewListLayout;
import com.inet.helpdesk.plugins.ticketlist.server.ticketpageextensions.annotation.AnnotationExtension;
import com.inet.helpdesk.plugins.ticketlist.server.ticketpageextensions.attachments.AttachmentsExtension;
import com.inet.helpdesk.plugins.ticketlist.server.ticketpageextensions.links.LinksExtension;
import com.inet.helpdesk.plugins.ticketlist.server.ticketpageextensions.ticketdetails.TicketDetailsExtension;
import com.inet.helpdesk.plugins.ticketlist.server.ticketpageextensions.ticketowner.TicketOwnerExtension;
import com.inet.helpdesk.plugins.ticketlist.server.ticketpageextensions.timeline.TimelineExtension;
import com.inet.helpdesk.plugins.ticketlist.server.ticketpageextensions.usertickethistory.UserTicketHistoryExtension;
import com.inet.helpdesk.plugins.ticketlist.server.ticketpagelayout.ExtendedTicketPageLayout;
import com.inet.helpdesk.plugins.ticketlist.server.ticketpagelayout.FullViewTicketPageLayout;
import com.inet.helpdesk.plugins.ticketlist.server.ticketpagelayout.TabsTicketPageLayout;
import com.inet.helpdesk.plugins.ticketlist.server.ticketupdate.AttachmentsApplyActionRendererExtension;
import com.inet.helpdesk.plugins.ticketlist.server.ticketupdate.TicketUpdateDispatcher;
import com.inet.helpdesk.usersandgroups.ui.UserFieldsWithClientSettings;
import com.inet.http.PluginServlet;
import com.inet.http.websocket.WebSocketEvent;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.permissions.Permission;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.Executable;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.plugin.help.ConfigHelpProvider;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.plugin.veto.VetoType;
import com.inet.remote.gui.IModule;
import com.inet.remote.gui.angular.AngularApplicationServlet;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.database.DataFactory;
import com.inet.report.plugins.config.server.ConfigAngularApplicationServlet;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.theme.server.ThemeResource;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.UserGroupEventListener;
import com.inet.usersandgroups.api.user.UserEventListener;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Server plugin for the TicketList plugin
 *
 */
@PluginInfo(id = "ticketlist",
    dependencies = "helpdesk;remotegui;htmlengine",
    optionalDependencies = "attachments;theme;help;setupwizard;reporting;configuration;mail;taskplanner;fieldsettings;ai;knowledgebase;dashboard;calendar;translations",
    internal = "",
    group = "applications;tickets",
    flags = "",
    version = "26.10.216",
    packages = "com.inet.helpdesk.plugins.ticketlist.api",
    icon = "com/inet/helpdesk/plugins/ticketlist/server/images/tickets_48.png")
public class TicketListServerPlugin implements ServerPlugin, ServerPluginManagerListener
{

    /**
     * The id of this plugin
     */
    public static final String PLUGIN_ID = "ticketlist";

  /**
   *  I18n structure
   */
  public static final I18nMessages PLUGIN_MSG = new I18nMessages("com.inet.helpdesk.plugins.ticketlist.structure.i18n.ConfigStructure", TicketListServerPlugin.class);

  /**
   * I18n client
   */
  public static final I18nMessages CLIENT_MSG = new I18nMessages("com.inet.helpdesk.plugins.ticketlist.client.i18n.LanguageResources", TicketListServerPlugin.class);

  /**
   * I18n server
   */
  public static final I18nMessages SERVER_MSG = new I18nMessages("com.inet.helpdesk.plugins.ticketlist.server.i18n.LanguageResources", TicketListServerPlugin.class);

  /**
   * the logger for the plugin
   */
  public static final Logger LOGGER = LogManager.getLogger("TicketList");

  /**
   * Per-user store for list layout settings under the key "ticketlistlayoutsettings". It is an
   * empty anonymous subclass and does not override isValueChangeLoggable, so it keeps UserField's
   * default logging behaviour, unlike most of the fields below.
   */
  public static final UserField<String> USERFIELD_TICKETLIST_LISTLAYOUTSETTINGS = new UserField<String>("ticketlistlayoutsettings"){};
  /**
   * Per-user sorting string under the key "ticketlistsorting". The override below returns false,
   * so changes to this value are reported as not loggable.
   */
  public static final UserField<String> USERFIELD_TICKETLIST_SORTING = new UserField<String>("ticketlistsorting"){
    @Override
    public boolean isValueChangeLoggable()
    {
      // A constant false covers every value, so no change to this field is ever reported as
      // loggable, whatever the old or new sorting string is.
      return false;
    }
  };
  /**
   * Sorting kept per view, under a key separate from the general sorting field above, so the two
   * values are stored and changed independently. Changes are likewise marked as not loggable.
   */
  public static final UserField<String> USERFIELD_TICKETLIST_VIEWSPECIFIC_SORTING = new UserField<String>("ticketlistviewspecificsorting"){
    @Override
    public boolean isValueChangeLoggable()
    {
      return false;
    }
  };
  /**
   * Remembers the user's last opened view under "ticketlistlastview". The websocket event
   * TicketListSaveLastView registered below is one place that can write it. Changes are not
   * loggable.
   */
  public static final UserField<String> USERFIELD_TICKETLIST_LASTVIEW = new UserField<String>("ticketlistlastview") {
    @Override
    public boolean isValueChangeLoggable()
    {
      return false;
    }
  };
  /**
   * Per-user preview settings string under "ticketlistpreviewsetting". As with the other settings
   * fields in this group, value changes are excluded from change logging.
   */
  public static final UserField<String> USERFIELD_TICKETLIST_PREVIEWSETTING = new UserField<String>("ticketlistpreviewsetting") {
    @Override
    public boolean isValueChangeLoggable()
    {
      return false;
    }
  };
  /**
   * Per-user ticket page settings string under "ticketlistpagesetting". It is a different key from
   * the page layout settings field declared further down, so the two must not be confused when
   * reading or writing user data.
   */
  public static final UserField<String> USERFIELD_TICKETLIST_PAGESETTING = new UserField<String>("ticketlistpagesetting") {
    @Override
    public boolean isValueChangeLoggable()
    {
      return false;
    }
  };
  /**
   * Per-user settings for new-ticket creation under "ticketlistnewticketsetting". Changes are not
   * loggable, matching the other view-state fields.
   */
  public static final UserField<String> USERFIELD_TICKETLIST_NEWTICKETSETTING = new UserField<String>("ticketlistnewticketsetting") {
    @Override
    public boolean isValueChangeLoggable() {
      return false;
    }
  };
  /**
   * Unlike the String fields, this one stores a TicketActionCount object. It therefore overrides
   * copyValue as well as the logging flag, so copies the user field layer makes go through
   * TicketActionCount.createCopy rather than handing out the stored object itself.
   */
  public static final UserField<TicketActionCount> USERFIELD_TICKETLIST_ACTIONCOUNT = new UserField<TicketActionCount>("ticketlistactioncount") {
    @Override
    public boolean isValueChangeLoggable()
    {
      return false;
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public TicketActionCount copyValue( TicketActionCount value )
    {
      // A null value is passed through as null instead of calling createCopy on it. Any non-null
      // value is replaced by whatever createCopy returns, so how independent the copy is depends
      // entirely on that method.
      if (value != null) {
        return value.createCopy();
      }
      return null;
    }
  };

  /**
   * Same behaviour as the action count field above, but stored under its own key
   * "ticketlistactioncountmultiedit". Counts for multi-ticket editing are therefore kept apart
   * from the single-ticket counts.
   */
  public static final UserField<TicketActionCount> USERFIELD_TICKETLIST_ACTIONCOUNT_MULTIEDIT = new UserField<TicketActionCount>("ticketlistactioncountmultiedit") {
    @Override
    public boolean isValueChangeLoggable()
    {
      return false;
    }

    /**
     * @{inheritDoc}
     */
    @Override
    public TicketActionCount copyValue( TicketActionCount value )
    {
      // Same null guard as in the single-edit field: null in gives null out, and any other value
      // is copied through createCopy.
      if (value != null) {
        return value.createCopy();
      }
      return null;
    }
  };
  /**
   * Per-user ticket page layout settings under "ticketpagelayoutsettings". Like the list layout
   * field, it keeps UserField's default logging behaviour because it has no override.
   */
  public static final UserField<String> USERFIELD_TICKETLIST_PAGELAYOUTSETTINGS = new UserField<String>("ticketpagelayoutsettings"){};

  /**
   * Stores which ticket page hints the user has hidden. HideTicketPageHint is registered as a
   * service method below and ticketpagehintsextension.js is bundled with the extensions.
   */
  public static final UserField<String> USERFIELD_TICKETLIST_HIDDEN_TICKETPAGEHINTS = new UserField<String>("hiddenticketpagehints"){};

  /**
   * Stores which dashboards the user has hidden. It has no override, so default logging applies.
   */
  public static final UserField<String> USERFIELD_TICKETLIST_HIDDEN_DASHBOARDS = new UserField<String>("hiddendashboards"){};

  /**
   * Stores the user's dashboard order under "dashboardsorting". It is registered together with the
   * other fields in registerExtension.
   */
  public static final UserField<String> USERFIELD_TICKETLIST_DASHBOARD_SORTING = new UserField<String>("dashboardsorting"){};

  /**
   * Public column identifier string for the ticket id column. Other classes can refer to this
   * constant instead of repeating the literal "ticketid".
   */
  public static final String COLUMN_TICKETID = "ticketid";
  /**
   * Public column identifier string for the preview column.
   */
  public static final String COLUMN_PREVIEW = "preview";

  /**
   * {@inheritDoc}
   */
  @Override
  public void registerHelp(HelpProviderContainer container)
  {
    // Registers the main help provider under "tickets". The cast gives the null a Permission[]
    // type so the call binds to the array parameter of the constructor. The empty String array is
    // passed where the next two providers pass a plugin id.
    container.add( new HelpProviderImpl("tickets", 1300, (Permission[])null){
      @Override
      public boolean isVisible(@Nonnull HelpPage helpPage)
      {
        // A page is visible only when both checks agree. Because && short-circuits,
        // super.isVisible is not called at all when HelpDeskSupporterHelpContentProcessor rejects
        // the page.
        return HelpDeskSupporterHelpContentProcessor.isHelpPageVisible(helpPage) && super.isVisible(helpPage);
      }
    }, new String[0]);
    // The task planner help provider requires a permission obtained through
    // valueOfExistingOrCreate("taskplanner"), which returns the permission of that name and
    // creates it if it does not yet exist. The trailing {} makes an anonymous subclass with no
    // overrides.
    container.add( new HelpProviderImpl("taskplanner", 9162, new Permission[]{Permission.valueOfExistingOrCreate("taskplanner")}) {}, new String[] { "taskplanner" } );
    // Configuration help is guarded by Permission.CONFIGURATION and tied to the "configuration" id
    // through the string array. It uses ConfigHelpProvider rather than HelpProviderImpl.
    container.add( new ConfigHelpProvider("configuration", 9549, Permission.CONFIGURATION) {}, new String[] { "configuration" } );
    // Runs after the three providers have been added to the container. It makes the help content
    // processor register its own extension.
    HelpDeskSupporterHelpContentProcessor.registerExtension();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void registerExtension( ServerPluginManager spm )
  {
    // Registers this same plugin instance under ServerPluginManagerListener, the second interface
    // the class implements, so the manager can call back into it through that interface.
    spm.register( ServerPluginManagerListener.class, this );

    // Register UserFields
    spm.register( UserField.class, USERFIELD_TICKETLIST_LISTLAYOUTSETTINGS );
    // Every UserField constant declared in this class is registered in this block, thirteen in
    // all. A new field constant added above needs its own line here as well, or it stays
    // unregistered.
    spm.register( UserField.class, USERFIELD_TICKETLIST_SORTING );
    spm.register( UserField.class, USERFIELD_TICKETLIST_VIEWSPECIFIC_SORTING );
    spm.register( UserField.class, USERFIELD_TICKETLIST_LASTVIEW );
    spm.register( UserField.class, USERFIELD_TICKETLIST_PREVIEWSETTING );
    spm.register( UserField.class, USERFIELD_TICKETLIST_PAGELAYOUTSETTINGS );
    spm.register( UserField.class, USERFIELD_TICKETLIST_PAGESETTING );
    spm.register( UserField.class, USERFIELD_TICKETLIST_NEWTICKETSETTING );
    spm.register( UserField.class, USERFIELD_TICKETLIST_ACTIONCOUNT );
    spm.register( UserField.class, USERFIELD_TICKETLIST_ACTIONCOUNT_MULTIEDIT );
    spm.register( UserField.class, USERFIELD_TICKETLIST_HIDDEN_TICKETPAGEHINTS );
    spm.register( UserField.class, USERFIELD_TICKETLIST_HIDDEN_DASHBOARDS );
    spm.register( UserField.class, USERFIELD_TICKETLIST_DASHBOARD_SORTING );

    // Adds a ticket field definition for preview text, built with the argument 127. COLUMN_PREVIEW
    // above is the related column id constant.
    spm.register(TicketFieldDefinition.class, new TicketFieldDefinitionPreviewText(127));

    // add extension args
    spm.register(ExtensionArguments.ExtArg.class, TicketSigning.EXTARG_TICKET_SIGNING_IMAGE);

    // register apply action renderer extention
    spm.register(ApplyActionRendererExtension.class, new TicketSigningApplyActionRendererExtension());

    // register data source configurations
    spm.register(DataFactory.class, new TicketListDataSourceConfiguration());
    // Both list data factories are registered here. Their class names are also written into the
    // stored data source configurations by updateDatasource, so renaming either class affects both
    // places.
    spm.register(DataFactory.class, new TicketListFieldsDataSourceConfiguration());

    // register angular application
    ExtendibleTicketListAngularApplicationServlet moduleHandler = new ExtendibleTicketListAngularApplicationServlet();
    // The module is registered through the global DynamicExtensionManager singleton rather than
    // through spm, unlike almost everything else in this method.
    DynamicExtensionManager.getInstance().register( IModule.class, new TicketListModule() );
    // The same moduleHandler object is registered twice, once as a generic PluginServlet and once
    // under its own class. Service methods added to it later, including those added inside the ai
    // and translations callbacks, are therefore visible through both registrations.
    spm.register( PluginServlet.class, moduleHandler );
    // The registration under ExtendibleTicketListAngularApplicationServlet lets other code fetch
    // this exact servlet by its concrete type, instead of searching all PluginServlets as init
    // does for "/forms".
    spm.register( ExtendibleTicketListAngularApplicationServlet.class, moduleHandler );

    // A second, independent servlet. It is registered under the same PluginServlet key as
    // moduleHandler.
    spm.register( PluginServlet.class, new HtmlClientRedirectServlet() );

    // TicketListLayoutManager's singleton is registered as a listener for both user events and
    // group events. The same instance is used for both, so any state it keeps is shared between
    // the two event streams.
    spm.register( UserEventListener.class, TicketListLayoutManager.getInstance() );
    spm.register( UserGroupEventListener.class, TicketListLayoutManager.getInstance() );

    //register ticketlsit layouts
    spm.register(TicketListLayout.class, new DefaultTicketListLayout());
    // Five list layouts are registered under TicketListLayout: default, expert, card, kanban and
    // compact kanban. Each is a new instance created at registration time.
    spm.register(TicketListLayout.class, new ExpertTicketListLayout());
    spm.register(TicketListLayout.class, new CardTicketListLayout());
    spm.register(TicketListLayout.class, new KanbanViewListLayout());
    spm.register(TicketListLayout.class, new KanbanCompactViewListLayout());


    // Three ticket page layouts: full view, extended and tabs. Their client scripts
    // (fullviewpagelayout.js, extendedpagelayout.js, tabspagelayout.js) are part of the
    // helpdesk.ticket.js bundle built below.
    spm.register(TicketPageLayout.class, new FullViewTicketPageLayout());
    spm.register(TicketPageLayout.class, new ExtendedTicketPageLayout());
    spm.register(TicketPageLayout.class, new TabsTicketPageLayout());

    //register service methods
    moduleHandler.addServiceMethod(new InitialData());
    // From here on, each handler object is attached to moduleHandler. The AI summary and
    // translation handlers are not in this list and are added only inside the matching
    // runIfPluginLoaded callbacks further down.
    moduleHandler.addServiceMethod(new TicketViewIcon());
    moduleHandler.addServiceMethod(new TicketValueIcon());
    moduleHandler.addServiceMethod(new GetTicketListLayout());
    moduleHandler.addServiceMethod(new LoadTicketViewSortSettingsHandler());
    moduleHandler.addServiceMethod(new SaveTicketViewSortSettingsHandler());
    moduleHandler.addServiceMethod(new LoadTicketViewLocalizedName());
    moduleHandler.addServiceMethod(new TicketListLayoutSettings());
    moduleHandler.addServiceMethod(new SaveTicketListLayoutSettings());
    moduleHandler.addServiceMethod(new SaveTicketListLayout());
    // The three kanban handlers (move, board data, allowed targets) go together with the kanban
    // list layouts registered above and the kanban JavaScript modules registered below.
    moduleHandler.addServiceMethod(new KanbanMove());
    moduleHandler.addServiceMethod(new KanbanGetBoardData());
    moduleHandler.addServiceMethod(new KanbanGetAllowedTargets());
    moduleHandler.addServiceMethod(new TicketPageLayoutSettings());
    moduleHandler.addServiceMethod(new SaveTicketPageLayoutSettings());
    moduleHandler.addServiceMethod(new EnableExtension());
    moduleHandler.addServiceMethod(new LoadSuggestions());
    moduleHandler.addServiceMethod(new GetTicketPageLayout());
    moduleHandler.addServiceMethod(new GetTicketPageExtensionTemplate());
    moduleHandler.addServiceMethod(new AttachmentPreview());
    // GetEditActionFields is the only handler here that receives collaborators. It gets a fresh
    // mandatory-fields evaluator and a fresh FieldConditionManager, so these are not shared with
    // any other handler in this list.
    moduleHandler.addServiceMethod(new GetEditActionFields(new MandatoryFieldsEvaluatorForGetEditActionFields(), new FieldConditionManager()));
    // FreeWriteLock and TryTicketLock are registered as a pair. Both handler names refer to ticket
    // locking.
    moduleHandler.addServiceMethod(new FreeWriteLock());
    moduleHandler.addServiceMethod(new TryTicketLock());
    moduleHandler.addServiceMethod(new ExecuteActionHandler());
    moduleHandler.addServiceMethod(new DeleteAttachmentHandler());
    moduleHandler.addServiceMethod(new SearchTicket());
    moduleHandler.addServiceMethod(new ModifyTicketShare());
    moduleHandler.addServiceMethod(new SaveProperties());
    moduleHandler.addServiceMethod(new GetEmail());
    moduleHandler.addServiceMethod(new GetSender());
    moduleHandler.addServiceMethod(new SetTicketUnread());
    moduleHandler.addServiceMethod(new EditProperties());
    moduleHandler.addServiceMethod(new CreateNewTicket());
    // BundleSelectedTickets here and UnbundleTicket further down are separate handler objects.
    moduleHandler.addServiceMethod(new BundleSelectedTickets());
    moduleHandler.addServiceMethod(new GetAvailableActionsForSelectedTickets());
    // GetSelectOptions comes from the api package, not the server handler package. init adds
    // another, separate instance of it to the configuration servlet.
    moduleHandler.addServiceMethod(new GetSelectOptions());
    moduleHandler.addServiceMethod(new GetApplySelectOptions());
    moduleHandler.addServiceMethod(new TicketProperties());
    moduleHandler.addServiceMethod(new GetLinks());
    moduleHandler.addServiceMethod(new ChangeLinks());
    moduleHandler.addServiceMethod(new SearchLinkableTickets());
    moduleHandler.addServiceMethod(new ChangeEffort());
    moduleHandler.addServiceMethod(new GetAnnotation());
    moduleHandler.addServiceMethod(new EditAnnotation());
    moduleHandler.addServiceMethod(new SaveAnnotation());
    moduleHandler.addServiceMethod(new UnbundleTicket());
    moduleHandler.addServiceMethod(new GetHistoryTickets());
    moduleHandler.addServiceMethod(new GetUsersHandler());
    moduleHandler.addServiceMethod(new GetNewUserInformation());
    moduleHandler.addServiceMethod(new CreateNewUser());
    moduleHandler.addServiceMethod(new HideTicketPageHint());
    // TicketExport is available as a direct service method. When the task planner plugin is
    // loaded, TicketExportJobFactory is also registered as a job factory below.
    moduleHandler.addServiceMethod(new TicketExport());
    moduleHandler.addServiceMethod(new StopWatchAction());
    moduleHandler.addServiceMethod(new GetItilTickets());
    moduleHandler.addServiceMethod(new CategoryResourceTakeover());
    moduleHandler.addServiceMethod(new GetStepTextsCombined());
    moduleHandler.addServiceMethod(new GetStepEmailUsersCombined());
    moduleHandler.addServiceMethod(new ResolveTicketOwnerFromStep());
    // Resolve and assign handlers for the ticket owner taken from a step are added last. This is
    // the final service method added unconditionally in registerExtension.
    moduleHandler.addServiceMethod(new AssignTicketOwnerFromStep());

    //register eventhandler
    spm.register(WebSocketEvent.class, new ViewUpdateStart());
    // Websocket events are registered as separate instances under WebSocketEvent. ViewUpdateStart
    // is registered first in this group of nineteen; TicketStepTranslationDelete is added later
    // only if the translations plugin is loaded.
    spm.register(WebSocketEvent.class, new TicketListUpdateStart());
    spm.register(WebSocketEvent.class, new ListStateChanged());
    spm.register(WebSocketEvent.class, new SortingChanged());
    spm.register(WebSocketEvent.class, new ViewSpecificSortingChanged());
    spm.register(WebSocketEvent.class, new ListDataUpdate());
    spm.register(WebSocketEvent.class, new TicketPreviewUpdateStart());
    spm.register(WebSocketEvent.class, new TicketPreviewText());
    spm.register(WebSocketEvent.class, new TicketPreviewSettings());
    spm.register(WebSocketEvent.class, new TicketPageUpdateStart());
    spm.register(WebSocketEvent.class, new PreviewSettingsChanged());
    spm.register(WebSocketEvent.class, new TicketStepContent());
    spm.register(WebSocketEvent.class, new TicketPageSettings());
    spm.register(WebSocketEvent.class, new PageSettingsChanged());
    spm.register(WebSocketEvent.class, new NewTicketSettings());
    spm.register(WebSocketEvent.class, new NewTicketSettingsChanged());
    spm.register(WebSocketEvent.class, new TicketListApplyActionStart());
    // TicketStepVisible and TicketListSaveLastView close the unconditional event list.
    spm.register(WebSocketEvent.class, new TicketStepVisible());
    spm.register(WebSocketEvent.class, new TicketListSaveLastView());

    // register TicketField override UserFieldsWithClientSettings
    spm.register( UserFieldsWithClientSettings.class, new UserFieldsWithClientSettingsForTicketList());
    // Two additional REA step field definitions are registered, one for the group id and one for
    // email user info. Both share the AdditionalReaStepFieldDefinition key.
    spm.register( AdditionalReaStepFieldDefinition.class, new AdditionalReaStepFieldDefinitionGroupId());
    spm.register( AdditionalReaStepFieldDefinition.class, new AdditionalReaStepFieldDefinitionEmailUserInfo());
    // This is the second ApplyActionRendererExtension registered in this method, after the signing
    // one. Attachments and calendar may add more later.
    spm.register( ApplyActionRendererExtension.class, new ResourceIdApplyActionRendererExtension());
    // TicketUpdateDispatcher's singleton listens to ticket events. When ai is loaded,
    // TicketSummaryCache's singleton is registered for the same events.
    spm.register( TicketEventListener.class, TicketUpdateDispatcher.getInstance());

    // TicketAction-Extensionpoint
    spm.register(TicketActionExtensionFactory.class, TicketSigning.getSigningExtension());

    // Kanban (kytos) JS modules
    JavaScriptModule.registerJavaScriptModule(spm, getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketlist/kytos/kanban-data-model.js");
    // The kanban scripts are registered one by one as JavaScript modules instead of being added to
    // a combined file. They are listed in the order data model, event bus, board, lane, card, drag
    // service and resize handle.
    JavaScriptModule.registerJavaScriptModule(spm, getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketlist/kytos/kanban-event-bus.js");
    JavaScriptModule.registerJavaScriptModule(spm, getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketlist/kytos/kanban-board.js");
    JavaScriptModule.registerJavaScriptModule(spm, getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketlist/kytos/kanban-lane.js");
    JavaScriptModule.registerJavaScriptModule(spm, getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketlist/kytos/kanban-card.js");
    JavaScriptModule.registerJavaScriptModule(spm, getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketlist/kytos/kanban-drag-service.js");
    JavaScriptModule.registerJavaScriptModule(spm, getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketlist/kytos/kanban-resize-handle.js");

    // ==================This is the complete client file======================
    FileCombiner.CombinedFile ticketapp = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8");

    // javascript resources
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketmodel.js");
    // Builds the full client script bundle "helpdesk.ticket.js". The list order is the only
    // sequencing information handed to the combiner, and it starts with the model and factory
    // scripts, so new files should be inserted with their dependencies kept ahead of them.
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketfactory.js");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketrenderer.js");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketrenderer/arearenderer.directive.js" );
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketrenderer/booleanrenderer.directive.js" );
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketrenderer/currencyrenderer.directive.js" );
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketrenderer/daterenderer.directive.js" );
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketrenderer/doublerenderer.directive.js" );
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketrenderer/htmleditorrenderer.directive.js" );
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketrenderer/inputrenderer.directive.js" );
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketrenderer/integerrenderer.directive.js" );
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketrenderer/itilselectrenderer.directive.js" );
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketrenderer/ownerrenderer.directive.js" );
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketrenderer/relativeabsolutedateswitcher.directive.js" );
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketrenderer/selectmultirenderer.directive.js" );
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketrenderer/selectrenderer.directive.js" );
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketrenderer/ticketfieldrenderer.directive.js" );
    // The main application script is added after all renderer directives. The list, dashboard,
    // layout, preview, page, sorter, manipulation and creation scripts follow it.
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketlistapp.js");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketlist/kanbanColorUtil.js");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketlist/kanbanFormActionUtil.js");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketlist/ticketlist.js");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketlist/selectionCountBadge.js");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketlist/resizeableColumn.js");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketlist/ticketlistadditionalcomponents.js");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketlist/ticketKanbanBoardAdapter.js");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketdashboards/ticketdashboards.js");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketlistlayout/ticketlistlayoutsettings.js");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketlistlayout/expertlayout.js");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketlistlayout/cardobserver.js");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketpreview/ticketpreview.js");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/print/print.js");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketviewsortsettings/ticketviewsortsettingsDashboard.controller.js");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketviewsortsettings/ticketviewsortsettingsKanban.controller.js");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketviewsortsettings/ticketviewsortsettingsEditForm.controller.js");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketviewsortsettings/ticketviewsortsettingsViewList.controller.js");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketviewsortsettings/controllerTicketViewSortSettings.controller.js");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketviewsortsettings/entriesListDragDrop.directive.js");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketviewsortsettings/ticketviewsortsettingsSections.directive.js");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketviewsortsettings/ticketviewsMember.directive.js");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketpage/ticketpage.js");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketpage/ticketpageheader.js");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketpage/ticketpagesteps.js");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketpage/ticketattachment.js");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketpage/ticketsharing.js");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketpage/stopwatch/stopwatch.js");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/sorter/sorter.js");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/sorter/draganddrop.js");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketmanipulation/ticketproperties.js");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketmanipulation/ticketeditor.js");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketmanipulation/ticketlistapplyaction.js");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketmanipulation/ticketlisteditproperties.js");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketmanipulation/applyactionfieldrenderer.js");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketmanipulation/relativetimerenderer.js");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketpagelayout/extendedpagelayout.js");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketpagelayout/tabspagelayout.js");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketpagelayout/fullviewpagelayout.js");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketpagelayout/ticketpagelayoutsettings.js");
    // Last script of the full bundle. CLIENT_MSG is appended after it, and the bundle is
    // registered with the number 201 under "helpdesk.ticket.js".
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketcreation/newticket.js");
    // i18n
    ticketapp.addMessages(CLIENT_MSG);
    // register combined file
    spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 201, "helpdesk.ticket.js", ticketapp));

      // ==================This is the basic ticket client file======================
    ticketapp = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8");

    // javascript resources
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketmodel.js");
    // Second bundle, "ticket.basic.js", which reuses the ticketapp variable for a new
    // CombinedFile. It holds only the model, factory, renderer, the fourteen renderer directives,
    // the editor, the two field renderers and the attachment script, and it is registered through
    // the three-argument constructor without a number.
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketfactory.js");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketrenderer.js");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketrenderer/arearenderer.directive.js" );
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketrenderer/booleanrenderer.directive.js" );
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketrenderer/currencyrenderer.directive.js" );
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketrenderer/daterenderer.directive.js" );
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketrenderer/doublerenderer.directive.js" );
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketrenderer/htmleditorrenderer.directive.js" );
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketrenderer/inputrenderer.directive.js" );
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketrenderer/integerrenderer.directive.js" );
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketrenderer/itilselectrenderer.directive.js" );
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketrenderer/ownerrenderer.directive.js" );
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketrenderer/relativeabsolutedateswitcher.directive.js" );
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketrenderer/selectmultirenderer.directive.js" );
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketrenderer/selectrenderer.directive.js" );
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketrenderer/ticketfieldrenderer.directive.js" );
    // The full bundle also contains ticketeditor.js, but the basic bundle leaves out
    // ticketproperties.js, ticketlistapplyaction.js and ticketlisteditproperties.js from the
    // manipulation folder.
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketmanipulation/ticketeditor.js");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketmanipulation/applyactionfieldrenderer.js");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketmanipulation/relativetimerenderer.js");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketpage/ticketattachment.js");
    // i18n
    ticketapp.addMessages(CLIENT_MSG);
    // register combined file
    spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", "ticket.basic.js", ticketapp));

    // ======================This are the angular html templates==============
    ticketapp = new FileCombiner.CombinedFile("text/html; charset=utf-8");

    // html resources
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketlist/ticketlist.html");
    // From here, each Angular template gets its own single-file text/html bundle under its own
    // name. Each one creates a new CombinedFile because every bundle is registered as a separate
    // object.
    spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 201, "ticketlist.html", ticketapp));

    ticketapp = new FileCombiner.CombinedFile("text/html; charset=utf-8");
    // The dashboards template is registered the same way as its neighbours, with the number 201
    // and a bundle holding only that one file.
    ticketapp.add( getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketdashboards/ticketdashboards.html" );
    spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 201, "ticketdashboards.html", ticketapp ) );

    ticketapp = new FileCombiner.CombinedFile("text/html; charset=utf-8");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketpreview/ticketpreview.html");
    spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 201, "ticketpreview.html", ticketapp));

    ticketapp = new FileCombiner.CombinedFile("text/html; charset=utf-8");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketpage/ticketpage.html");
    spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 201, "ticketpage.html", ticketapp));

    ticketapp = new FileCombiner.CombinedFile("text/html; charset=utf-8");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketpage/ticketsharing.html");
    spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 201, "ticketsharing.html", ticketapp));

    ticketapp = new FileCombiner.CombinedFile("text/html; charset=utf-8");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketlistlayout/ticketlistlayoutsettings.html");
    spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 201, "ticketlistlayoutsettings.html", ticketapp));

    ticketapp = new FileCombiner.CombinedFile("text/html; charset=utf-8");
    // A main settings template is followed by separate bundles for its dashboards, entries list,
    // ticket view and ticket edit parts, the filter, options and sharing sections, and the kanban
    // view, edit, settings selection and highlight parts.
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketviewsortsettings/ticketviewsortsettings.html");
    spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 201, "ticketviewsortsettings.html", ticketapp));

    ticketapp = new FileCombiner.CombinedFile("text/html; charset=utf-8");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketviewsortsettings/ticketviewsortsettings-dashboards-view.html");
    spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 201, "ticketviewsortsettings-dashboards-view.html", ticketapp));

    ticketapp = new FileCombiner.CombinedFile("text/html; charset=utf-8");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketviewsortsettings/ticketviewsortsettings-entries-list.html");
    spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 201, "ticketviewsortsettings-entries-list.html", ticketapp));

    ticketapp = new FileCombiner.CombinedFile("text/html; charset=utf-8");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketviewsortsettings/ticketviewsortsettings-ticket-view.html");
    spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 201, "ticketviewsortsettings-ticket-view.html", ticketapp));

    ticketapp = new FileCombiner.CombinedFile("text/html; charset=utf-8");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketviewsortsettings/ticketviewsortsettings-ticket-edit.html");
    spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 201, "ticketviewsortsettings-ticket-edit.html", ticketapp));

    ticketapp = new FileCombiner.CombinedFile("text/html; charset=utf-8");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketviewsortsettings/sections/ticketviewsortsettings-filter-section.html");
    spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 201, "ticketviewsortsettings-filter-section.html", ticketapp));

    ticketapp = new FileCombiner.CombinedFile("text/html; charset=utf-8");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketviewsortsettings/sections/ticketviewsortsettings-options-section.html");
    spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 201, "ticketviewsortsettings-options-section.html", ticketapp));

    ticketapp = new FileCombiner.CombinedFile("text/html; charset=utf-8");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketviewsortsettings/sections/ticketviewsortsettings-sharing-section.html");
    spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 201, "ticketviewsortsettings-sharing-section.html", ticketapp));

    ticketapp = new FileCombiner.CombinedFile("text/html; charset=utf-8");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketviewsortsettings/ticketviewsortsettings-kanban-view.html");
    spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 201, "ticketviewsortsettings-kanban-view.html", ticketapp));

    ticketapp = new FileCombiner.CombinedFile("text/html; charset=utf-8");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketviewsortsettings/ticketviewsortsettings-kanban-edit.html");
    spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 201, "ticketviewsortsettings-kanban-edit.html", ticketapp));

    ticketapp = new FileCombiner.CombinedFile("text/html; charset=utf-8");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketviewsortsettings/sections/ticketviewsortsettings-kanban-settings-selection.html");
    spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 201, "ticketviewsortsettings-kanban-settings-selection.html", ticketapp));

    ticketapp = new FileCombiner.CombinedFile("text/html; charset=utf-8");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketviewsortsettings/sections/ticketviewsortsettings-kanban-highlight-section.html");
    spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 201, "ticketviewsortsettings-kanban-highlight-section.html", ticketapp));

    ticketapp = new FileCombiner.CombinedFile("text/html; charset=utf-8");
    // Page layout settings template; the matching script ticketpagelayoutsettings.js is in the
    // full script bundle.
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketpagelayout/ticketpagelayoutsettings.html");
    spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 201, "ticketpagelayoutsettings.html", ticketapp));


    ticketapp = new FileCombiner.CombinedFile("text/html; charset=utf-8");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketmanipulation/ticketlistapplyaction.html");
    // Templates for apply action and edit properties. The matching scripts are in the full bundle
    // only, not in the basic or configuration bundles.
    spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 201, "ticketlistapplyaction.html", ticketapp));

    ticketapp = new FileCombiner.CombinedFile("text/html; charset=utf-8");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketmanipulation/ticketlisteditproperties.html");
    spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 201, "ticketlisteditproperties.html", ticketapp));

    ticketapp = new FileCombiner.CombinedFile("text/html; charset=utf-8");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/print/print.html");
    spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 201, "print.html", ticketapp));

    ticketapp = new FileCombiner.CombinedFile("text/html; charset=utf-8");
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketcreation/newticket.html");
    // newticket.html is the only template in this block registered with 100 rather than 201.
    spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 100, "newticket.html", ticketapp));

    // combines the css files and register:
    ticketapp = new FileCombiner.CombinedFile("text/css");
    // A single CSS file is combined as text/css. It is registered under "defaulttheme.css" with
    // 107, independently of whether the theme plugin is loaded.
    ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/css/ticketlistdefault.css");
    spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 107, "defaulttheme.css", ticketapp));


    // theme css resources are only registered when there is a theme plug-in:
    if( spm.isPluginLoaded( "theme" ) )
    {
      // The LESS resources are resolved through getClass().getResource with absolute paths. They
      // are registered only inside this theme check, whereas the plain CSS above is always
      // registered.
      spm.register(ThemeResource.class, new ThemeResource( "remotegui", getClass().getResource( "/com/inet/helpdesk/plugins/ticketlist/client/css/ticketlist.less" ) ) );
      spm.register(ThemeResource.class, new ThemeResource( "remotegui", getClass().getResource( "/com/inet/helpdesk/plugins/ticketlist/client/css/ticketlist-sprites.less" ) ) );
    }

    // configAppExtras.js is built only when the configuration plugin is loaded. init checks the
    // same condition before it adds handlers to ConfigAngularApplicationServlet.
    if( spm.isPluginLoaded( "configuration" ) )
    {
      // create special combiner for the configuration
      ticketapp = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8");
      // javascript resources
      ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketmodel.js");
      // The file list of configAppExtras.js is identical to that of ticket.basic.js: the same
      // twenty scripts in the same order. Keep the two lists in step when changing either.
      ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketfactory.js");
      ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketrenderer.js");
      ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketrenderer/arearenderer.directive.js" );
      ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketrenderer/booleanrenderer.directive.js" );
      ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketrenderer/currencyrenderer.directive.js" );
      ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketrenderer/daterenderer.directive.js" );
      ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketrenderer/doublerenderer.directive.js" );
      ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketrenderer/htmleditorrenderer.directive.js" );
      ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketrenderer/inputrenderer.directive.js" );
      ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketrenderer/integerrenderer.directive.js" );
      ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketrenderer/itilselectrenderer.directive.js" );
      ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketrenderer/ownerrenderer.directive.js" );
      ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketrenderer/relativeabsolutedateswitcher.directive.js" );
      ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketrenderer/selectmultirenderer.directive.js" );
      ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketrenderer/selectrenderer.directive.js" );
      ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketrenderer/ticketfieldrenderer.directive.js" );
      ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketmanipulation/ticketeditor.js");
      ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketmanipulation/applyactionfieldrenderer.js");
      ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketmanipulation/relativetimerenderer.js");
      ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketpage/ticketattachment.js");
      // i18n
      ticketapp.addMessages(CLIENT_MSG);
      // register combined file
      spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", "configAppExtras.js", ticketapp));

    }

    // A new script combiner for the ticket page extensions. Each server-side TicketPageExtension
    // below is registered next to the add of its client script, so the two lists stay matched when
    // an extension is added or removed.
    ticketapp = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8");

      // Standard Ticket Extensions
      spm.register(TicketPageExtension.class, new TicketDetailsExtension());
      // Details extension: the server object and its script are registered together.
      ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketpage/extensions/ticketdetailsextension.js");

      // Timeline extension and its script. Its settings dialog template is registered separately
      // just below.
      spm.register(TicketPageExtension.class, new TimelineExtension());
      ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketpage/extensions/timelineextension.js");

      // Register timelinesettingsdialog.html file
      FileCombiner.CombinedFile timelineSettingsHtml = new FileCombiner.CombinedFile("text/html; charset=utf-8");
      // The timeline settings dialog goes into its own HTML combiner, timelineSettingsHtml, and
      // not into ticketapp, which holds only JavaScript.
      timelineSettingsHtml.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketpage/extensions/timelinesettingsdialog.html");
      spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 201, "timelinesettingsdialog.html", timelineSettingsHtml));

      // Owner extension and script.
      spm.register(TicketPageExtension.class, new TicketOwnerExtension());
      ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketpage/extensions/ticketownerextension.js");

      // Links extension and script. It goes with the GetLinks and ChangeLinks service methods
      // registered earlier.
      spm.register(TicketPageExtension.class, new LinksExtension());
      ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketpage/extensions/linksextension.js");

      // User ticket history extension and its script.
      spm.register(TicketPageExtension.class, new UserTicketHistoryExtension());
      ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketpage/extensions/userticketshistoryextension.js");
      // ticketpagehintsextension.js is bundled here without its own TicketPageExtension
      // registration in this method. It sits next to the HideTicketPageHint handler and the hidden
      // hints user field.
      ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketpage/extensions/ticketpagehintsextension.js");

      // Annotation extension and script. It goes with the GetAnnotation, EditAnnotation and
      // SaveAnnotation handlers.
      spm.register(TicketPageExtension.class, new AnnotationExtension());
      ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketpage/extensions/annotationextension.js");

      // Attachments
      if( spm.isPluginLoaded("attachments") )
      {

        // Attachments support is added in three parts: the page extension, an apply action
        // renderer and the client script. All three are skipped when the attachments plugin is not
        // loaded.
        spm.register(TicketPageExtension.class, new AttachmentsExtension());
        spm.register(ApplyActionRendererExtension.class, new AttachmentsApplyActionRendererExtension());
        ticketapp.add(getClass(), "/com/inet/helpdesk/plugins/ticketlist/client/ticketpage/extensions/attachmentsextension.js");
      }

      // Reporting Extension
      if( spm.isPluginLoaded("reporting"))
      {
        // Reporting registrations are handed to ReportingAdditions with the same spm, and only
        // when the reporting plugin is loaded.
        ReportingAdditions.registerExtensions(spm);
      }

      // Unlike the isPluginLoaded checks above, this passes a supplier that returns an Executable,
      // and spm decides whether and when execute runs.
      spm.runIfPluginLoaded( "calendar", () -> {
        return new Executable()
        {
          @Override
          public void execute()
          {
            // One renderer instance is created and registered, followed by its extension argument
            // constant and a new extension factory. These are three registrations under three
            // different keys.
            SendAppointmentToOwnerRendererExtension sendAppointmentRenderer = new SendAppointmentToOwnerRendererExtension();
            spm.register( ApplyActionRendererExtension.class, sendAppointmentRenderer);
            spm.register( ExtensionArguments.ExtArg.class, SendAppointmentToOwnerRendererExtension.EXTARG_SEND_APPOINTMENT_TO_OWNER);
            spm.register( TicketActionExtensionFactory.class, new SendAppointmentToOwnerExtensionFactory());
          }
        };
      });

      // The ai callback registers a config structure provider and the summary cache as a ticket
      // event listener. It also adds the summarize handler to moduleHandler, which the lambda
      // captures as an effectively final local of registerExtension.
      spm.runIfPluginLoaded( "ai", () -> {
        return new Executable()
        {
          @Override
          public void execute()
          {
            spm.register( ConfigStructureProvider.class, new TicketListAIStructureProvider());
            spm.register( TicketEventListener.class, TicketSummaryCache.getInstance() );
            moduleHandler.addServiceMethod(new GetSummarizeTicketWithAI());
          }
        };
      });

      spm.runIfPluginLoaded( "taskplanner", () -> {
        return new Executable()
        {
          @Override
          public void execute()
          {
            // When taskplanner is loaded, ticket export is also offered as a job factory.
            spm.register( JobFactory.class, new TicketExportJobFactory());
          }
        };
      });

      spm.runIfPluginLoaded( "dashboard", () -> {
        return new Executable()
        {
          @Override
          public void execute()
          {
            // Registers the tickets integration key with the dashboard plugin.
            spm.register( DashboardIntegrationKey.class, new TicketsDashboardIntegrationKey());
          }
        };
      });

      spm.runIfPluginLoaded( "translations", () -> {
        return new Executable()
        {
          @Override
          public void execute()
          {
            // With translations loaded, the translate handler is added to the same moduleHandler,
            // and a matching websocket event for deleting a step translation is registered.
            moduleHandler.addServiceMethod(new TranslateTicketStep());
            spm.register( WebSocketEvent.class, new TicketStepTranslationDelete());
          }
        };
      });

      // register combined file
      spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 202, "helpdesk.ticket.extensions.js", ticketapp));
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void init(ServerPluginManager spm)
  {
    // Configuration-only handlers are added as new instances, separate from the ones on
    // moduleHandler. getSingleInstance is called only inside this check, which also guards the
    // configAppExtras.js bundle.
    if( spm.isPluginLoaded("configuration") )
    {
      ConfigAngularApplicationServlet configAngularApplicationServlet = spm.getSingleInstance(ConfigAngularApplicationServlet.class);
      // registers the service methods into the configuration application
      configAngularApplicationServlet.addServiceMethod( new GetSelectOptions());
      // Nine handlers in all go to the configuration servlet, among them select options, icons,
      // email and sender lookups, user lookup and creation, and attachment preview.
      configAngularApplicationServlet.addServiceMethod( new GetApplySelectOptions());
      configAngularApplicationServlet.addServiceMethod( new TicketValueIcon());
      configAngularApplicationServlet.addServiceMethod( new GetEmail());
      configAngularApplicationServlet.addServiceMethod( new GetSender());
      configAngularApplicationServlet.addServiceMethod( new GetUsersHandler());
      configAngularApplicationServlet.addServiceMethod( new GetNewUserInformation());
      configAngularApplicationServlet.addServiceMethod( new CreateNewUser());
      configAngularApplicationServlet.addServiceMethod( new AttachmentPreview());
    }

    // "helpdesk.forms" is checked here even though it is not listed among the optional
    // dependencies. Any servlet whose path spec is exactly "/forms" receives five handlers.
    if( spm.isPluginLoaded("helpdesk.forms") )
    {
      // Every registered PluginServlet is visited. If more than one reports "/forms", each of them
      // gets its own fresh set of handlers.
      DynamicExtensionManager.getInstance().get( PluginServlet.class ).forEach( servlet -> {
        // The equals call is made on the value returned by getPathSpec, and the match is exact. A
        // servlet at "/forms/" or "/Forms" is not matched.
        if( servlet.getPathSpec().equals( "/forms" ))
        {
          ((AngularApplicationServlet)servlet).addServiceMethod( new TicketValueIcon());
          ((AngularApplicationServlet)servlet).addServiceMethod( new CreateNewUser());
          ((AngularApplicationServlet)servlet).addServiceMethod( new GetUsersHandler());
          ((AngularApplicationServlet)servlet).addServiceMethod( new GetNewUserInformation());
          ((AngularApplicationServlet)servlet).addServiceMethod( new AttachmentPreview());
        }
      } );
    }

    // if ai plugin exists, add migrator to migrate old contextsize value to new contextentries
    if( spm.isPluginLoaded("ai"))
    {
      // When ai is loaded, a migrator is added that replaces the old context size key with the
      // newer context entries key.
      ConfigurationManager.getInstance().addConfigurationMigrator( new ConfigurationMigrator()
      {
        @Override
        public void migrate( Configuration config )
        {
          // read old value
          String suggestContextSize = config.get("ai.suggest.context.size", "");
          // The default "" makes a missing key look empty, so migration only happens when the old
          // key holds some text. For example, "5" triggers it, while an absent key or "" leaves
          // the configuration unchanged.
          if( suggestContextSize != null && !suggestContextSize.isEmpty())
          {
            // delete old value and set the new default value
            config.put("ai.suggest.context.size", null);
            // The new key is always set to "2", whatever the old value was. Tracing the example
            // above, "5" is removed (put with null) and "ai.suggest.contextentries.size" becomes
            // "2".
            config.put("ai.suggest.contextentries.size", "2");
          }
        }
      } );
    }

    // Runs last in init and on every call, whichever optional plugins are loaded. The five data
    // source configurations are therefore rewritten each time init runs.
    updateDatasource();
  }
  
  /**
   * The signing action is registered from this callback rather than from registerExtension or
   * init.
   */
  @Override
  public void vetoFinished( @Nullable VetoType type )
  {
    // Any non-null VetoType returns at once. Only a null type reaches
    // TicketSigning.registerSigningAction.
    if( type != null )
    {
      return;
    }
    TicketSigning.registerSigningAction();
  }

  /**
   * reset and restart are implemented as empty methods, so calling them changes nothing in this
   * plugin.
   */
  @Override
  public void reset()
  {
    // not used
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void restart()
  {
    // not used
  }

  /**
   * For each of five names, the method fetches the configuration with the argument 4 and creates
   * it with the same argument if the fetch returned null. It then sets the database class name and
   * saves. Saving happens even when the stored class name already matches, so any other class name
   * stored under these names is overwritten.
   */
  private void updateDatasource()
  {
    // If "HelpDeskTicketList" already exists, the existing object is kept and only its class name
    // is changed. If it does not exist, a new one is created.
    DataSourceConfiguration ticketListSource = DataSourceConfigurationManager.getDataSourceConfiguration("HelpDeskTicketList", 4);
    if(ticketListSource == null)
    {
      ticketListSource = DataSourceConfigurationManager.createDataSourceConfiguration("HelpDeskTicketList", 4);
    }
    // The class name stored here is the same one registered as a DataFactory in registerExtension.
    ticketListSource.setDatabaseClassname(TicketListDataSourceConfiguration.class.getName());
    // Saves the configuration whether it was just created or only fetched.
    ticketListSource.save();

    // Same get-or-create, set and save sequence for the fields source, using the other DataFactory
    // class registered in registerExtension.
    DataSourceConfiguration ticketListFieldsSource = DataSourceConfigurationManager.getDataSourceConfiguration("HelpDeskTicketListFields", 4);
    if(ticketListFieldsSource == null)
    {
      ticketListFieldsSource = DataSourceConfigurationManager.createDataSourceConfiguration("HelpDeskTicketListFields", 4);
    }
    ticketListFieldsSource.setDatabaseClassname(TicketListFieldsDataSourceConfiguration.class.getName());
    ticketListFieldsSource.save();

    // The page source uses TicketPageDataSourceConfiguration. That class is not among the
    // DataFactory registrations in this plugin; only its name is stored here.
    DataSourceConfiguration ticketPageSource = DataSourceConfigurationManager.getDataSourceConfiguration("HelpDeskTicketPage", 4);
    if(ticketPageSource == null)
    {
      ticketPageSource = DataSourceConfigurationManager.createDataSourceConfiguration("HelpDeskTicketPage", 4);
    }
    ticketPageSource.setDatabaseClassname(TicketPageDataSourceConfiguration.class.getName());
    ticketPageSource.save();

    // Same sequence for "HelpDeskTicketPageFields". Its class name is written on every init.
    DataSourceConfiguration ticketPageFieldsSource = DataSourceConfigurationManager.getDataSourceConfiguration("HelpDeskTicketPageFields", 4);
    if(ticketPageFieldsSource == null)
    {
      ticketPageFieldsSource = DataSourceConfigurationManager.createDataSourceConfiguration("HelpDeskTicketPageFields", 4);
    }
    ticketPageFieldsSource.setDatabaseClassname(TicketPageFieldsDataSourceConfiguration.class.getName());
    ticketPageFieldsSource.save();

    // The fifth and last configuration, for page user fields. After this save, all five names
    // refer to the classes named in this method.
    DataSourceConfiguration ticketPageUserFieldsSource = DataSourceConfigurationManager.getDataSourceConfiguration("HelpDeskTicketPageUserFields", 4);
    if(ticketPageUserFieldsSource == null)
    {
      ticketPageUserFieldsSource = DataSourceConfigurationManager.createDataSourceConfiguration("HelpDeskTicketPageUserFields", 4);
    }
    ticketPageUserFieldsSource.setDatabaseClassname(TicketPageUserDataSourceConfiguration.class.getName());
    ticketPageUserFieldsSource.save();
  }

}
