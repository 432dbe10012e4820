/*
 * Wires the help desk server into the plugin framework in several phases. preInit adds a migrator,
 * default properties and a process-wide uncaught exception handler. registerHelp adds help
 * providers. registerExtension registers services, listeners, user and ticket fields,
 * configuration pages and client resources with the plugin manager, and many of these sit inside
 * runIfPluginLoaded blocks so they appear only with an optional plugin present. init later
 * replaces the login field, checks the registered extension arguments, starts the server and
 * initialises the connectors that registerExtension stored in fields, while reset and restart act
 * on the same server initializer. In help center mode registerExtension stops after the
 * application description and images connector, and init returns at once.
 */
package com.inet.helpdesk.plugin;

import com.inet.authentication.LoginListener;
import com.inet.calendar.provider.CalendarProvider;
import com.inet.classloader.I18nMessages;
import com.inet.collaboration.bot.BotCommand;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.ConfigurationMigrator;
import com.inet.config.recovery.RecoveryLauncher;
import com.inet.config.structure.model.ConfigPage;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.dashboard.api.DashboardWidget;
import com.inet.fieldsettings.api.FieldSettingsSelectValueProvider;
import com.inet.fieldsettings.user.UserFieldSettingsManagerFactory;
import com.inet.fieldsettings.user.extension.UserFieldSettingsPropertyExtension;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.file.JavaScriptModule;
import com.inet.helpdesk.attachmentdisplay.AttachmentDisplay;
import com.inet.helpdesk.attachmentdisplay.CalendarAttachmentDisplayProvider;
import com.inet.helpdesk.attachmentdisplay.ClearReportsAttachmentDisplayProvider;
import com.inet.helpdesk.attachmentdisplay.HtmlTextAttachmentDisplayProvider;
import com.inet.helpdesk.attachmentdisplay.ImageAttachmentDisplayProvider;
import com.inet.helpdesk.attachmentdisplay.MailAttachmentDisplayProvider;
import com.inet.helpdesk.attachmentdisplay.MarkdownAttachmentDisplayProvider;
import com.inet.helpdesk.attachmentdisplay.PDFAttachmentDisplayProvider;
import com.inet.helpdesk.attachmentdisplay.PlainTextAttachmentDisplayProvider;
import com.inet.helpdesk.attachmentdisplay.VCardPackageAttachmentDisplayProvider;
import com.inet.helpdesk.attachmentdisplay.VideoAttachmentDisplayProvider;
import com.inet.helpdesk.attachmentdisplay.ZipAttachmentDisplayProvider;
import com.inet.helpdesk.bot.TicketCreationMultiCommand;
import com.inet.helpdesk.bot.TicketInfoBotCommand;
import com.inet.helpdesk.bot.TicketSearchBotCommand;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.config.HDConfigStructureProvider;
import com.inet.helpdesk.config.HDConfigStructureProviderTicketSettings;
import com.inet.helpdesk.config.HDConfigStructureProviderTicketValues;
import com.inet.helpdesk.config.HelpDeskInstanceName;
import com.inet.helpdesk.config.ITILConfigStructureProvider;
import com.inet.helpdesk.config.LogoFileMigrator;
import com.inet.helpdesk.config.PWAPromptFilterSupporter;
import com.inet.helpdesk.config.ScaledTicketValueIcon;
import com.inet.helpdesk.config.autotext.AutoTextConfigPage;
import com.inet.helpdesk.config.autotext.AutoTextHelpPageContentPatcher;
import com.inet.helpdesk.config.autotext.handler.AutoTextIcon;
import com.inet.helpdesk.config.autotext.handler.CreateOrEditAutoText;
import com.inet.helpdesk.config.autotext.handler.DeleteAutoText;
import com.inet.helpdesk.config.autotext.handler.LoadAvailableAutoTexts;
import com.inet.helpdesk.config.autotext.handler.SaveAutoText;
import com.inet.helpdesk.config.mailtemplates.MailTemplatesConfigPage;
import com.inet.helpdesk.config.mailtemplates.handler.CreateSetHandler;
import com.inet.helpdesk.config.mailtemplates.handler.DeleteLangHandler;
import com.inet.helpdesk.config.mailtemplates.handler.DeleteMailTemplateHandler;
import com.inet.helpdesk.config.mailtemplates.handler.DeleteSetHandler;
import com.inet.helpdesk.config.mailtemplates.handler.LoadDefaultMailTemplatesHandler;
import com.inet.helpdesk.config.mailtemplates.handler.LoadMailConfigSettings;
import com.inet.helpdesk.config.mailtemplates.handler.LoadMailTemplates;
import com.inet.helpdesk.config.mailtemplates.handler.LoadMailTemplatesEditor;
import com.inet.helpdesk.config.mailtemplates.handler.LoadMailTemplatesSettings;
import com.inet.helpdesk.config.mailtemplates.handler.LoadTemplateDataHandler;
import com.inet.helpdesk.config.mailtemplates.handler.MoveMailTemplateHandler;
import com.inet.helpdesk.config.mailtemplates.handler.SaveMailConfigSettings;
import com.inet.helpdesk.config.mailtemplates.handler.SaveMailTemplatesEditor;
import com.inet.helpdesk.config.migrator.EnduserEmailFilterMigrator;
import com.inet.helpdesk.config.migrator.ReadFollowUpStatusMigrator;
import com.inet.helpdesk.config.pages.TemplatesConfigPage;
import com.inet.helpdesk.config.pages.TicketConfigPage;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ai.rewrite.GetRewriteTextWithAI;
import com.inet.helpdesk.core.attachmentdisplay.AttachmentDisplayProvider;
import com.inet.helpdesk.core.mail.AutoMailerFactory;
import com.inet.helpdesk.core.data.ActionCreationNotificator;
import com.inet.helpdesk.core.data.ConnectionCreationListener;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.DBUpdateBackdoor;
import com.inet.helpdesk.core.data.DataImportConnector;
import com.inet.helpdesk.core.data.ImagesConnector;
import com.inet.helpdesk.core.data.ItilLinkManager;
import com.inet.helpdesk.core.data.LocalizationBundle;
import com.inet.helpdesk.core.data.MaintenanceConnector;
import com.inet.helpdesk.core.data.ServerInitializerStatus;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.data.TicketAccessInformationsProvider;
import com.inet.helpdesk.core.data.TicketDataChangeListener;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.mailtemplates.DefaultMailTemplates;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketfieldsettings.SqlQuerySelectValueProvider;
import com.inet.helpdesk.core.ticketfieldsettings.TicketFieldSettingsManager;
import com.inet.helpdesk.core.ticketfieldsettings.config.TicketFieldSettingsStructureProvider;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.PluggableTicketSearchTag;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketManagerFactory;
import com.inet.helpdesk.core.ticketmanager.TicketManagerVetoPower;
import com.inet.helpdesk.core.ticketmanager.TicketManipulatorBackdoor;
import com.inet.helpdesk.core.ticketmanager.channel.TicketChannel;
import com.inet.helpdesk.core.ticketmanager.channel.TicketChannelClient;
import com.inet.helpdesk.core.ticketmanager.channel.TicketChannelEmail;
import com.inet.helpdesk.core.ticketmanager.event.TicketRelatedChangeEventDispatcher;
import com.inet.helpdesk.core.ticketmanager.extension.CreateTicketExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.UpdateReaStepTextExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.UpdateTicketDataExtension;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.AbstractTicketFieldDefinitionForTicketOwner;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionTicketOwnerGroupId;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionTicketOwnerLanguage;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionTicketOwnerLocationId;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionTicketOwnerLocationInfo;
import com.inet.helpdesk.core.ticketmanager.fields.DefaultValuesManager;
import com.inet.helpdesk.core.ticketmanager.fields.MandatoryFieldsManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserClassManager;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextManager;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepAttribute;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.helpdesk.core.ticketmanager.model.tickets.SearchTagTicketTags;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.model.tickets.additionalaccess.AccessSearchTag;
import com.inet.helpdesk.core.ticketmanager.timeline.TimelineDataHandler;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.core.ticketview.SubViewGroupingDefinition;
import com.inet.helpdesk.core.ticketview.TicketViewCategory;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.helpdesk.core.ticketview.TicketViewManager;
import com.inet.helpdesk.core.ticketview.kanban.KanbanService;
import com.inet.helpdesk.core.ticketview.kanban.KanbanTypeProvider;
import com.inet.helpdesk.core.ticketview.subview.TicketFieldSubViewGrouping;
import com.inet.helpdesk.core.utils.TicketValuesImageResolver;
import com.inet.helpdesk.dashboard.UITicketLoadSuggestions;
import com.inet.helpdesk.dashboard.widgets.AverageRatingPerResourceWidget;
import com.inet.helpdesk.dashboard.widgets.CurrentEditsWidget;
import com.inet.helpdesk.dashboard.widgets.OpenVsClosedTicketsTrendWidget;
import com.inet.helpdesk.dashboard.widgets.TicketCountWidget;
import com.inet.helpdesk.dashboard.widgets.TicketsByField;
import com.inet.helpdesk.dashboard.widgets.TicketsCalendarWidget;
import com.inet.helpdesk.dashboard.widgets.TicketsHeatMapWidget;
import com.inet.helpdesk.data.ActionCreationNotificatorImpl;
import com.inet.helpdesk.data.ConnectionFactoryImpl;
import com.inet.helpdesk.data.DBUpdateComponent;
import com.inet.helpdesk.data.DataImportConnectorImpl;
import com.inet.helpdesk.data.ImagesConnectorImpl;
import com.inet.helpdesk.data.LocalizationBundleImpl;
import com.inet.helpdesk.data.MaintenanceConnectorImpl;
import com.inet.helpdesk.data.ServerValuesConnectorImpl;
import com.inet.helpdesk.core.data.ServerDataConnector;
import com.inet.helpdesk.core.data.UserDataConnector;
import com.inet.helpdesk.core.data.TranslationTextConnector;
import com.inet.helpdesk.core.data.TicketViewController;
import com.inet.helpdesk.core.data.TicketViewDataConnector;
import com.inet.helpdesk.data.ServerDataConnectorImpl;
import com.inet.helpdesk.data.TicketViewControllerImpl;
import com.inet.helpdesk.data.TicketViewDataConnectorImpl;
import com.inet.helpdesk.data.TranslationTextConnectorImpl;
import com.inet.helpdesk.data.UserDataConnectorImpl;
import com.inet.helpdesk.servlets.DictionariesServlet;
import com.inet.helpdesk.servlets.rpc.JsonRpcServlet;
import com.inet.helpdesk.data.itil.GeneratedAttributeItilCountEventListener;
import com.inet.helpdesk.data.itil.ItilChangedTicketEventListener;
import com.inet.helpdesk.data.itil.ItilLinkManagerImpl;
import com.inet.helpdesk.help.ReportsHelpPageContentProcessor;
import com.inet.helpdesk.logging.EventLogTicketEventListener;
import com.inet.helpdesk.logging.MailErrorEventLogDescription;
import com.inet.helpdesk.logging.TemplateEventLogDescription;
import com.inet.helpdesk.logging.TicketEventLogDescription;
import com.inet.helpdesk.login.ComputerNameSetter;
import com.inet.helpdesk.mail.AutoMailerFactoryImpl;
import com.inet.helpdesk.mail.AutoMailActionExtensionFactory;
import com.inet.helpdesk.mail.EmailAnswerActionExtensionFactory;
import com.inet.helpdesk.mail.reader.EmailAccountIdConfigMigrator;
import com.inet.helpdesk.mail.reader.TMReceivedMailActionExtensionFactory;
import com.inet.helpdesk.notification.EmailErrorNotificationGroup;
import com.inet.helpdesk.notification.ResourceNotificationGroup;
import com.inet.helpdesk.notification.TicketShareNotificationGroup;
import com.inet.helpdesk.plugin.adhoc.LocalConfigChangeListener;
import com.inet.helpdesk.plugin.calendar.TicketCalendarProvider;
import com.inet.helpdesk.plugins.reporting.server.ReportingServerPluginRegistration;
import com.inet.helpdesk.servlets.ImagesServlet;
import com.inet.helpdesk.servlets.MulticastServlet;
import com.inet.helpdesk.theme.HelpDeskThemeService;
import com.inet.helpdesk.ticketmanager.NewTicketDataConnectorImpl;
import com.inet.helpdesk.ticketmanager.TicketManagerFactoryImpl;
import com.inet.helpdesk.ticketmanager.dupcontent.DuplicatedContentExtensionFactory;
import com.inet.helpdesk.ticketmanager.extensions.AppointmentTimeActionExtensionFactory;
import com.inet.helpdesk.ticketmanager.extensions.BundleTicketActionExtensionFactory;
import com.inet.helpdesk.ticketmanager.extensions.CloseTicketActionExtensionFactory;
import com.inet.helpdesk.ticketmanager.extensions.CreateTicketFromMailExtension;
import com.inet.helpdesk.ticketmanager.extensions.DeadlineMahnenTicketActionExtensionFactory;
import com.inet.helpdesk.ticketmanager.extensions.DeadlineUpdateExtensionFactory;
import com.inet.helpdesk.ticketmanager.extensions.EscalateOrAuthorizeTicketActionExtensionFactory;
import com.inet.helpdesk.ticketmanager.extensions.ReactivateTicketActionExtensionFactory;
import com.inet.helpdesk.ticketmanager.extensions.ReopenTicketActionExtensionFactory;
import com.inet.helpdesk.ticketmanager.extensions.UnbundleTicketActionExtensionFactory;
import com.inet.helpdesk.ticketmanager.init.DefaultValueInitializer;
import com.inet.helpdesk.ticketmanager.internal.DefaultValueManagerImpl;
import com.inet.helpdesk.ticketmanager.internal.MandatoryFieldsManagerImpl;
import com.inet.helpdesk.ticketmanager.trigger.StatusAndItilChangeTrigger;
import com.inet.helpdesk.ticketview.ItilMasterSubViewGroupingEventListener;
import com.inet.helpdesk.ticketview.TicketViewGroupEventListener;
import com.inet.helpdesk.ticketview.TicketViewManagerImpl;
import com.inet.helpdesk.ticketview.TicketViewTicketEventListener;
import com.inet.helpdesk.ticketview.TicketViewUserEventListener;
import com.inet.helpdesk.plugins.ticketlist.server.UserFieldsWithClientSettingsForTicketList;
import com.inet.helpdesk.ticketview.kanban.FieldBasedKanbanTypeProvider;
import com.inet.helpdesk.ticketview.kanban.KanbanServiceImpl;
import com.inet.helpdesk.ticketview.standardviews.InquiryTicketViewDefinition;
import com.inet.helpdesk.ticketview.standardviews.LastEditorTicketViewDefinition;
import com.inet.helpdesk.ticketview.standardviews.OpenTicketViewDefinition;
import com.inet.helpdesk.ticketview.standardviews.OwnTicketViewDefinition;
import com.inet.helpdesk.ticketview.standardviews.SharedWithMeTicketViewDefinition;
import com.inet.helpdesk.ticketview.standardviews.SupervisorTicketViewDefinition;
import com.inet.helpdesk.ticketview.standardviews.UnreadTicketViewDefinition;
import com.inet.helpdesk.ticketview.subview.CategorySubViewGrouping;
import com.inet.helpdesk.ticketview.subview.ItilMasterSubViewGrouping;
import com.inet.helpdesk.ticketview.subview.ItilSubViewGrouping;
import com.inet.helpdesk.ticketview.subview.MyResourceSubViewGrouping;
import com.inet.helpdesk.ticketview.subview.PrioritySubViewGrouping;
import com.inet.helpdesk.ticketview.subview.ResourceSubViewGrouping;
import com.inet.helpdesk.ticketview.subview.SupervisorSubViewGrouping;
import com.inet.helpdesk.ticketview.subview.UserFieldSubViewGrouping;
import com.inet.helpdesk.userfields.HDUserFieldSettingPropertyExtension;
import com.inet.helpdesk.userfields.HDUserFieldsConfigStructureProvider;
import com.inet.helpdesk.userfields.UserFieldSettingManagerHD;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUserImportFieldValueModifier;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.LocaleFilter;
import com.inet.helpdesk.usersandgroups.UnchangeableParentFieldValueModifier;
import com.inet.helpdesk.usersandgroups.groups.HelpDeskUserGroupManagerFactory;
import com.inet.helpdesk.usersandgroups.ui.HDUserOrGroupAdditionalDetailProvider;
import com.inet.helpdesk.usersandgroups.ui.HasWritableResourcesHandler;
import com.inet.helpdesk.usersandgroups.ui.MaxUserDetails;
import com.inet.helpdesk.usersandgroups.ui.NamedUserDetails;
import com.inet.helpdesk.usersandgroups.ui.ResetAndSetAsDefaultGUIPreferencesCustomUserAction;
import com.inet.helpdesk.usersandgroups.ui.ResourceGroupDeactivationHandler;
import com.inet.helpdesk.usersandgroups.ui.ResourceGroupDeletionHandler;
import com.inet.helpdesk.usersandgroups.ui.ResourceHasInactiveDescendantsHandler;
import com.inet.helpdesk.usersandgroups.ui.ResourceHasTicketsHandler;
import com.inet.helpdesk.usersandgroups.ui.ResourcesPermissionPatcher;
import com.inet.helpdesk.usersandgroups.ui.SetAsDefaultGUIPreferencesCustomUserAction;
import com.inet.helpdesk.usersandgroups.ui.SupportersPermissionPatcher;
import com.inet.helpdesk.usersandgroups.ui.UpdateMyResourcesHandler;
import com.inet.helpdesk.usersandgroups.ui.UserFieldsWithClientSettings;
import com.inet.helpdesk.usersandgroups.ui.effectiveactions.EffectiveActionsHandler;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.AllowedActionsFieldPanelDefinition;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.GeneralResourcesGroupFieldPanelDefinition;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.LumpSumUserFieldPanelDefinition;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.MembersResourcesGroupFieldPanelDefinition;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.NotificationSettingsResourcesGroupFieldPanelDefinition;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.PermissionsGroupFieldPanelDefinition;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.ResourcesGuestFieldPanelDefinition;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.ResourcesMasterFieldPanelDefinition;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.ResourcesStandardUserFieldPanelDefinition;
import com.inet.helpdesk.usersandgroups.ui.fieldgroups.WorkingHoursResourcesGroupFieldPanelDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.group.AllowedActionsGroupFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.group.EscalationGroupFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.group.OtherResourcesGroupFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.group.OtherResourcesRequiredGroupFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.group.ResHourRangeGroupFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.group.ResNotificationSettingsGroupFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.group.ResSettingsGroupFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.group.TimerFromResSettingsGroupFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.group.ResourceStatusTextFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.user.AllowedActionsUserFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.user.HDLoginsUserFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.user.HDStringUserFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.user.ImportNameUserFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.user.ImportedHintUserFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.user.LanguageUserFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.user.LocationUserFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.user.LumpSumUserFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.user.UserClassUserFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.filter.DispatcherUserFilter;
import com.inet.helpdesk.usersandgroups.ui.filter.EndUserFilter;
import com.inet.helpdesk.usersandgroups.ui.filter.NamedUserFilter;
import com.inet.helpdesk.usersandgroups.ui.filter.ResourceGroupsFilter;
import com.inet.helpdesk.usersandgroups.ui.filter.SupporterUserFilter;
import com.inet.helpdesk.usersandgroups.user.HelpDeskUserManagerFactory;
import com.inet.helpdesk.usersandgroups.user.UserSearchFilterHD;
import com.inet.helpdesk.webapi.HelpDeskRootEndpoint;
import com.inet.helpdesk.webapi.HelpDeskTicketWebAPIExtension;
import com.inet.helpdesk.webapi.settings.ActionEndpoint;
import com.inet.helpdesk.webapi.settings.CategoryEndpoint;
import com.inet.helpdesk.webapi.settings.ClassificationEndpoint;
import com.inet.helpdesk.webapi.settings.HelpDeskSettingsEndpointRegistration;
import com.inet.helpdesk.webapi.settings.ItilTypeEndpoint;
import com.inet.helpdesk.webapi.settings.LocationEndpoint;
import com.inet.helpdesk.webapi.settings.PriorityEndpoint;
import com.inet.helpdesk.webapi.settings.StatusEndpoint;
import com.inet.helpdesk.webapi.settings.TicketFieldEndpoint;
import com.inet.helpdesk.webapi.settings.UserClassEndpoint;
import com.inet.helpdesk.webapi.ticket.HelpDeskTicketSearchHandler;
import com.inet.http.MDNSServletService;
import com.inet.http.PluginServlet;
import com.inet.lib.ui.UISearchSuggestions;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.CoreLoggers;
import com.inet.mail.api.PGPPublicKeyFoundListener;
import com.inet.notification.NotificationGroup;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.CoreServerPlugin;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.Executable;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.plugin.help.ConfigHelpProvider;
import com.inet.plugin.help.HelpPage;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.plugin.veto.VetoPower;
import com.inet.plugin.veto.VetoSemaphore;
import com.inet.plugin.veto.VetoType;
import com.inet.plugin.webapi.api.ApiEndpointRegistration;
import com.inet.remote.gui.angular.PWAPromptFilter;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.report.plugins.config.server.ConfigAngularApplicationServlet;
import com.inet.shared.statistics.eventlog.EventLogDescription;
import com.inet.theme.server.ThemeResource;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.FieldAndGroupTypeAssociation;
import com.inet.usersandgroups.api.FieldValueModifier;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.UserGroupManagerFactory;
import com.inet.usersandgroups.api.UserManagerFactory;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.PredefinedUserGroup;
import com.inet.usersandgroups.api.groups.UserGroupEventListener;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.CustomUserAction;
import com.inet.usersandgroups.api.ui.GroupDeactivationHandler;
import com.inet.usersandgroups.api.ui.GroupDeletionHandler;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.details.StatisticalUserDetails;
import com.inet.usersandgroups.api.ui.details.UserOrGroupAdditionalDetailProvider;
import com.inet.usersandgroups.api.ui.fieldgroups.FieldPanelDefinition;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.PermissionPatcher;
import com.inet.usersandgroups.api.ui.fields.group.CurrencyGroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.EmailGroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.GroupNameFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.MembersGroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.ParentIdGroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.PermissionGroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.HintUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.LoginsUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.MembershipsUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.StringUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.UF_Editability;
import com.inet.usersandgroups.api.ui.fields.user.UF_Visibility;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.ui.filter.UserOrGroupFilter;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserEventAdapter;
import com.inet.usersandgroups.api.user.UserEventListener;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.api.user.UserSearchFilter;

import jakarta.servlet.Filter;
import jakarta.servlet.http.HttpSessionListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.sql.SQLException;
import java.time.DayOfWeek;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import srv.ConfigurationInitializer;
import com.inet.helpdesk.core.servlets.rpc.PacketHandler;
import com.inet.helpdesk.shared.ConnectorStatisticsProvider;
import com.inet.helpdesk.shared.communication.DeleteTickets;
import com.inet.helpdesk.data.DeleteTicketsImpl;
import com.inet.helpdesk.servlets.rpc.handler.CopyDeleteDeviceHandler;
import com.inet.helpdesk.servlets.rpc.handler.CurrentUserHandler;
import com.inet.helpdesk.servlets.rpc.handler.PluginsPacketHandler;
import com.inet.helpdesk.servlets.rpc.handler.UserResponseCreator;
import com.inet.helpdesk.servlets.rpc.handler.UserSearchHandler;
import srv.ConnectorStatistics;
import srv.ServerInitializer;
import srv.ServerInterface;
import srv.ServerUtilities;
import srv.automatic.UserImporter;
import srv.controller.TicketAccessController;
import srv.controller.ticket.timeline.TimelineDataHandlerImpl;

/**
 * Server plugin of the help desk.
 * <ul>
 * <li>{@link ConfigurationMigrator ConfigurationMigrators} to convert configurations of older versions</li>
 * <li>{@link ConfigStructureProvider}s to define the server configuration page entries.</li>
 * <li>{@link ApplicationDescription} to provide help desk specific information</li>
 * </ul>
 */
@PluginInfo( id = HelpdeskServerPlugin.PLUGIN_ID, version = "26.10.243",
             dependencies = "reporting;mail;htmlengine;fieldsettings;remotegui",
             optionalDependencies = "theme;statistics;webapi.core;attachments;configuration;ticketlist;collaboration;oauth.connection;inventory;adhoc;help;ai;dashboard;helpdesk.forms;calendar;usersandgroupsmanager",
             packages = "com.inet.helpdesk.plugin;com.inet.helpdesk.core;com.inet.helpdesk.shared;com.inet.helpdesk.theme;com.inet.helpdesk.config;com.inet.dbupdater;com.inet.helpdesk.usersandgroups;com.inet.helpdesk.webapi",
             group = "system;tickets;webapi", flags = "core", internal = "rhino.jar", icon = "com/inet/helpdesk/images/user/helpdesk_64.png" )
public class HelpdeskServerPlugin implements ServerPlugin, CoreServerPlugin
{
    /**
     * The plugin id
     */
    public static final String PLUGIN_ID = "helpdesk";

    /**
     * VetoType to indicate that the help desk server has not completed its start-up
     */
    public static final VetoType HD_SERVER_START = new VetoType( "HD Server Start", 200 );

    /**
     * Messages for the client, added to helpdeskconfig.js
     */
    public static final I18nMessages MSG_CLIENT = new I18nMessages( "com.inet.helpdesk.plugin.helpdeskconfig.i18n.LanguageResources", HelpdeskServerPlugin.class );

    /**
     * Messages of the config server structure.
     */
    public static final I18nMessages MSG_CONFIG = new I18nMessages( "com.inet.helpdesk.config.i18n.ConfigStructure", HelpdeskServerPlugin.class );

    /**
     * General messages accessible via key for the server
     */
    public static final I18nMessages MSG_SERVER = new I18nMessages( "com.inet.helpdesk.i18n.LanguageResources", HelpdeskServerPlugin.class );

    /**
     * ConfigPage for auto texts. Store to re-use when register.
     */
    public static final ConfigPage CONFIG_PAGE_AUTOTEXT = new AutoTextConfigPage();

    /**
     * ConfigPage for mail templates. Store to re-use when register.
     */
    public static final ConfigPage CONFIG_PAGE_MAILTEMPLATE = new MailTemplatesConfigPage();

    static {
        // Runs once when the class is loaded, so the default configuration name is set before
        // preInit, registerExtension or any other member of this class runs, and before any code
        // that reads NAME_DEFAULT after this class has been loaded.
        ConfigurationManager.NAME_DEFAULT = HelpDeskInstanceName.get();
    }

    /**
     * Created in registerExtension and initialised later in init, after the server initializer has
     * been started. It is kept as the concrete type because init calls its init method, and it is
     * registered under ServerValuesConnector for other code to look up.
     */
    private ServerValuesConnectorImpl serverValuesConnector;

    /**
     * The single connection factory made in registerExtension. The three help desk config
     * structure providers, the maintenance connector and the user, translation, ticket view and
     * current user objects built in registerRpcAndConnectors all receive this same instance, and
     * it is registered under ConnectionFactory too.
     */
    private ConnectionFactory connectionFactory;

    /**
     * Holds ServerInitializer.getInstance(), set in registerExtension outside help center mode.
     * init calls start on it, reset calls interruptExecution and restart calls restart, so those
     * three hooks work on the object stored here.
     */
    private ServerInitializer serverInitializer;

    /**
     * Registered as the TicketDataConnector, with its own event listener registered as a
     * TicketEventListener. init passes it the user manager and the plugin manager once the server
     * initializer has started.
     */
    private NewTicketDataConnectorImpl ticketDataConnector;

    /**
     * One instance fills three roles: it answers TimelineDataHandler lookups, it is a
     * TicketEventListener, and a ConnectionCreationListener calls its init method when a
     * connection is created.
     */
    private TimelineDataHandlerImpl timelineDataHandler;

    /**
     * Registered as the DefaultValuesManager in registerExtension.
     */
    private DefaultValueManagerImpl defaultValueManagerImpl;

    /**
     * Cleanup shared by the user event listener registered in registerExtension, which only
     * delegates here. Being static, it holds no reference to a plugin instance.
     */
    private static UserEventAdapter REMOVE_USERREFERENCES_ON_DELETE = new UserEventAdapter()
    {
        @Override
        public void userAccountBeforeDeleted( @Nonnull UserAccount userAccount )
        {
            // Removes the account's references in a fixed order: first from all tickets and their
            // steps, then from its auto texts, then from the supervisor entries of the user
            // classes. An exception from one step skips the steps after it and propagates to
            // whoever delivers the event.
            TicketManager.getMaintenance().removeReferencesToUserAccountFromAllTicketsAndReaSteps(
                                                                                                  userAccount.getID() );
            ( (AutoTextManager)ServerPluginManager.getInstance().getSingleInstance( AutoTextManager.class ) )
                    .cleanUpAutoTextsOfUser( userAccount );
            // Unlike the two calls above, the supervisor cleanup takes the help desk user ID that
            // HDUsersAndGroups.getUserID derives from the account ID, not the account ID itself.
            UserClassManager.getInstance().cleanUpSuperVisors( HDUsersAndGroups.getUserID( userAccount.getID() ) );
        }
    };

    /**
     * Pre Init Method for ServerPlugin
     */
    @Override
    public void preInit( ServerPluginDescription spd )
    {
        // This migrator is added at the start of preInit, ahead of the migrators that
        // registerExtension adds later.
        ConfigurationManager.getInstance().addConfigurationMigrator( new PluginsIdMigrator() );
        try
        {
            // Makes sure the directory named by the java.io.tmpdir property exists; mkdirs simply
            // returns false when it is already there. Any Throwable, such as a security exception,
            // is only logged, so start-up goes on.
            new File( System.getProperty( "java.io.tmpdir" ) ).mkdirs();
        }
        catch( Throwable e )
        {
            HDLogger.error( e );
        }
        ConfigurationInitializer.setDefaultProperties();

        // Handler for exceptions that no code catches. It appends the stack trace and a blank line
        // to fatalError.txt in the working directory and also prints the trace to standard error.
        // If the file cannot be opened, only the FileNotFoundException is logged and printed, and
        // the original exception is not printed.
        final Thread.UncaughtExceptionHandler handler = ( thread, exception ) -> {
            // The second argument true opens the file in append mode, so traces of earlier
            // failures are kept. try-with-resources closes the stream after each report.
            try( PrintStream printStream = new PrintStream( new FileOutputStream( "fatalError.txt", true ) ) )
            {
                exception.printStackTrace( printStream );
                printStream.println();
                exception.printStackTrace( System.err );
            }
            catch( FileNotFoundException notFound )
            {
                HDLogger.error( notFound );
                notFound.printStackTrace( System.err );
            }
        };
        // A thread's own handler takes precedence over its group and the default, so the calling
        // thread uses this handler in any case. The default handler covers other threads that set
        // no handler of their own and whose thread group defers to the default.
        Thread.currentThread().setUncaughtExceptionHandler( handler );
        Thread.setDefaultUncaughtExceptionHandler( handler );
    }

    /**
     * Each provider's isVisible decides per help page whether the current user sees it. The help
     * content patchers are added at the end, only when the help plugin is loaded.
     */
    @Override
    public void registerHelp( HelpProviderContainer container )
    {
        // Maps a help page key, compared in lower case, to the plugin that must be loaded for that
        // page to appear. For example, a page keyed "Tickets" becomes "tickets" and is shown only
        // while the ticketlist plugin is loaded.
        final Map<String, String> includedPluginHelpPages = Map.of(
                                                                    "knowledgebase", "knowledgebase",
                                                                    "tickets", "ticketlist",
                                                                    "inventory", "inventory"
        );
        // The manuals provider is created with a null permission. Its isVisible hides only pages
        // whose mapped plugin is not loaded and shows every other page, including pages with an
        // empty key.
        container.add( new HelpProviderImpl( "manuals", 1000, (Permission)null )
        {
            @Override
            public boolean isVisible( @Nonnull HelpPage helpPage )
            {
                // The emptiness test comes before toLowerCase, and pages with an empty key skip
                // the map lookup and stay visible.
                if( !StringFunctions.isEmpty( helpPage.getKey() )
                    && includedPluginHelpPages.keySet().contains( helpPage.getKey().toLowerCase() ) )
                {
                    // A mapped key is visible only while its plugin is loaded. For example,
                    // "knowledgebase" needs the knowledgebase plugin and "inventory" needs the
                    // inventory plugin.
                    return ServerPluginManager.getInstance().isPluginLoaded( includedPluginHelpPages.get( helpPage.getKey().toLowerCase() ) );
                }
                return true;
            }
        }, new String[0] );

        // Page keys of the configuration help that get a wider rule than the other configuration
        // pages: besides holders of the configuration permission, supporters and holders of the
        // template definition permission may read them.
        final List<String> templateDefinitionPermissionPageKeys = Arrays.asList( "configuration",
                                                                                 "configuration.autotext",
                                                                                 "configuration.autotext.placeholders" );
        // templatedefinition
        container.add( new ConfigHelpProvider( "configuration", 9100, Permission.CONFIGURATION )
        {
            // Keys in the list follow the rule below, and every other key uses the inherited check
            // of ConfigHelpProvider, which was built with Permission.CONFIGURATION.
            @Override
            public boolean isVisible( @Nonnull HelpPage helpPage )
            {
                if( !StringFunctions.isEmpty( helpPage.getKey() )
                    && templateDefinitionPermissionPageKeys.contains( helpPage.getKey().toLowerCase() ) )
                {
                    // For a listed page, a request with no current user sees nothing. A supporter
                    // sees the page without further checks. Anyone else needs at least one of the
                    // configuration and template definition permissions.
                    UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
                    if( currentUserAccount == null )
                    {
                        return false;
                    }
                    else if( HDUsersAndGroups.isSupporter( currentUserAccount ) )
                    {
                        return true;
                    }
                    return SystemPermissionChecker.hasAnyPermission( currentUserAccount, Permission.CONFIGURATION,
                                                                     HdPermissions.TEMPLATE_DEFINITION );
                }
                // Keys outside the list fall back to the inherited permission check.
                return super.isVisible( helpPage );
            }
        }, new String[]{ "configuration" } );

        // FieldSettings
        container.add( new HelpProviderImpl( "fieldsettings", 9335, UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER )
        {
        }, new String[]{ "fieldsettings" } );
        // Drive
        container.add( new HelpProviderImpl( "drive", 9336, (Permission)null )
        {
        }, new String[]{ "drive" } );

        // The templates help is given both the configuration and the template definition
        // permission, the same pair the configuration provider above accepts for its listed pages.
        container.add( new HelpProviderImpl( "templates", 9111, Permission.CONFIGURATION, HdPermissions.TEMPLATE_DEFINITION )
        {
        }, new String[]{ "configuration" } );
        // The users and groups help is built with the create-users permission, and its isVisible
        // adds an admin check for some pages on top of the inherited one.
        container.add( new HelpProviderImpl( "usersandgroupsmanager", 9211, UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_CREATEUSERS )
        {
            @Override
            public boolean isVisible( @Nonnull HelpPage helpPage )
            {
                // A page that the inherited check hides stays hidden. The switch below can only
                // hide more pages, never reveal one.
                boolean visible = super.isVisible( helpPage );
                if( !visible )
                {
                    return visible;
                }
                // access for the additional parts of the help desk
                switch( helpPage.getKey() )
                {
                    // These six keys need the users and groups admin permission in addition to the
                    // inherited check. Any other key that passed the inherited check stays
                    // visible.
                    case "usersandgroups.permissions":
                    case "usersandgroups.userpermissions.ticket":
                    case "usersandgroups.userpermissions.itil":
                    case "helpdesk.abrechnungen":
                    case "usersandgroups.helpdesk.panel.actions":
                    case "usersandgroups.group.members":
                        return SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN );
                }
                return true;
            }
        }, new String[]{ "usersandgroupsmanager" } );
        // help page for the web api
        container.add( new HelpProviderImpl( "webapi", 9212, Permission.valueOfExistingOrCreate( "webapi.core" ) )
        {
        }, new String[]{ "webapi.core" } );

        // register messages and translations for the help
        ServerPluginManager spm = ServerPluginManager.getInstance();
        // The auto text and reports help patchers are registered only when the help plugin is
        // loaded, and both receive the plugin manager.
        spm.runIfPluginLoaded( "help", () -> new Executable()
        {
            @Override
            public void execute()
            {
                AutoTextHelpPageContentPatcher.registerHelp( spm );
                ReportsHelpPageContentProcessor.registerHelp( spm );
            }
        } );
    }

    /**
     * Registers the connectors that the handlers of the clients look up, the JSON RPC servlet (/rpc) that serves
     * the registered packet handlers, and the dictionaries of the spell checker.
     * @param spm the plugin manager
     */
    private void registerRpcAndConnectors( ServerPluginManager spm )
    {
        // Called from registerExtension after connectionFactory has been assigned, because the
        // user, translation, ticket view and current user objects built here take that factory.
        // The server data connector wraps the server object returned by
        // ServerUtilities.getJJServer().
        ServerDataConnector serverDataConnector = new ServerDataConnectorImpl( ServerUtilities.getJJServer() );
        spm.register( ServerDataConnector.class, serverDataConnector );
        spm.register( UserDataConnector.class, new UserDataConnectorImpl( this.connectionFactory ) );
        // Kept in a local variable because the ticket view data connector is built on top of it,
        // so the registered translation connector and the one inside the ticket views are the same
        // instance.
        TranslationTextConnectorImpl translationTextConnector = new TranslationTextConnectorImpl( this.connectionFactory );
        spm.register( TranslationTextConnector.class, translationTextConnector );
        TicketViewDataConnector ticketViews = new TicketViewDataConnectorImpl( this.connectionFactory, translationTextConnector );
        spm.register( TicketViewDataConnector.class, ticketViews );
        // The controller wraps the ticket view data connector registered just above, so lookups of
        // either type reach the same connector.
        spm.register( TicketViewController.class, new TicketViewControllerImpl( ticketViews ) );

        // Both servlets are added under PluginServlet. The JSON RPC servlet is given the server
        // initializer singleton.
        spm.register( PluginServlet.class, new JsonRpcServlet( ServerInitializer.getInstance() ) );
        spm.register( PluginServlet.class, new DictionariesServlet() );

        // The remote calls that every client makes; those of the desktop client alone are registered by its
        // plugin (SwingClientServerPlugin). A handler with an interface serves direct lookups too.
        spm.register( PacketHandler.class, new PluginsPacketHandler( ServerInitializer.getInstance(), spm, new UserResponseCreator() ) );
        // Of the handlers registered here, the current user handler needs the connection factory,
        // the plugins handler gets the server initializer, the plugin manager and a user response
        // creator, and the user search and device handlers take no arguments.
        spm.register( PacketHandler.class, new CurrentUserHandler( this.connectionFactory ) );
        spm.register( PacketHandler.class, new UserSearchHandler() );
        spm.register( PacketHandler.class, new CopyDeleteDeviceHandler() );
        // A single DeleteTicketsImpl is registered under both types, so remote calls and direct
        // lookups act on one object and share any state it keeps.
        DeleteTicketsImpl deleter = new DeleteTicketsImpl();
        spm.register( PacketHandler.class, deleter );
        spm.register( DeleteTickets.class, deleter );
    }

    /**
     * Order matters in several places: connectionFactory is created before the providers and
     * connectors that take it, the fields used later by init, reset and restart are set here, and
     * registerRpcAndConnectors runs only after the factory exists. In help center mode everything
     * after the early return is skipped.
     */
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // register the application description only if the help desk is the core plugin
        if( "helpdesk".equals( spm.getCorePluginId() ) )
        {
            // The literal matches PLUGIN_ID, so the description is registered only when this
            // plugin is itself the core plugin.
            spm.register( ApplicationDescription.class, getApplicationDescription() );
        }

        // Registered before the help center test, so the images connector is available in both
        // modes.
        spm.register( ImagesConnector.class, new ImagesConnectorImpl() );

        if( ConfigurationManager.isHelpCenterMode() )
        {
            // help center mode: nothing more to register
            return;
        }

        // The new ServerInterface is not kept anywhere and is constructed only for what its
        // constructor does. This happens before the server initializer singleton is stored in the
        // field.
        new ServerInterface();
        this.serverInitializer = ServerInitializer.getInstance();

        // Adds the named loggers to the core loggers, including one for the help desk server
        // start-up.
        CoreLoggers.addLoggers( "HelpDesk", "Reporting", "Mail", "Config", "Attachments", "helpdeskserverstart" );

        // Created before its first use: the config structure providers just below, the maintenance
        // connector and registerRpcAndConnectors all receive this instance.
        this.connectionFactory = new ConnectionFactoryImpl();

        spm.register( ConfigStructureProvider.class, new HDConfigStructureProvider( this.connectionFactory ) );
        spm.register( ConfigStructureProvider.class, new HDConfigStructureProviderTicketValues( this.connectionFactory ) );
        spm.register( ConfigStructureProvider.class, new HDConfigStructureProviderTicketSettings( this.connectionFactory ) );
        spm.register( ConfigStructureProvider.class, new ITILConfigStructureProvider() );
        spm.register( ConfigStructureProvider.class, new TicketFieldSettingsStructureProvider() );
        spm.register( ConfigPage.class, new TicketConfigPage() );
        // The templates, auto text and mail template config pages are registered only when both
        // remotegui and ticketlist are loaded. The auto text and mail template pages are the
        // shared static constants, so other code can refer to the exact objects registered here.
        spm.runIfPluginLoaded( "remotegui", () -> new Executable()
        {
            @Override
            public void execute()
            {
                if( spm.isPluginLoaded( "ticketlist" ) )
                {
                    spm.register( ConfigPage.class, new TemplatesConfigPage() );
                    spm.register( ConfigPage.class, CONFIG_PAGE_AUTOTEXT );
                    spm.register( ConfigPage.class, CONFIG_PAGE_MAILTEMPLATE );
                }
            }
        } );

        // The server initializer singleton fills three roles: status source, plugin manager
        // listener and veto power. The field this.serverInitializer holds the same singleton.
        spm.register( ServerInitializerStatus.class, ServerInitializer.getInstance() );
        spm.register( ServerPluginManagerListener.class, ServerInitializer.getInstance() );
        spm.register( VetoPower.class, this.serverInitializer );

        // Both connectors are created here but initialised later in init: the server values
        // connector first, then the ticket data connector with the user manager and plugin
        // manager.
        this.serverValuesConnector = new ServerValuesConnectorImpl();
        this.ticketDataConnector = new NewTicketDataConnectorImpl();

        spm.register( ServerValuesConnector.class, this.serverValuesConnector );
        spm.register( ConnectionFactory.class, this.connectionFactory );
        spm.register( TicketDataConnector.class, this.ticketDataConnector );
        // Besides the connector itself, its own event listener and the change event dispatcher
        // singleton both receive ticket events.
        spm.register( TicketEventListener.class, this.ticketDataConnector.getTicketEventListener() );
        spm.register( TicketEventListener.class, TicketRelatedChangeEventDispatcher.getInstance() );
        // Stored in the field because the same handler is later registered as a
        // TicketEventListener and initialised by a ConnectionCreationListener.
        this.timelineDataHandler = new TimelineDataHandlerImpl();
        spm.register( TimelineDataHandler.class, this.timelineDataHandler );
        spm.register( DataImportConnector.class, new DataImportConnectorImpl() );

        // The maintenance connector shares the connection factory created above.
        MaintenanceConnectorImpl maintenanceConnector = new MaintenanceConnectorImpl( this.connectionFactory );
        spm.register( MaintenanceConnector.class, maintenanceConnector );

        spm.register( LocalizationBundle.class, new LocalizationBundleImpl() );

        // The same TicketAccessController instance answers access queries and receives ticket
        // events.
        // It is the one the desktop client's sessions open and lock tickets in (MetaController),
        // so that grab access, the web API and the dashboard see those sessions.
        TicketAccessController accessController = ServerUtilities.conti.getTicketAccessController();
        spm.register( TicketAccessInformationsProvider.class, accessController );
        spm.register( TicketEventListener.class, accessController );
        // the desktop client's tree of open tickets and its refresh version: the tickets that the ticket manager changed
        // (web API, mail, automation) are checked again, as the client's own writes check theirs
        spm.register( TicketEventListener.class, event -> ServerUtilities.getOpenOrderController()
                        .checkOrders( null, event.getChangedTickets().stream().mapToInt( ChangedTicketVO::getTicketID ).toArray(), true ) );

        // A single auto mailer factory is registered both as the AutoMailerFactory and as a
        // PGPPublicKeyFoundListener, so the listener callbacks and the factory lookups reach one
        // object.
        AutoMailerFactoryImpl autoMailerFactory = new AutoMailerFactoryImpl();
        spm.register( PGPPublicKeyFoundListener.class, autoMailerFactory );
        spm.register( AutoMailerFactory.class, autoMailerFactory );

        spm.register( DBUpdateBackdoor.class, new DBUpdateComponent() );
        spm.register( ConnectorStatisticsProvider.class, new ConnectorStatistics() );
        spm.register( PluginServlet.class, new ImagesServlet() );
        spm.register( MDNSServletService.class, new MulticastServlet() );
        // Placed after connectionFactory has been assigned, which registerRpcAndConnectors relies
        // on.
        registerRpcAndConnectors( spm );

        spm.register( FieldValueModifier.class, new HDUserImportFieldValueModifier() );
        spm.register( FieldValueModifier.class, new UnchangeableParentFieldValueModifier() );

        spm.register( GroupDeletionHandler.class, new ResourceGroupDeletionHandler() );
        spm.register( GroupDeactivationHandler.class, new ResourceGroupDeactivationHandler() );
        spm.register( TicketChannel.class, new TicketChannelClient() );
        spm.register( TicketChannel.class, new TicketChannelEmail() );

        // add important javascript which is required by the help desk config page
        spm.runIfPluginLoaded( "remotegui", () -> new Executable()
        {
            // Runs only with remotegui loaded and registers client resources. Each CombinedFile
            // collects resources and message bundles, and its CombinedFileDescription names the
            // file under which it is served. Several descriptions in this class use the same
            // target name, such as configAppExtras.js or remotegui.lib.js.
            @Override
            public void execute()
            {
                // The help desk config script and the client messages go to configAppExtras.js.
                // The auto text, mail template, ticket field settings and attachment display
                // sections target the same name as well.
                FileCombiner.CombinedFile combinedFile = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
                combinedFile.add( getClass(), "/com/inet/helpdesk/plugin/helpdeskconfig/helpdeskconfig.js" );
                combinedFile.addMessages( MSG_CLIENT );
                spm.register( CombinedFileDescription.class,
                              new CombinedFileDescription( "remotegui", "configAppExtras.js", combinedFile ) );

                // The variable is reassigned to a fresh CombinedFile for each bundle. The
                // description registered above still holds the earlier object, so adding to the
                // new one leaves the first bundle untouched.
                combinedFile = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
                // The messages are loaded relative to this, which here is the anonymous
                // Executable, not relative to the plugin class that the static message bundles
                // use.
                combinedFile.addMessages( new I18nMessages( "com.inet.helpdesk.plugin.i18n.Application",
                                                            this ) );
                // Unlike the configAppExtras.js description above, this one passes the extra value
                // 200. The users and groups bundle below passes the same value for
                // remotegui.lib.js.
                spm.register( CombinedFileDescription.class,
                              new CombinedFileDescription( "remotegui", 200, "remotegui.lib.js", combinedFile ) );

                // configuration.templates.html page as combined files
                combinedFile = new FileCombiner.CombinedFile( "text/html" );
                // The templates configuration page is served as its own combined HTML file, named
                // after the page.
                combinedFile.add( getClass(), "/com/inet/helpdesk/config/pages/configuration.templates.html" );
                spm.register( CombinedFileDescription.class,
                              new CombinedFileDescription( "remotegui", "configuration.templates.html", combinedFile ) );

                spm.register( PWAPromptFilter.class, new PWAPromptFilterSupporter() );

                // Nested inside the remotegui block, so these users and groups scripts, dialogs
                // and service methods appear only when both remotegui and usersandgroupsmanager
                // are loaded.
                spm.runIfPluginLoaded( "usersandgroupsmanager", () -> new Executable()
                {
                    @Override
                    public void execute()
                    {
                        // This combinedFile is local to the nested Executable and separate from
                        // the one of the enclosing block. The renderer and my-resources menu
                        // scripts and their messages go into remotegui.lib.js.
                        FileCombiner.CombinedFile combinedFile = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
                        combinedFile.add( getClass(), "/com/inet/helpdesk/usersandgroups/ui/js/renderer.js" );
                        combinedFile.add( getClass(), "/com/inet/helpdesk/usersandgroups/ui/js/myresourcesmenu.js" );
                        combinedFile.addMessages( new I18nMessages(
                                                                    "com.inet.helpdesk.usersandgroups.ui.i18n.ClientResources",
                                                                    this ) );

                        spm.register( CombinedFileDescription.class,
                                      new CombinedFileDescription( "remotegui", 200, "remotegui.lib.js", combinedFile ) );

                        // Seven scripts for the move, deactivation, deletion, reactivation, GUI
                        // preference, reports and effective actions parts, together with the field
                        // display name messages, form usersandgroupsmanager.js.
                        combinedFile = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
                        combinedFile.add( getClass(),
                                          "/com/inet/helpdesk/usersandgroups/ui/js/resourceticketmovedialog.js" );
                        combinedFile.add( getClass(),
                                          "/com/inet/helpdesk/usersandgroups/ui/js/predeactivationhandler.js" );
                        combinedFile.add( getClass(),
                                          "/com/inet/helpdesk/usersandgroups/ui/js/predeletionhandler.js" );
                        combinedFile.add( getClass(),
                                          "/com/inet/helpdesk/usersandgroups/ui/js/prereactivationhandler.js" );
                        combinedFile.add( getClass(),
                                          "/com/inet/helpdesk/usersandgroups/ui/js/setdefaultguipreferencesaction.js" );
                        combinedFile.add( getClass(),
                                          "/com/inet/helpdesk/usersandgroups/ui/js/usersandgroupsreports.js" );
                        combinedFile.add( getClass(),
                                          "/com/inet/helpdesk/usersandgroups/ui/js/effectiveactionscontroller.js" );
                        combinedFile.addMessages( HDFieldDisplayNameProvider.MSG );

                        spm.register( CombinedFileDescription.class,
                                      new CombinedFileDescription( "remotegui", 200, "usersandgroupsmanager.js", combinedFile ) );

                        // Each dialog's HTML is its own combined file typed text/html with UTF-8,
                        // while the configuration pages in this class use plain text/html. Both
                        // dialogs pass the value 100.
                        final FileCombiner.CombinedFile effectiveActionsDialogHtml = new FileCombiner.CombinedFile(
                                "text/html; charset=utf-8" );
                        effectiveActionsDialogHtml.add( getClass(),
                                                        "/com/inet/helpdesk/usersandgroups/ui/client/effectiveactionsdialog.html" );
                        spm.register( CombinedFileDescription.class,
                                      new CombinedFileDescription( "remotegui", 100, "effectiveactionsdialog.html",
                                                                   effectiveActionsDialogHtml ) );

                        final FileCombiner.CombinedFile myResourcesDialogHtml = new FileCombiner.CombinedFile(
                                "text/html; charset=utf-8" );
                        myResourcesDialogHtml.add( getClass(),
                                                   "/com/inet/helpdesk/usersandgroups/ui/client/myresourcesdialog.html" );
                        spm.register( CombinedFileDescription.class,
                                      new CombinedFileDescription( "remotegui", 100, "myresourcesdialog.html", myResourcesDialogHtml ) );

                        // Five service methods are registered under ServiceMethod alongside the
                        // scripts above: effective actions, writable resources, updating own
                        // resources, resources with tickets and resources with inactive
                        // descendants.
                        spm.register( ServiceMethod.class, new EffectiveActionsHandler() );
                        spm.register( ServiceMethod.class, new HasWritableResourcesHandler() );
                        spm.register( ServiceMethod.class, new UpdateMyResourcesHandler() );
                        spm.register( ServiceMethod.class, new ResourceHasTicketsHandler() );
                        spm.register( ServiceMethod.class, new ResourceHasInactiveDescendantsHandler() );
                    }
                } );

                // Also nested in the remotegui block: the auto text and mail template pages and
                // scripts need both remotegui and configuration loaded.
                spm.runIfPluginLoaded( "configuration", () -> new Executable()
                {
                    @Override
                    public void execute()
                    {
                        // Each auto text page is a separate HTML file. The list script and the
                        // edit script share one bundle appended to configAppExtras.js.
                        FileCombiner.CombinedFile combinedFile = new FileCombiner.CombinedFile( "text/html" );
                        combinedFile.add( getClass(), "/com/inet/helpdesk/config/autotext/configuration.autotext.html" );
                        spm.register( CombinedFileDescription.class,
                                      new CombinedFileDescription( "remotegui", "configuration.autotext.html", combinedFile ) );
                        combinedFile = new FileCombiner.CombinedFile( "text/html" );
                        combinedFile.add( getClass(), "/com/inet/helpdesk/config/autotext/configuration.autotext.edit.html" );
                        spm.register( CombinedFileDescription.class,
                                      new CombinedFileDescription( "remotegui", "configuration.autotext.edit.html", combinedFile ) );
                        // source for auto text
                        combinedFile = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
                        combinedFile.add( getClass(), "/com/inet/helpdesk/config/autotext/configuration.autotext.js" );
                        combinedFile.add( getClass(), "/com/inet/helpdesk/config/autotext/configuration.autotext.edit.js" );
                        spm.register( CombinedFileDescription.class,
                                      new CombinedFileDescription( "remotegui", "configAppExtras.js", combinedFile ) );

                        // configuration.mailtemplates.html (settings)
                        combinedFile = new FileCombiner.CombinedFile( "text/html" );
                        // The mail template pages follow the auto text pattern: one HTML file for
                        // the settings, one for the editor, and one shared script bundle for
                        // configAppExtras.js.
                        combinedFile.add( getClass(), "/com/inet/helpdesk/config/mailtemplates/configuration.mailtemplates.html" );
                        spm.register( CombinedFileDescription.class,
                                      new CombinedFileDescription( "remotegui", "configuration.mailtemplates.html", combinedFile ) );

                        // configuration.mailtemplates.html (editor)
                        combinedFile = new FileCombiner.CombinedFile( "text/html" );
                        combinedFile.add( getClass(), "/com/inet/helpdesk/config/mailtemplates/configuration.mailtemplates.edit.html" );
                        spm.register( CombinedFileDescription.class,
                                      new CombinedFileDescription( "remotegui", "configuration.mailtemplates.edit.html", combinedFile ) );

                        // source for mail templates
                        combinedFile = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
                        combinedFile.add( getClass(), "/com/inet/helpdesk/config/mailtemplates/configuration.mailtemplates.js" );
                        combinedFile.add( getClass(), "/com/inet/helpdesk/config/mailtemplates/configuration.mailtemplates.edit.js" );
                        spm.register( CombinedFileDescription.class,
                                      new CombinedFileDescription( "remotegui", "configAppExtras.js", combinedFile ) );
                    }
                } );

                // LESS sources for attachment display, auto texts and mail templates are
                // registered only when theme is also loaded. The CSS files of the same names go
                // into defaulttheme.css below whether or not theme is loaded.
                spm.runIfPluginLoaded( "theme", () -> new Executable()
                {
                    @Override
                    public void execute()
                    {
                        spm.register( ThemeResource.class,
                                      new ThemeResource( "remotegui",
                                                         getClass()
                                                         .getResource( "/com/inet/helpdesk/attachmentdisplay/css/attachmentdisplay.less" ) ) );

                        spm.register( ThemeResource.class,
                                      new ThemeResource( "remotegui", getClass()
                                                         .getResource( "/com/inet/helpdesk/config/autotext/css/autotext.less" ) ) );
                        spm.register( ThemeResource.class,
                                      new ThemeResource( "remotegui", getClass()
                                                         .getResource( "/com/inet/helpdesk/config/autotext/css/autotext-sprites.less" ) ) );

                        spm.register( ThemeResource.class,
                                      new ThemeResource( "remotegui", getClass()
                                                         .getResource( "/com/inet/helpdesk/config/mailtemplates/css/mailtemplates.less" ) ) );
                        spm.register( ThemeResource.class,
                                      new ThemeResource( "remotegui", getClass()
                                                         .getResource( "/com/inet/helpdesk/config/mailtemplates/css/mailtemplates-sprites.less" ) ) );
                    }
                } );
            }
        } );

        // touch the template definition permission so that it is created
        HdPermissions.TEMPLATE_DEFINITION.getKey();

        // HTTP Filter for the help desk
        spm.register( Filter.class, new HelpDeskRequestFilter() );

        // add the icons and images for the theme
        spm.runIfPluginLoaded( "theme", () -> new Executable()
        {
            @Override
            public void execute()
            {
                // Any Throwable raised while registering the theme resources is logged and kept
                // inside this Executable, so it does not abort the registrations that follow.
                try
                {
                    HelpDeskThemeService.registerResources( spm );
                }
                catch( Throwable e )
                {
                    HDLogger.error( e );
                }
            }
        } );

        // default theme CSS of the help desk
        FileCombiner.CombinedFile cssFile = new FileCombiner.CombinedFile( "text/css; charset=utf-8" );
        // defaulttheme.css combines the help desk's own style sheets with those for attachment
        // display, auto texts, mail templates, ticket field settings and the top tickets dashboard
        // widget, whether or not the plugins behind those features are loaded.
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", 100, "defaulttheme.css", cssFile ) );
        cssFile.add( getClass(), "/com/inet/helpdesk/theme/css/helpdeskremote.css" );
        cssFile.add( getClass(), "/com/inet/helpdesk/theme/css/helpdeskremote_sprites.css" );
        cssFile.add( getClass(), "/com/inet/helpdesk/attachmentdisplay/css/attachmentdisplay.css" );
        cssFile.add( getClass(), "/com/inet/helpdesk/config/autotext/css/autotext.css" );
        cssFile.add( getClass(), "/com/inet/helpdesk/config/autotext/css/autotext-sprites.css" );
        cssFile.add( getClass(), "/com/inet/helpdesk/config/mailtemplates/css/mailtemplates.css" );
        cssFile.add( getClass(), "/com/inet/helpdesk/config/mailtemplates/css/mailtemplates-sprites.css" );
        cssFile.add( getClass(), "/com/inet/helpdesk/ticketfieldsettings/config/css/ticketfields-sprites.css" );
        cssFile.add( getClass(), "/com/inet/helpdesk/dashboard/client/css/dashboard-widget-top-x-tickets.css" );

        ConfigurationManager.getInstance().addConfigurationMigrator( new TicketIdUidConfigMigrator() );
        ConfigurationManager.getInstance().addConfigurationMigrator( new EmailAccountIdConfigMigrator() );
        ConfigurationManager.getInstance().addConfigurationMigrator( new LogoFileMigrator() );
        // Moves one bit of the client start option into the mail sender order and then clears that
        // bit. For example, "268435461" (0x10000005) sets the sender order to "04" and is
        // rewritten as "5", while "5" leaves the sender order alone and is stored again as "5".
        // Because the bit is already clear after the first run, running the migrator again changes
        // nothing.
        ConfigurationManager.getInstance().addConfigurationMigrator( new ConfigurationMigrator()
        {
            @Override
            public void migrate( Configuration config )
            {
                // if the flag 0x10000000 is set in the client start option, the mail sender order becomes "04"
                String clientStartOption = config.get( HDConfigKeys.CLIENT_START_OPTION );
                // Integer.valueOf parses the stored text, so the option must hold a decimal
                // integer within int range, or a NumberFormatException is thrown.
                Integer clientStartOptionInt = Integer.valueOf( clientStartOption );
                // 268435456 is 0x10000000. The mask 0xEFFFFFFF used below is the same bit
                // inverted; as an int literal it is negative, and ANDing with it keeps every other
                // bit, the sign bit included.
                boolean isSupported = ( clientStartOptionInt.intValue() & 268435456 ) != 0;
                if( isSupported )
                {
                    // Whenever the bit is set, an existing sender order value is overwritten.
                    config.put( HDConfigKeys.MAIL_SENDER_ORDER, "04" );
                }
                // clear the flag 0x10000000
                config.put( HDConfigKeys.CLIENT_START_OPTION, "" + ( clientStartOptionInt.intValue() & 0xEFFFFFFF ) );
            }
        } );
        ConfigurationManager.getInstance().addConfigurationMigrator( new EnduserEmailFilterMigrator() );
        ConfigurationManager.getInstance().addConfigurationMigrator( new ReadFollowUpStatusMigrator() );

        StatusAndItilChangeTrigger.registerTriggerAsListener( spm );

        // The older server code (the desktop client's commands, its processing, the timer) writes tickets itself and
        // tells this listener: each ticket goes through the ticket manager's path for changes made in the datastore,
        // which clears its cache, updates the search index and sends the ticket event.
        spm.register( TicketDataChangeListener.class, new TicketDataChangeListener()
        {
            @Override
            public void ticketsAdded( List<Integer> ticketIDs )
            {
                // Added tickets take the creation path of the backdoor, while changed tickets take
                // the update path, and both then update the search index and send the event.
                handOn( ticketIDs, true );
            }

            @Override
            public void ticketsChanged( List<Integer> ticketIDs )
            {
                handOn( ticketIDs, false );
            }

            @Override
            public void ticketsWillChange( List<Integer> ticketIDs )
            {
                // the state before the change is the one that the ticket manager holds until ticketsChanged
            }

            /**
             * The command server's threads have no user: the system answers for their changes, as for the timer's.
             */
            private void handOn( List<Integer> ticketIDs, boolean added )
            {
                // The privileged scope is opened only when the current thread has no user.
                // Otherwise the resource is null, which try-with-resources accepts without calling
                // close, and the existing user stays responsible for the change.
                try( UserAccountScope scope = UserManager.getInstance().getCurrentUserAccountID() == null ? UserAccountScope.createPrivileged() : null )
                {
                    // IDs are handled in list order. An SQLException from one ticket leaves the
                    // loop, so the IDs after it are not processed, and the error is only logged.
                    for( Integer id : ticketIDs )
                    {
                        if( added )
                        {
                            // An added ticket is announced without first being read back. A
                            // changed ticket is updated only when the system reader finds it.
                            TicketManipulatorBackdoor.getBackdoor().notifyNewTicketCreatedUpdateSearchIndexAfterwardsAndSendEvent( id );
                        }
                        else if( TicketManager.getReaderForSystem().getTicket( id ) != null ) // a new ticket's first step is written before its ticket
                        {
                            TicketManipulatorBackdoor.getBackdoor().updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent( id, () -> null );
                        }
                    }
                }
                catch( SQLException e )
                {
                    HDLogger.error( e );
                }
            }
        } );

        // When a connection is created, TicketManager.getReader() is called and its result
        // discarded, so the reader is obtained as soon as a connection exists.
        spm.register( ConnectionCreationListener.class, (ConnectionCreationListener)( ) -> TicketManager.getReader() );
        this.defaultValueManagerImpl = new DefaultValueManagerImpl();
        spm.register( DefaultValuesManager.class, defaultValueManagerImpl );
        spm.register( MandatoryFieldsManager.class, new MandatoryFieldsManagerImpl() );

        //User and group fields and types
        HDUsersAndGroups.getUserFieldsForRegistration().forEach( field -> spm.register( UserField.class, field ) );
        // User fields, group fields, field-to-group-type associations, group type definitions and
        // predefined groups all come from HDUsersAndGroups and are registered one by one under
        // their plugin types.
        HDUsersAndGroups.getGroupFieldsForRegistration().forEach( field -> spm.register( UserGroupField.class, field ) );
        HDUsersAndGroups.getFieldAndGroupTypeAssociationsForRegistration()
                .forEach( entry -> spm.register( FieldAndGroupTypeAssociation.class, entry ) );
        HDUsersAndGroups.getGroupTypeDefinitionsForRegistration().forEach( def -> spm.register( GroupTypeDef.class, def ) );
        HDUsersAndGroups.getPredefinedUserGroupsForRegistration()
                .forEach( group -> spm.register( PredefinedUserGroup.class, group ) );

        // When a connection is created, both the standard and the recovery-enabled user manager
        // and group manager are notified, each only if it implements ConnectionCreationListener.
        spm.register( ConnectionCreationListener.class, (ConnectionCreationListener)( ) -> {
            final BiConsumer<Object, Object> notifyManagers = ( manager, recEnabledManager ) -> {
                if( manager instanceof ConnectionCreationListener )
                {
                    ( (ConnectionCreationListener)manager ).connectionCreated();
                }
                // The recovery-enabled instance is skipped when it is the very same object as the
                // standard one, so a shared manager is notified once. If the two are different
                // objects, each one that implements the interface is notified.
                if( recEnabledManager != manager )
                {
                    if( recEnabledManager instanceof ConnectionCreationListener )
                    {
                        ( (ConnectionCreationListener)recEnabledManager ).connectionCreated();
                    }
                }
            };

            notifyManagers.accept( UserManager.getInstance(), UserManager.getRecoveryEnabledInstance() );
            notifyManagers.accept( UserGroupManager.getInstance(),
                                   UserGroupManager.getRecoveryEnabledInstance() );
        } );

        spm.register( Filter.class, new LocaleFilter() );
        spm.register( UserManagerFactory.class, new HelpDeskUserManagerFactory() );
        spm.register( UserGroupManagerFactory.class, new HelpDeskUserGroupManagerFactory() );

        // user handling
        spm.register( UserSearchFilter.class, new UserSearchFilterHD() );
        spm.register( UserOrGroupFilter.class, new DispatcherUserFilter() );
        spm.register( UserOrGroupFilter.class, new EndUserFilter() );
        spm.register( UserOrGroupFilter.class, new NamedUserFilter() );
        spm.register( UserOrGroupFilter.class, new ResourceGroupsFilter() );
        spm.register( UserOrGroupFilter.class, new SupporterUserFilter() );

        spm.runIfPluginLoaded( "collaboration", () -> new Executable()
        {
            @Override
            public void execute()
            {
                spm.register( BotCommand.class, new TicketInfoBotCommand() );
                spm.register( BotCommand.class, new TicketSearchBotCommand() );
                TicketCreationMultiCommand multiCommand = new TicketCreationMultiCommand();
                spm.register( BotCommand.class, multiCommand );
            }
        } );

        // optimize text with the help of AI
        spm.runIfPluginLoaded( "ai", () -> new Executable()
        {
            @Override
            public void execute()
            {
                spm.register( ServiceMethod.class, new GetRewriteTextWithAI() );
            }
        } );

        // add DynamicExtensions (like FieldDefinition)
        DynamicExtensionManager dem = DynamicExtensionManager.getInstance();

        // Several user fields below are registered together with a ticket field definition for the
        // ticket owner, and each of those definitions is given the same user field object.
        dem.register( FieldDefinition.class, new ImportedHintUserFieldDefinition( "user.masterdata", 0 ) );

        // The empty anonymous subclass gives this definition a class of its own. The same instance
        // is passed to the ticket owner location definition.
        LocationUserFieldDefinition location = new LocationUserFieldDefinition( 120 )
        {
        };
        dem.register( FieldDefinition.class, location );
        dem.register( TicketFieldDefinition.class, new TicketFieldDefinitionTicketOwnerLocationId( location, 350 ) );
        dem.register( TicketFieldDefinition.class, new TicketFieldDefinitionTicketOwnerLocationInfo( 470 ) );
        UserClassUserFieldDefinition usergroupID = new UserClassUserFieldDefinition( 125 )
        {
        };
        dem.register( FieldDefinition.class, usergroupID );
        dem.register( TicketFieldDefinition.class, new TicketFieldDefinitionTicketOwnerGroupId( usergroupID, 320 ) );
        // Room and cost centre override isBatchEditable to return true. The computer name and
        // client details fields do not override it.
        StringUserFieldDefinition room = new HDStringUserFieldDefinition( "user.masterdata", 140, HDUsersAndGroups.FIELD_ROOM )
        {
            @Override
            public boolean isBatchEditable()
            {
                return true;
            }
        };
        dem.register( FieldDefinition.class, room );
        // The cast chooses the constructor that takes a user field definition. The three owner
        // definitions built this way (room, computer name, cost centre) all pass false as the last
        // argument.
        dem.register( TicketFieldDefinition.class, new AbstractTicketFieldDefinitionForTicketOwner( (UserFieldDefinition)room, 380, false )
        {
        } );
        LanguageUserFieldDefinition language = new LanguageUserFieldDefinition( 170 );
        dem.register( FieldDefinition.class, language );
        dem.register( TicketFieldDefinition.class, new TicketFieldDefinitionTicketOwnerLanguage( language, 390 )
        {
        } );
        // The instance initializer makes the field read-only for everyone when it is built.
        // getFieldValue copies the definition's enabled state onto each value it returns, so while
        // the field is disabled its values are disabled too.
        StringUserFieldDefinition computername = new HDStringUserFieldDefinition( "user.masterdata", 201, HDUsersAndGroups.FIELD_COMPUTER_NAME )
        {
            {
                setEditability( UF_Editability.READ_ONLY_FOR_ALL );
            }

            @Override
            public FieldValue getFieldValue( UserAccount userAccount )
            {
                FieldValue fieldValue = super.getFieldValue( userAccount );
                fieldValue.setEnabled( isEnabled() );
                return fieldValue;
            }

        };
        dem.register( FieldDefinition.class, computername );
        dem.register( TicketFieldDefinition.class, new AbstractTicketFieldDefinitionForTicketOwner( (UserFieldDefinition)computername, 460, false )
        {
        } );
        StringUserFieldDefinition costCenter = new HDStringUserFieldDefinition( "user.masterdata", 180, HDUsersAndGroups.FIELD_COST_CENTRE )
        {
            @Override
            public boolean isBatchEditable()
            {
                return true;
            }
        };
        dem.register( FieldDefinition.class, costCenter );
        dem.register( TicketFieldDefinition.class, new AbstractTicketFieldDefinitionForTicketOwner( (UserFieldDefinition)costCenter, 370, false )
        {
        } );

        // The lump sum hint is read from the display name messages under the key
        // field.lumpsum.hint each time getHint is called. The three lump sum fields after it share
        // the same panel key.
        dem.register( FieldDefinition.class, new HintUserFieldDefinition( LumpSumUserFieldPanelDefinition.FIELD_PANEL_KEY, 1 )
        {
            @Override
            public String getHint()
            {
                return HDFieldDisplayNameProvider.MSG.getMsg( "field.lumpsum.hint" );
            }
        } );
        dem.register( FieldDefinition.class, new LumpSumUserFieldDefinition( LumpSumUserFieldPanelDefinition.FIELD_PANEL_KEY,
                                                                             HDUsersAndGroups.FIELD_LUMP_SUM_1, 310 ) );
        dem.register( FieldDefinition.class, new LumpSumUserFieldDefinition( LumpSumUserFieldPanelDefinition.FIELD_PANEL_KEY,
                                                                             HDUsersAndGroups.FIELD_LUMP_SUM_2, 320 ) );
        dem.register( FieldDefinition.class, new LumpSumUserFieldDefinition( LumpSumUserFieldPanelDefinition.FIELD_PANEL_KEY,
                                                                             HDUsersAndGroups.FIELD_LUMP_SUM_3, 330 ) );

        // Client details follow the computer name pattern: read-only for everyone, with the
        // enabled state copied onto each returned value.
        dem.register( FieldDefinition.class,
                      new HDStringUserFieldDefinition( "user.masterdata", 202, HDUsersAndGroups.FIELD_CLIENT_DETAILS )
                      {
                          {
                              setEditability( UF_Editability.READ_ONLY_FOR_ALL );
                          }

                          @Override
                          public FieldValue getFieldValue( UserAccount userAccount )
                          {
                              FieldValue fieldValue = super.getFieldValue( userAccount );
                              fieldValue.setEnabled( isEnabled() );
                              return fieldValue;
                          }
                      } );

        // The import name field is read-only and has COMPLETELY_HIDDEN visibility.
        dem.register( FieldDefinition.class, new ImportNameUserFieldDefinition( "user.masterdata", 203, HDUsersAndGroups.FIELD_IMPORT_NAME )
        {
            {
                setEditability( UF_Editability.READ_ONLY_FOR_ALL );
                setVisibility( UF_Visibility.COMPLETELY_HIDDEN );
            }
        } );

        // With fieldsettings loaded, this adds the user field configuration, a settings manager
        // factory that builds a new UserFieldSettingManagerHD on each call, the SQL select value
        // provider and the ticket field settings renderer. The structure provider instance is
        // shared with the property extension.
        spm.runIfPluginLoaded( "fieldsettings", () -> new Executable()
        {
            @Override
            public void execute()
            {
                HDUserFieldsConfigStructureProvider structureProvider = new HDUserFieldsConfigStructureProvider();
                spm.register( ConfigStructureProvider.class, structureProvider );
                spm.register( UserFieldSettingsPropertyExtension.class, new HDUserFieldSettingPropertyExtension( structureProvider ) );
                spm.register( UserFieldSettingsManagerFactory.class, (UserFieldSettingsManagerFactory)( ) -> new UserFieldSettingManagerHD() );

                spm.register( FieldSettingsSelectValueProvider.class, new SqlQuerySelectValueProvider() );

                // ticket field settings renderer and translations
                FileCombiner.CombinedFile combinedFile = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
                combinedFile.add( getClass(),
                                  "/com/inet/helpdesk/core/ticketfieldsettings/config/js/TicketFieldSettingsPropertyRenderer.js" );
                combinedFile.addMessages( TicketFieldSettingsManager.MSG );
                spm.register( CombinedFileDescription.class,
                              new CombinedFileDescription( "remotegui", "configAppExtras.js", combinedFile ) );

                // The LESS source for the ticket field icons needs theme as well; the matching CSS
                // is always part of defaulttheme.css.
                spm.runIfPluginLoaded( "theme", () -> new Executable()
                {
                    @Override
                    public void execute()
                    {
                        spm.register( ThemeResource.class,
                                      new ThemeResource( "remotegui", getClass().getResource(
                                                                                              "/com/inet/helpdesk/core/ticketfieldsettings/config/css/ticketfields-sprites.less" ) ) );
                    }

                } );
            }
        } );

        spm.register( StatisticalUserDetails.class, new NamedUserDetails() );
        spm.register( StatisticalUserDetails.class, new MaxUserDetails() );

        // add panels and fields for panels
        spm.register( FieldPanelDefinition.class, new LumpSumUserFieldPanelDefinition( UserAccountType.Standard ) );
        // Lump sum panels are registered for standard and guest accounts only.
        spm.register( FieldPanelDefinition.class, new LumpSumUserFieldPanelDefinition( UserAccountType.Guest ) );

        // Resource panels for standard, guest and master accounts, each paired below with a
        // memberships field on that panel's key.
        spm.register( FieldPanelDefinition.class, new ResourcesStandardUserFieldPanelDefinition() );
        spm.register( FieldPanelDefinition.class, new ResourcesGuestFieldPanelDefinition() );
        spm.register( FieldPanelDefinition.class, new ResourcesMasterFieldPanelDefinition() );

        // The three memberships fields differ only in their panel key. Each uses the resource
        // group type, the option "resourcesonly" and a field name made of fieldtype_members plus
        // the resource type name.
        dem.register( FieldDefinition.class,
                      new MembershipsUserFieldDefinition( ResourcesStandardUserFieldPanelDefinition.FIELD_GROUP_KEY,
                                                          "fieldtype_members" + HDUsersAndGroups.RESOURCE.getName(),
                                                          HDUsersAndGroups.RESOURCE, "resourcesonly", 100 ) );
        dem.register( FieldDefinition.class,
                      new MembershipsUserFieldDefinition( ResourcesGuestFieldPanelDefinition.FIELD_GROUP_KEY,
                                                          "fieldtype_members" + HDUsersAndGroups.RESOURCE.getName(),
                                                          HDUsersAndGroups.RESOURCE, "resourcesonly", 100 ) );
        dem.register( FieldDefinition.class,
                      new MembershipsUserFieldDefinition( ResourcesMasterFieldPanelDefinition.FIELD_GROUP_KEY,
                                                          "fieldtype_members" + HDUsersAndGroups.RESOURCE.getName(),
                                                          HDUsersAndGroups.RESOURCE, "resourcesonly", 100 ) );
        dem.register( FieldDefinition.class, new AllowedActionsUserFieldDefinition() );
        spm.register( FieldPanelDefinition.class, new AllowedActionsFieldPanelDefinition( UserAccountType.Standard ) );
        spm.register( FieldPanelDefinition.class, new AllowedActionsFieldPanelDefinition( UserAccountType.Guest ) );

        // Allowed actions panels for group types pass 505 for the all-users, standard and auth
        // types and 205 for supporters, end users and resources.
        dem.register( FieldDefinition.class, new AllowedActionsGroupFieldDefinition() );
        spm.register( FieldPanelDefinition.class,
                      new AllowedActionsFieldPanelDefinition( UsersAndGroups.GROUPTYPE_ALLUSERS, 505 ) );
        spm.register( FieldPanelDefinition.class,
                      new AllowedActionsFieldPanelDefinition( UsersAndGroups.GROUPTYPE_STANDARD, 505 ) );
        spm.register( FieldPanelDefinition.class,
                      new AllowedActionsFieldPanelDefinition( UsersAndGroups.GROUPTYPE_AUTH, 505 ) );

        // panels for the permissions
        spm.register( FieldPanelDefinition.class,
                      new AllowedActionsFieldPanelDefinition( HDUsersAndGroups.GROUPTYPE_SUPPORTERS, 205 ) );
        spm.register( FieldPanelDefinition.class,
                      new AllowedActionsFieldPanelDefinition( HDUsersAndGroups.GROUPTYPE_ENDUSER, 205 ) );
        spm.register( FieldPanelDefinition.class,
                      new AllowedActionsFieldPanelDefinition( HDUsersAndGroups.RESOURCE, 205 ) );

        // Each permissions panel is paired with a PermissionGroupFieldDefinition under the same
        // panel key. Supporters and resources also get a permission patcher, end users do not.
        spm.register( FieldPanelDefinition.class,
                      new PermissionsGroupFieldPanelDefinition( HDUsersAndGroups.GROUPTYPE_SUPPORTERS,
                                                                PermissionsGroupFieldPanelDefinition.FIELD_PANEL_KEY_SUPPORTERS ) );
        dem.register( FieldDefinition.class,
                      new PermissionGroupFieldDefinition( PermissionsGroupFieldPanelDefinition.FIELD_PANEL_KEY_SUPPORTERS, "fieldtype_permission", 100 ) );
        spm.register( PermissionPatcher.class, new SupportersPermissionPatcher() );
        spm.register( FieldPanelDefinition.class,
                      new PermissionsGroupFieldPanelDefinition( HDUsersAndGroups.GROUPTYPE_ENDUSER,
                                                                PermissionsGroupFieldPanelDefinition.FIELD_PANEL_KEY_ENDUSERS ) );
        dem.register( FieldDefinition.class,
                      new PermissionGroupFieldDefinition( PermissionsGroupFieldPanelDefinition.FIELD_PANEL_KEY_ENDUSERS, "fieldtype_permission", 100 ) );
        spm.register( FieldPanelDefinition.class,
                      new PermissionsGroupFieldPanelDefinition( HDUsersAndGroups.RESOURCE,
                                                                PermissionsGroupFieldPanelDefinition.FIELD_PANEL_KEY_RESOURCES ) );
        spm.register( FieldPanelDefinition.class, new MembersResourcesGroupFieldPanelDefinition() );
        spm.register( FieldPanelDefinition.class, new GeneralResourcesGroupFieldPanelDefinition() );
        spm.register( FieldPanelDefinition.class, new NotificationSettingsResourcesGroupFieldPanelDefinition() );
        spm.register( FieldPanelDefinition.class, new WorkingHoursResourcesGroupFieldPanelDefinition() );
        spm.register( PermissionPatcher.class, new ResourcesPermissionPatcher() );
        dem.register( FieldDefinition.class,
                      new PermissionGroupFieldDefinition( PermissionsGroupFieldPanelDefinition.FIELD_PANEL_KEY_RESOURCES, "fieldtype_permission", 100 ) );

        dem.register( FieldDefinition.class,
                      new MembersGroupFieldDefinition( "resource.members",
                                                       HDUsersAndGroups.RESOURCE,
                                                       "fieldtype_members", 100 ) );
        dem.register( FieldDefinition.class, new GroupNameFieldDefinition( "resource.general", 10 ) );
        // Registers one working hours field for each of the seven DayOfWeek values, all on the
        // working hours panel.
        Arrays.stream( DayOfWeek.values() )
                .forEach( dayOfWeek -> {
                    dem.register( FieldDefinition.class,
                                  new ResHourRangeGroupFieldDefinition( WorkingHoursResourcesGroupFieldPanelDefinition.FIELD_GROUP_KEY, dayOfWeek ) );
                } );
        // The resource e-mail field overrides its label, and isAvailable ignores the given group
        // and checks only the current user's create-users permission.
        dem.register( FieldDefinition.class,
                      new EmailGroupFieldDefinition( "resource.general",
                                                     HDUsersAndGroups.RES_FIELD_EMAIL.getKey(),
                                                     15 )
                      {
                          @Override
                          public String getLabel()
                          {
                              return HDFieldDisplayNameProvider.MSG.getMsg( "field.resourceemail" );
                          }


                          /**
                           * {@inheritDoc}
                           */
                          @Override
                          public boolean isAvailable( UserGroupInfo userGroup )
                          {
                              return SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_CREATEUSERS );
                          }
                      } );
        // The parent field for resources is limited to the maximum tree level of the resource
        // group type definition.
        dem.register( FieldDefinition.class,
                      new ParentIdGroupFieldDefinition( "resource.general", "resourceparentid", 20,
                                                        HDUsersAndGroups.RESOURCE,
                                                        HDUsersAndGroups.GROUPTYPEDEF_RESOURCE.getMaxTreeLevel() )
                      {
                          @Override
                          public String getLabel()
                          {
                              return HDFieldDisplayNameProvider.MSG.getMsg( "field.resourceparent" );
                          }
                      } );
        dem.register( FieldDefinition.class, new OtherResourcesGroupFieldDefinition() );
        dem.register( FieldDefinition.class, new OtherResourcesRequiredGroupFieldDefinition() );
        // ResSettingsGroupFieldDefinition is registered three times with last arguments 1 and 2 on
        // the general panel and 4 on the notification panel, where
        // ResNotificationSettingsGroupFieldDefinition also passes 4.
        dem.register( FieldDefinition.class,
                      new ResSettingsGroupFieldDefinition( "resource.general", 30, 1 ) );
        dem.register( FieldDefinition.class,
                      new ResSettingsGroupFieldDefinition( "resource.general", 40, 2 ) );
        dem.register( FieldDefinition.class,
                      new TimerFromResSettingsGroupFieldDefinition( "resource.general", 50 ) );
        dem.register( FieldDefinition.class,
                      new CurrencyGroupFieldDefinition( "resource.general",
                                                        HDUsersAndGroups.RES_FIELD_HOURLY_RATE.getKey(),
                                                        60 )
                      {
                          @Override
                          public String getLabel()
                          {
                              return HDFieldDisplayNameProvider.MSG.getMsg( "field.resourcehourlyrate" );
                          }
                      } );
        dem.register( FieldDefinition.class, new ResourceStatusTextFieldDefinition( 62 ) );
        dem.register( FieldDefinition.class,
                      new EscalationGroupFieldDefinition( "resource.general", HDUsersAndGroups.RES_FIELD_ESC_RES_ID, 70 ) );
        dem.register( FieldDefinition.class,
                      new ResSettingsGroupFieldDefinition( "resource.notificationsettings", 20, 4 ) );
        dem.register( FieldDefinition.class,
                      new ResNotificationSettingsGroupFieldDefinition( "resource.notificationsettings", 30, 4 ) );
        // notification groups
        spm.register( NotificationGroup.class, new ResourceNotificationGroup() );
        spm.register( NotificationGroup.class, new TicketShareNotificationGroup() );
        spm.register( NotificationGroup.class, new EmailErrorNotificationGroup() );

        //Value provider
        spm.register( UserOrGroupAdditionalDetailProvider.class, new HDUserOrGroupAdditionalDetailProvider() );

        //Custom Actions
        spm.register( CustomUserAction.class, new SetAsDefaultGUIPreferencesCustomUserAction() );
        spm.register( CustomUserAction.class, new ResetAndSetAsDefaultGUIPreferencesCustomUserAction() );

        spm.register( LoginListener.class, new ComputerNameSetter() );

        // ticket managing
        Tickets.registerListener();
        // Ticket attributes and fields go to the plugin manager and ticket field definitions to
        // DynamicExtensionManager, the same split used for the user fields above.
        Tickets.getAttributesForRegistration().forEach( att -> spm.register( TicketAttribute.class, att ) );
        Tickets.getFieldsForRegistration().forEach( field -> spm.register( TicketField.class, field ) );
        Tickets.getFieldDefinitionsForRegistration()
                .forEach( fieldDefinition -> DynamicExtensionManager.getInstance()
                        .register( TicketFieldDefinition.class, fieldDefinition ) );
        // Step attributes and fields come from ReaStepVO and are registered one by one.
        ReaStepVO.getAttributesForRegistration().forEach( att -> spm.register( ReaStepAttribute.class, att ) );
        ReaStepVO.getFieldsForRegistration().forEach( field -> spm.register( ReaStepField.class, field ) );
        // init checks every ExtArg registered by this point that is neither an enum nor a
        // NonJsonizableExtArg, to make sure its value type declares its own hashCode and equals.
        // The unbundle argument is registered here too, separately from its factory.
        ExtensionArguments.getExtArgsForRegistration()
                .forEach( extArg -> spm.register( ExtensionArguments.ExtArg.class, extArg ) );
        spm.register( ExtensionArguments.ExtArg.class, UnbundleTicketActionExtensionFactory.EXTARG_UNBUNDLE_TICKETS );
        SearchTagTicketTags.getTagsForRegistration().forEach( tag -> spm.register( SearchTagTicketTags.TicketTag.class, tag ) );
        // Two pluggable search tags for additional access, one for groups and one for users.
        spm.register( PluggableTicketSearchTag.class, new AccessSearchTag( "additionalAccessGroups", Type.group ) );
        spm.register( PluggableTicketSearchTag.class, new AccessSearchTag( "additionalAccessUsers", Type.user ) );

        // The mail-related action extension factories are registered a few lines further down,
        // after the auto text manager and the creation extensions.
        spm.register( TicketActionExtensionFactory.class, new EscalateOrAuthorizeTicketActionExtensionFactory() );
        spm.register( TicketActionExtensionFactory.class, new BundleTicketActionExtensionFactory() );
        spm.register( TicketActionExtensionFactory.class, new UnbundleTicketActionExtensionFactory() );
        spm.register( TicketActionExtensionFactory.class, new ReactivateTicketActionExtensionFactory() );
        spm.register( TicketActionExtensionFactory.class, new AppointmentTimeActionExtensionFactory() );
        spm.register( TicketActionExtensionFactory.class, new UpdateReaStepTextExtensionFactory() );
        spm.register( TicketActionExtensionFactory.class, new DeadlineMahnenTicketActionExtensionFactory() );
        spm.register( TicketActionExtensionFactory.class, new CloseTicketActionExtensionFactory() );
        spm.register( TicketActionExtensionFactory.class, new ReopenTicketActionExtensionFactory() );
        spm.register( TicketActionExtensionFactory.class, new DuplicatedContentExtensionFactory() );
        spm.register( AutoTextManager.class, new AutoTextManager() );
        // One deadline extension instance serves both ticket creation and ticket data updates.
        DeadlineUpdateExtensionFactory deadlineUpdateExtensionFactory = new DeadlineUpdateExtensionFactory();
        spm.register( CreateTicketExtensionFactory.class, deadlineUpdateExtensionFactory );
        spm.register( UpdateTicketDataExtension.class, deadlineUpdateExtensionFactory );
        spm.register( CreateTicketExtensionFactory.class, new CreateTicketFromMailExtension() );
        spm.register( TicketActionExtensionFactory.class, new TMReceivedMailActionExtensionFactory() );
        spm.register( TicketActionExtensionFactory.class, new EmailAnswerActionExtensionFactory() );
        spm.register( TicketActionExtensionFactory.class, new AutoMailActionExtensionFactory() );

        // Wraps the ticket manager's veto: the type is TicketManagerVetoPower.TYPE, and each check
        // calls TicketManager.getVetoPower() again, so the answer always comes from the ticket
        // manager at call time.
        spm.register( VetoPower.class, new VetoPower()
        {
            @Override
            public @Nonnull VetoType getType()
            {
                return TicketManagerVetoPower.TYPE;
            }

            @Override
            public VetoSemaphore checkForVeto()
            {
                return TicketManager.getVetoPower().checkForVeto();
            }
        } );

        spm.register( TicketManagerFactory.class, new TicketManagerFactoryImpl() );
        // Delegates to the static cleanup defined near the top of the class.
        spm.register( UserEventListener.class, new UserEventAdapter()
        {
            @Override
            public void userAccountBeforeDeleted( @Nonnull UserAccount userAccount )
            {
                REMOVE_USERREFERENCES_ON_DELETE.userAccountBeforeDeleted( userAccount );
            }

        } );

        // One ITIL link manager is registered under ItilLinkManager and as a
        // ConnectionCreationListener. The sub-view listener below is attached to this object, and
        // init adds a count listener to the instance it looks up.
        ItilLinkManagerImpl itilLinkManager = new ItilLinkManagerImpl();
        spm.register( ItilLinkManager.class, itilLinkManager );
        spm.register( ConnectionCreationListener.class, itilLinkManager );

        // user field for the ticket views client settings
        spm.register( UserGroupField.class, UserFieldsWithClientSettings.USER_FIELDS_WITH_CLIENT_SETTINGS );
        // The client settings field is associated with both the all-users and the standard group
        // types, each through a set that holds just that field's key.
        spm.register( FieldAndGroupTypeAssociation.class,
                      new FieldAndGroupTypeAssociation( UsersAndGroups.GROUPTYPE_ALLUSERS,
                                                        new HashSet<>(
                                                                       Arrays.asList( UserFieldsWithClientSettings.USER_FIELDS_WITH_CLIENT_SETTINGS.getKey() ) ) ) );
        spm.register( FieldAndGroupTypeAssociation.class,
                      new FieldAndGroupTypeAssociation( UsersAndGroups.GROUPTYPE_STANDARD,
                                                        new HashSet<>(
                                                                       Arrays.asList( UserFieldsWithClientSettings.USER_FIELDS_WITH_CLIENT_SETTINGS.getKey() ) ) ) );

        spm.register( UserFieldsWithClientSettings.class, new UserFieldsWithClientSettingsForTicketList() );

        // DefaultValueInitializer also waits for a created connection.
        spm.register( ConnectionCreationListener.class, new DefaultValueInitializer() );

        // ticket views
        spm.register( TicketViewManager.class, new TicketViewManagerImpl() );
        // kanban
        spm.register( KanbanService.class, new KanbanServiceImpl() );
        spm.register( KanbanTypeProvider.class, new FieldBasedKanbanTypeProvider() );
        // userfields
        spm.register( UserField.class, TicketViewManager.TICKET_VIEW_USERFIELD );
        spm.register( UserField.class, TicketViewManager.TICKET_VIEW_VISIBILITY );
        spm.register( UserGroupField.class, TicketViewManager.GLOBAL_TICKET_VIEW );
        // field association for the global ticket views
        spm.register( FieldAndGroupTypeAssociation.class,
                      new FieldAndGroupTypeAssociation( UsersAndGroups.GROUPTYPE_ALLUSERS,
                                                        new String[]{ TicketViewManager.GLOBAL_TICKET_VIEW.getKey() } ) );

        // Further ticket event listeners: ticket views, event log, ITIL, and the timeline handler,
        // which is the same object registered as TimelineDataHandler earlier.
        spm.register( TicketEventListener.class, TicketViewTicketEventListener.getInstance() );
        spm.register( TicketEventListener.class, new EventLogTicketEventListener() );
        spm.register( TicketEventListener.class, new ItilChangedTicketEventListener() );
        spm.register( TicketEventListener.class, this.timelineDataHandler );

        // Event log descriptions for tickets, templates and mail errors exist only with the
        // statistics plugin.
        spm.runIfPluginLoaded( "statistics", () -> new Executable()
        {
            @Override
            public void execute()
            {
                spm.register( EventLogDescription.class, new TicketEventLogDescription() );
                spm.register( EventLogDescription.class, new TemplateEventLogDescription() );
                spm.register( EventLogDescription.class, new MailErrorEventLogDescription() );
            }
        } );

        spm.register( UserGroupEventListener.class, new TicketViewGroupEventListener() );
        spm.register( UserEventListener.class, TicketViewUserEventListener.getInstance() );
        spm.register( TicketViewFactory.class, new OwnTicketViewDefinition() );
        spm.register( TicketViewFactory.class, new SupervisorTicketViewDefinition() );
        spm.register( TicketViewFactory.class, new InquiryTicketViewDefinition() );
        spm.register( TicketViewFactory.class, new OpenTicketViewDefinition() );
        spm.register( TicketViewFactory.class, new LastEditorTicketViewDefinition() );
        spm.register( TicketViewFactory.class, new SharedWithMeTicketViewDefinition() );
        spm.register( TicketViewFactory.class, new UnreadTicketViewDefinition() );
        // Sub-view groupings: singletons for resource, own resources, supervisor, priority,
        // category, ITIL and ITIL master, plus field-based groupings for classification, location
        // and identifier.
        spm.register( SubViewGroupingDefinition.class, ResourceSubViewGrouping.INSTANCE );
        spm.register( SubViewGroupingDefinition.class, MyResourceSubViewGrouping.INSTANCE );
        spm.register( SubViewGroupingDefinition.class, SupervisorSubViewGrouping.INSTANCE );
        spm.register( SubViewGroupingDefinition.class, PrioritySubViewGrouping.INSTANCE );
        spm.register( SubViewGroupingDefinition.class, CategorySubViewGrouping.INSTANCE );
        spm.register( SubViewGroupingDefinition.class, new TicketFieldSubViewGrouping( Tickets.FIELD_CLASSIFICATION_ID ) );
        spm.register( SubViewGroupingDefinition.class, new UserFieldSubViewGrouping( HDUsersAndGroups.FIELD_LOCATION_ID ) );
        spm.register( SubViewGroupingDefinition.class, ItilSubViewGrouping.INSTANCE );
        spm.register( SubViewGroupingDefinition.class, ItilMasterSubViewGrouping.INSTANCE );
        spm.register( SubViewGroupingDefinition.class, new TicketFieldSubViewGrouping( Tickets.FIELD_IDENTIFIER ) );

        // One listener is attached to both the ITIL manager and the ITIL link manager, so changes
        // to ITIL values and changes to links both reach the ITIL master sub-view grouping.
        ItilMasterSubViewGroupingEventListener itilMasterSubViewGroupingEventListener = new ItilMasterSubViewGroupingEventListener();
        ItilManager.getInstance().addDataChangeListener( itilMasterSubViewGroupingEventListener );
        itilLinkManager.registerListener( itilMasterSubViewGroupingEventListener );

        // The last four categories get their names, and the supervisor category also its
        // description, from lambdas that are evaluated only when they are called, not at
        // registration.
        spm.register( TicketViewCategory.class, new TicketViewCategory( "globalsearch" ) );
        spm.register( TicketViewCategory.class, new TicketViewCategory( "globalviews" ) );
        spm.register( TicketViewCategory.class, new TicketViewCategory( "myviews" ) );
        spm.register( TicketViewCategory.class,
                      new TicketViewCategory( "supervisor", () -> SupervisorSubViewGrouping.INSTANCE.getDisplayName(),
                                              () -> SupervisorSubViewGrouping.INSTANCE.getDescription() ) );
        spm.register( TicketViewCategory.class, new TicketViewCategory( "resourceid", () -> Tickets.FIELD_RESOURCE_GUID.getLabel() ) );
        spm.register( TicketViewCategory.class, new TicketViewCategory( "itil", () -> Tickets.FIELD_ITIL_ID.getLabel() ) );
        spm.register( TicketViewCategory.class, new TicketViewCategory( "priority", () -> Tickets.FIELD_PRIORITY_ID.getLabel() ) );

        // Initialises the timeline handler stored in the field once a connection is created.
        spm.register( ConnectionCreationListener.class, (ConnectionCreationListener)( ) -> timelineDataHandler.init() );

        // A new ReportingServerPluginRegistration performs the registration half here. init
        // creates another instance for its init half.
        new ReportingServerPluginRegistration().registerExtension( spm );

        // With webapi.core loaded, the root endpoint and the settings endpoints are registered.
        // Status, action and ticket field require CONFIGURATION; ITIL types require ITIL;
        // priority, location, category, classification and user class require TICKET_VALUES.
        spm.runIfPluginLoaded( "webapi.core", () -> new Executable()
        {
            @Override
            public void execute()
            {
                HelpDeskTicketWebAPIExtension.registerExtension( spm, new HelpDeskTicketSearchHandler() );

                spm.register( ApiEndpointRegistration.class, new ApiEndpointRegistration( HelpDeskRootEndpoint.class ) );

                spm.register( ApiEndpointRegistration.class, new HelpDeskSettingsEndpointRegistration( StatusEndpoint.class,
                                                                                                       HelpDeskSettingsEndpointRegistration.Access.CONFIGURATION ) );
                spm.register( ApiEndpointRegistration.class, new HelpDeskSettingsEndpointRegistration( PriorityEndpoint.class,
                                                                                                       HelpDeskSettingsEndpointRegistration.Access.TICKET_VALUES ) );
                spm.register( ApiEndpointRegistration.class, new HelpDeskSettingsEndpointRegistration( LocationEndpoint.class,
                                                                                                       HelpDeskSettingsEndpointRegistration.Access.TICKET_VALUES ) );
                spm.register( ApiEndpointRegistration.class, new HelpDeskSettingsEndpointRegistration( ItilTypeEndpoint.class,
                                                                                                       HelpDeskSettingsEndpointRegistration.Access.ITIL ) );
                spm.register( ApiEndpointRegistration.class,
                              new HelpDeskSettingsEndpointRegistration( CategoryEndpoint.class,
                                                                        HelpDeskSettingsEndpointRegistration.Access.TICKET_VALUES ) );
                spm.register( ApiEndpointRegistration.class,
                              new HelpDeskSettingsEndpointRegistration( ClassificationEndpoint.class,
                                                                        HelpDeskSettingsEndpointRegistration.Access.TICKET_VALUES ) );
                spm.register( ApiEndpointRegistration.class, new HelpDeskSettingsEndpointRegistration( ActionEndpoint.class,
                                                                                                       HelpDeskSettingsEndpointRegistration.Access.CONFIGURATION ) );
                spm.register( ApiEndpointRegistration.class,
                              new HelpDeskSettingsEndpointRegistration( UserClassEndpoint.class,
                                                                        HelpDeskSettingsEndpointRegistration.Access.TICKET_VALUES ) );
                spm.register( ApiEndpointRegistration.class,
                              new HelpDeskSettingsEndpointRegistration( TicketFieldEndpoint.class,
                                                                        HelpDeskSettingsEndpointRegistration.Access.CONFIGURATION ) );

            }
        } );

        spm.register( ActionCreationNotificator.class, new ActionCreationNotificatorImpl() );

        // Default mail templates register themselves through the plugin manager.
        DefaultMailTemplates.registerDefaultMailTemplates( spm );

        // The attachment display service method and its client bundle need remotegui.
        spm.runIfPluginLoaded( "remotegui", () -> new Executable()
        {
            @Override
            public void execute()
            {
                spm.register( ServiceMethod.class, new AttachmentDisplay() );

                // javascript and translations of the attachment display
                FileCombiner.CombinedFile combinedFile = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8" );
                combinedFile.add( getClass(), "/com/inet/helpdesk/attachmentdisplay/attachmentdisplay.js" );
                combinedFile.addMessages( AttachmentDisplay.MSG );
                // The same combined file is registered twice, as helpdesk.attachmentdisplay.js and
                // as part of configAppExtras.js, so the script and its messages reach both
                // targets.
                spm.register( CombinedFileDescription.class,
                              new CombinedFileDescription( "remotegui", 201, "helpdesk.attachmentdisplay.js", combinedFile ) );
                spm.register( CombinedFileDescription.class,
                              new CombinedFileDescription( "remotegui", "configAppExtras.js", combinedFile ) );
            }
        } );
        // The mail attachment provider needs the mail plugin. The same instance is also registered
        // as an HttpSessionListener.
        spm.runIfPluginLoaded( "mail", () -> new Executable()
        {
            @Override
            public void execute()
            {
                MailAttachmentDisplayProvider mailTextAttachmentDisplayProvider = new MailAttachmentDisplayProvider();
                spm.register( AttachmentDisplayProvider.class, mailTextAttachmentDisplayProvider );
                spm.register( HttpSessionListener.class, mailTextAttachmentDisplayProvider );
            }
        } );
        // The ten providers below are registered regardless of optional plugins.
        spm.register( AttachmentDisplayProvider.class, new ImageAttachmentDisplayProvider() );
        spm.register( AttachmentDisplayProvider.class, new VideoAttachmentDisplayProvider() );
        spm.register( AttachmentDisplayProvider.class, new MarkdownAttachmentDisplayProvider() );
        spm.register( AttachmentDisplayProvider.class, new PlainTextAttachmentDisplayProvider() );
        spm.register( AttachmentDisplayProvider.class, new HtmlTextAttachmentDisplayProvider() );
        spm.register( AttachmentDisplayProvider.class, new ClearReportsAttachmentDisplayProvider() );
        spm.register( AttachmentDisplayProvider.class, new VCardPackageAttachmentDisplayProvider() );
        spm.register( AttachmentDisplayProvider.class, new CalendarAttachmentDisplayProvider() );
        spm.register( AttachmentDisplayProvider.class, new PDFAttachmentDisplayProvider() );
        spm.register( AttachmentDisplayProvider.class, new ZipAttachmentDisplayProvider() );
        // With adhoc loaded, a listener reacts to vetoFinished(null), the same call the next
        // listener treats as the end of start-up, and starts a separate thread that sets up the
        // local configuration change listener.
        spm.runIfPluginLoaded( "adhoc", () -> new Executable()
        {
            @Override
            public void execute()
            {
                spm.register( ServerPluginManagerListener.class, new ServerPluginManagerListener()
                {
                    @Override
                    public void vetoFinished( @Nullable VetoType type )
                    {
                        if( type == null )
                        {
                            // The work runs on a thread named "Ad Hoc Cache Initializer", so the
                            // notifying thread does not wait for it. Any Throwable is logged at
                            // debug level only, and if it occurs before the listener is added, the
                            // listener is not added.
                            new Thread( () -> {
                                try
                                {
                                    LocalConfigChangeListener listener = new LocalConfigChangeListener();
                                    ConfigurationManager manager = ConfigurationManager.getInstance();
                                    // init runs before the listener is added, so it starts from
                                    // the current configuration before it receives any changes.
                                    listener.init( manager.getCurrent() );
                                    manager.addConfigurationChangeListener( listener );
                                }
                                catch( Throwable th )
                                {
                                    HDLogger.debug( th );
                                }
                            }, "Ad Hoc Cache Initializer" ).start();
                        }
                    }
                } );
            }
        } );

        // When vetoFinished is called with null, the listener checks actions -16 and -21 and
        // status 111 and changes them only where they differ from what it expects. A later call
        // after a successful run therefore changes nothing, apart from logging that status 111
        // exists.
        spm.register( ServerPluginManagerListener.class, new ServerPluginManagerListener()
        {
            @Override
            public void vetoFinished( @Nullable VetoType type )
            {
                // after the start-up: set flag 4 on the actions -16 and -21 and create the status 111 if missing
                if( type == null )
                {
                    // get(-16) and get(-21) are used without a null check, unlike get(-12) further
                    // down, so both actions must exist at this point.
                    ActionManager actionManager = ActionManager.getInstance();
                    ActionVO actionVO = actionManager.get( -16 );
                    // Tests the bit with value 4 in the special flags. For example, special 1
                    // gives 1 & 4 = 0, so the action is rewritten with 1 | 4 = 5, while special 5
                    // already has the bit and is left alone.
                    if( ( actionVO.getSpecial() & 4 ) == 0 )
                    {
                        try
                        {
                            // Action -16 is rewritten with status ID -100 and internal set to
                            // true, replacing whatever it held, together with the new flags.
                            // Action -21 below keeps its status and internal setting and only
                            // gains the flag.
                            actionManager.update( new ActionVO( actionVO.getId(), actionVO.getDisplayValue(), -100,
                                                                true, actionVO.getBillingType(),
                                                                actionVO.getLumpSumType(), actionVO.getFixedCharge(),
                                                                actionVO.isDeleted(),
                                                                ( actionVO.getSpecial() | 4 ), actionVO.isHidden() ) );
                        }
                        catch( SQLException e )
                        {
                            // A failed update is rethrown unchecked and leaves vetoFinished, so
                            // the steps after it, including the status check, do not run.
                            throw new IllegalStateException( e );
                        }
                    }
                    actionVO = actionManager.get( -21 );
                    if( ( actionVO.getSpecial() & 4 ) == 0 )
                    {
                        try
                        {
                            actionManager.update( new ActionVO( actionVO.getId(), actionVO.getDisplayValue(),
                                                                actionVO.getStatusID(), actionVO.isInternal(),
                                                                actionVO.getBillingType(), actionVO.getLumpSumType(),
                                                                actionVO.getFixedCharge(), actionVO.isDeleted(),
                                                                ( actionVO.getSpecial() | 4 ), actionVO.isHidden() ) );
                        }
                        catch( SQLException e )
                        {
                            throw new IllegalStateException( e );
                        }
                    }
                    StatusManager statusManager = StatusManager.getInstance();
                    // Status 111 is created only when get returns null. Its icons are stored
                    // before the status itself is added.
                    StatusVO status111 = statusManager.get( 111 );
                    if( status111 == null )
                    {
                        try
                        {
                            // For each of the five sizes, the PNG named Status_Kommentar_ plus the
                            // size is read from the class path (for example
                            // Status_Kommentar_24.png for 24), turned into a base64 data URL and
                            // stored under data/0/111 with that size. An absent resource is
                            // skipped, and a read error is logged without affecting the other
                            // sizes.
                            int[] iconSizes = { 16, 24, 32, 48, 64 };
                            String imageName = "Status_Kommentar";
                            String newImageName = "data/0/111";
                            for( int i = 0; i < iconSizes.length; i++ )
                            {
                                URL iconUrl = HelpdeskServerPlugin.class
                                        .getResource( "/com/inet/helpdesk/images/status/" + imageName + "_" + iconSizes[i] + ".png" );
                                // Without braces, the if governs the whole try statement that
                                // follows, so nothing is opened when getResource returns null.
                                if( iconUrl != null )
                                    try( InputStream openStream = iconUrl.openStream() )
                                    {
                                        byte[] readBytes = IOFunctions.readBytes( openStream );
                                        TicketValuesImageResolver.getInstance().storeIcon( newImageName,
                                                                                           "data:image/png;base64,"
                                                                                                   + Base64.getEncoder()
                                                                                                           .encodeToString( readBytes ),
                                                                                           iconSizes[i] );
                                    }
                                    catch( IOException e )
                                    {
                                        HDLogger.warn( "Icon f\u00fcr Status 111 konnte nicht geladen werden: " + e.getMessage(), e );
                                    }
                            }
                            // The new status gets the image name the icons were stored under. An
                            // SQLException while adding it is logged, and the action -12 step
                            // below still runs.
                            StatusVO newStatus = new StatusVO( 111, "Benutzer kommentiert", null, false, false );
                            newStatus.setImageName( newImageName );
                            statusManager.add( newStatus );
                        }
                        catch( SQLException e )
                        {
                            HDLogger.warn( "Status 111 konnte nicht erstellt werden: " + e.getMessage(), e );
                        }
                        // change only if the old behavior is still given
                        actionVO = actionManager.get( -12 );
                        // Action -12 is moved to status 111 only if it exists and still points to
                        // status 100; any other status is left as configured. This sits in the
                        // same branch as the creation, so when status 111 already existed, action
                        // -12 is not examined.
                        if( actionVO != null && actionVO.getStatusID() == 100 )
                        {
                            try
                            {
                                actionManager.update( new ActionVO( actionVO.getId(), actionVO.getDisplayValue(), 111,
                                                                    actionVO.isInternal(), actionVO.getBillingType(),
                                                                    actionVO.getLumpSumType(), actionVO.getFixedCharge(),
                                                                    actionVO.isDeleted(), actionVO.getSpecial(),
                                                                    actionVO.isHidden() ) );
                            }
                            catch( SQLException e )
                            {
                                throw new IllegalStateException( e );
                            }
                        }
                    }
                    else
                    {
                        // An existing status 111 is left unchanged and only a warning is logged.
                        HDLogger.warn( "Status 111 existiert bereits, wird nicht erstellt." );
                    }
                }
            }
        } );

        // With the dashboard loaded: seven widgets, the ticket load search suggestions and the top
        // tickets script module. Their LESS styles need theme too, while the top tickets CSS is
        // always part of defaulttheme.css.
        spm.runIfPluginLoaded( "dashboard", () -> new Executable()
        {
            @Override
            public void execute()
            {
                spm.register( DashboardWidget.class, new TicketCountWidget() );
                spm.register( DashboardWidget.class, new OpenVsClosedTicketsTrendWidget() );
                spm.register( DashboardWidget.class, new TicketsByField() );
                spm.register( DashboardWidget.class, new TicketsHeatMapWidget() );
                spm.register( DashboardWidget.class, new TicketsCalendarWidget() );
                spm.register( DashboardWidget.class, new CurrentEditsWidget() );
                spm.register( DashboardWidget.class, new AverageRatingPerResourceWidget() );
                spm.register( UISearchSuggestions.class, new UITicketLoadSuggestions() );
                JavaScriptModule.registerJavaScriptModule( spm, getClass(), "/com/inet/helpdesk/dashboard/client/js/dashboard-widget-top-x-tickets.js" );

                spm.runIfPluginLoaded( "theme", () -> new Executable()
                {
                    @Override
                    public void execute()
                    {
                        spm.register( ThemeResource.class,
                                      new ThemeResource( "remotegui", getClass()
                                                         .getResource( "/com/inet/helpdesk/dashboard/client/css/dashboard-widget-top-n-list.less" ) ) );
                        spm.register( ThemeResource.class, new ThemeResource( "remotegui", getClass()
                                                                             .getResource( "/com/inet/helpdesk/dashboard/client/css/dashboard-widget-top-x-tickets.less" ) ) );
                    }
                } );

            }
        } );
        // One ticket calendar provider serves the calendar and is also registered as a ticket
        // event listener.
        spm.runIfPluginLoaded( "calendar", () -> new Executable()
        {
            @Override
            public void execute()
            {
                TicketCalendarProvider ticketCalendarProvider = new TicketCalendarProvider();
                spm.register( CalendarProvider.class, ticketCalendarProvider );
                spm.register( TicketEventListener.class, ticketCalendarProvider );
            }
        } );

    }

    /**
     * Runs after registerExtension and depends on the fields set there. Order counts: the login
     * field is replaced and the ExtArgs checked first, ticket field settings are initialised, and
     * then the server initializer starts before the server values and ticket data connectors are
     * initialised.
     */
    @Override
    public void init( ServerPluginManager spm )
    {
        if( ConfigurationManager.isHelpCenterMode() )
        {
            // help center mode: nothing to initialize
            return;
        }
        try
        {
            // If looking up the permission "cowork" throws IllegalArgumentException, no free
            // permission is added and init goes on.
            HdPermissions.addFreePermission( Permission.valueOf( "cowork" ) );
        }
        catch( IllegalArgumentException e )
        {
            // ignored, just cannot create
        }

        // Runs before the server is started, so a registered ExtArg whose value type lacks its own
        // hashCode or equals stops init with an exception.
        throwIfValuesOfRegisteredExtArgsDoNotImplementHashCodeAndEquals( spm );

        // find the login field definition
        List<@Nonnull FieldDefinition> fieldDefinitions = DynamicExtensionManager.getInstance()
                .get( FieldDefinition.class );
        // Only the first LoginsUserFieldDefinition found is unregistered, and then the help desk's
        // own logins definition is registered. If none is found, the new definition is simply
        // added.
        fieldDefinitions.stream().filter( f -> f instanceof LoginsUserFieldDefinition ).findFirst()
                .ifPresent( f -> {
                    // replace logins field
                    DynamicExtensionManager.getInstance().unregister( FieldDefinition.class, f );
                } );

        HDLoginsUserFieldDefinition loginFieldDef = new HDLoginsUserFieldDefinition( "logins", "logins", 100 );
        DynamicExtensionManager.getInstance().register( FieldDefinition.class, loginFieldDef );

        // Ticket field settings are initialised before the server initializer is started.
        TicketFieldSettingsManager.getInstance().init();

        // Starts the initializer stored in registerExtension; reset and restart later act on this
        // same object.
        this.serverInitializer.start();

        this.serverValuesConnector.init();

        // Receives the user manager and the plugin manager only now, after the server initializer
        // has started.
        this.ticketDataConnector.init( UserManager.getInstance(), spm );

        // This second ReportingServerPluginRegistration performs the init half of the registration
        // whose registerExtension half ran on another instance.
        new ReportingServerPluginRegistration().init( spm );

        // getSingleInstance returns the ITIL link manager registered in registerExtension, and the
        // generated attribute count listener is added to it.
        ItilLinkManager itilLinkManager = spm.getSingleInstance( ItilLinkManager.class );
        itilLinkManager.registerListener( new GeneratedAttributeItilCountEventListener() );
        // Only with the configuration plugin loaded, these handlers are added directly to the
        // config application servlet obtained through getSingleInstance, rather than registered as
        // ServiceMethod extensions.
        spm.runIfPluginLoaded( "configuration", () -> new Executable()
        {
            @Override
            public void execute()
            {
                ConfigAngularApplicationServlet configAngularApplicationServlet = spm.getSingleInstance( ConfigAngularApplicationServlet.class );
                configAngularApplicationServlet.addServiceMethod( new ScaledTicketValueIcon() );
                configAngularApplicationServlet.addServiceMethod( new LoadAvailableAutoTexts() );
                configAngularApplicationServlet.addServiceMethod( new AutoTextIcon() );
                configAngularApplicationServlet.addServiceMethod( new CreateOrEditAutoText() );
                configAngularApplicationServlet.addServiceMethod( new SaveAutoText() );
                configAngularApplicationServlet.addServiceMethod( new DeleteAutoText() );
                configAngularApplicationServlet.addServiceMethod( new LoadMailTemplates() );
                configAngularApplicationServlet.addServiceMethod( new LoadMailTemplatesSettings() );
                configAngularApplicationServlet.addServiceMethod( new LoadMailTemplatesEditor() );
                configAngularApplicationServlet.addServiceMethod( new SaveMailTemplatesEditor() );
                configAngularApplicationServlet.addServiceMethod( new CreateSetHandler() );
                configAngularApplicationServlet.addServiceMethod( new DeleteLangHandler() );
                configAngularApplicationServlet.addServiceMethod( new DeleteSetHandler() );
                configAngularApplicationServlet.addServiceMethod( new DeleteMailTemplateHandler() );
                configAngularApplicationServlet.addServiceMethod( new LoadDefaultMailTemplatesHandler() );
                configAngularApplicationServlet.addServiceMethod( new LoadMailConfigSettings() );
                configAngularApplicationServlet.addServiceMethod( new SaveMailConfigSettings() );
                configAngularApplicationServlet.addServiceMethod( new MoveMailTemplateHandler() );
                configAngularApplicationServlet.addServiceMethod( new LoadTemplateDataHandler() );
            }
        } );

        // migrate the old userimport configurations
        UserImporter.migrateConfigIfNeeded();
    }


    /**
     * Throws an exception if one of the ValueTypes of the registered ExtArgs does not implement hashCode and equals.
     *
     * @param spm the ServerPluginManager
     */
    private void throwIfValuesOfRegisteredExtArgsDoNotImplementHashCodeAndEquals( ServerPluginManager spm )
    {
        // Enum value types and ExtArgs marked NonJsonizableExtArg are skipped. For all others,
        // getMethod finds the public hashCode and equals(Object), inherited ones included, and
        // getDeclaringClass tells where each is declared.
        for( ExtensionArguments.ExtArg<?> extArg : spm.get( ExtensionArguments.ExtArg.class ) )
        {
            try
            {
                // @formatter:off
                if( extArg.getValueType().isEnum()
                        || extArg instanceof ExtensionArguments.NonJsonizableExtArg )
                {
                    continue;
                }
                // @formatter:on
                Method methodHashCode = extArg.getValueType().getMethod( "hashCode" );
                // Inherited methods fail the check. For example, a value type that overrides only
                // equals gets hashCode from Object, whose declaring class is Object, so init
                // throws for that key. A type that inherits both methods from a parent class that
                // defines them fails too, because the declaring class is the parent.
                if( methodHashCode.getDeclaringClass() != extArg.getValueType() )
                {
                    // hashCode not implemented
                    throw new IllegalStateException( "ValueType of ExtArg with key \"" + extArg.getKey()
                            + "\" must implement hashCode." );
                }
                Method methodEquals = extArg.getValueType().getMethod( "equals", Object.class );
                if( methodEquals.getDeclaringClass() != extArg.getValueType() )
                {
                    // equals not implemented
                    throw new IllegalStateException( "ValueType of ExtArg with key \"" + extArg.getKey()
                            + "\" must implement equals." );
                }
            }
            catch( NoSuchMethodException | SecurityException ex )
            {
                // getMethod throws NoSuchMethodException when the value type has no public method
                // of that name. That case, and a SecurityException, is logged with the key and
                // rethrown wrapped in a RuntimeException, which also ends init.
                HDLogger.error( "Error while checking whether ValueType of ExtArg with key \"" + extArg.getKey()
                        + "\" implements hashCode and equals." );
                throw new RuntimeException( ex );
            }
        }
    }

    @Override
    public void reset()
    {
        // Interrupts the work of the initializer stored in registerExtension; restart below starts
        // it again.
        this.serverInitializer.interruptExecution();
    }

    @Override
    public void restart()
    {
        // the restart of the node after a maintenance job starts the server again that reset() interrupted
        this.serverInitializer.restart();
    }

    @Override
    public @Nonnull RecoveryLauncher getRecoveryLauncher()
    {
        // Each call returns a new HdStandaloneConfiguration as the recovery launcher.
        return new HdStandaloneConfiguration();
    }

    @Override
    public ApplicationDescription getApplicationDescription()
    {
        // Each call builds a new description. registerExtension registers one such instance when
        // the help desk is the core plugin.
        return new HelpdeskApplicationDescription();
    }
}
