/*
 * Wires the attachment feature of the helpdesk server together. Field initializers build one
 * object graph in which the ticket, device and auto-text services share a single
 * AttachmentService, recognizer and precondition checker, and every consumer of attachment records
 * goes through a single AttachmentDAOWithCache. registerExtension publishes these instances to the
 * ServerPluginManager, some only when an optional plugin such as remotegui, theme, maintenance or
 * webapi.core is loaded. init then supplies what needs the plugin manager: the connection factory,
 * TicketDAO, AutoTextDAO and a file service over the "Attachments" directory tree. It also empties
 * the temp directory and registers the "attachment" URL protocol.
 */
package com.inet.helpdesk.plugins.attachments.server;

import com.inet.helpdesk.core.servlets.rpc.PacketHandler;
import com.inet.plugin.PluginEntryPoint;
import com.inet.classloader.I18nMessages;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.file.JavaScriptModule;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ImportedDeviceDeletionListener;
import com.inet.helpdesk.core.data.TempDirectory;
import com.inet.helpdesk.core.data.TicketDeletionMaintenanceListener;
import com.inet.helpdesk.core.mail.SendAutoMailExtension;
import com.inet.helpdesk.core.mail.extension.SendMailExtension;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.PluggableTicketSearchTag;
import com.inet.helpdesk.core.ticketmanager.extension.CreateTicketExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.attachments.server.api.TicketAttachmentProvider;
import com.inet.helpdesk.plugins.attachments.server.backup.AttachmentsBackupTask;
import com.inet.helpdesk.plugins.attachments.server.datacare.AttachmentDataCare;
import com.inet.helpdesk.plugins.attachments.server.datacare.AttachmentDataCareExtension;
import com.inet.helpdesk.plugins.attachments.server.datacare.AttachmentDataCareService;
import com.inet.helpdesk.plugins.attachments.server.datacare.AttachmentDataCareTask;
import com.inet.helpdesk.plugins.attachments.server.datacare.AttachmentRemoverForTicketMaintenance;
import com.inet.helpdesk.plugins.attachments.server.datacare.AttachmentsWithMissingFilesDataCareTask;
import com.inet.helpdesk.plugins.attachments.server.extensions.AddAttachmentsExtensionData;
import com.inet.helpdesk.plugins.attachments.server.extensions.AddAttachmentsForNewTicketExtensionFactory;
import com.inet.helpdesk.plugins.attachments.server.extensions.AddAttachmentsTicketActionExtensionFactory;
import com.inet.helpdesk.plugins.attachments.server.extensions.AddOrDeleteAttachmentActionExtensionFactory;
import com.inet.helpdesk.plugins.attachments.server.extensions.AttachmentSendMailExtension;
import com.inet.helpdesk.plugins.attachments.server.extensions.AutoTextAttachmentDataCareExtension;
import com.inet.helpdesk.plugins.attachments.server.extensions.DeleteAttachmentExtension;
import com.inet.helpdesk.plugins.attachments.server.extensions.DeviceAttachmentDataCareExtension;
import com.inet.helpdesk.plugins.attachments.server.extensions.TicketAttachmentDataCareExtension;
import com.inet.helpdesk.plugins.attachments.server.extensions.UpdateReaStepTextExtensionWithAttachmentsFactory;
import com.inet.helpdesk.plugins.attachments.server.extensions.mail.EmailAttachmentExtensionFactory;
import com.inet.helpdesk.plugins.attachments.server.handler.AttachmentEditContentHandler;
import com.inet.helpdesk.plugins.attachments.server.mail.AutoMailAttachmentExtension;
import com.inet.helpdesk.plugins.attachments.server.protocol.AttachmentURLHandler;
import com.inet.helpdesk.plugins.attachments.server.webapi.AttachmentsWebAPIExtension;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.DataCareTask;
import com.inet.helpdesk.shared.communication.CopyDeleteDevices;
import com.inet.http.PluginServlet;
import com.inet.lib.io.URLProtocolManager;
import com.inet.lib.util.IOFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.maintenance.api.backup.BackupTask;
import com.inet.plugin.Executable;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.theme.server.ThemeResource;

import jakarta.servlet.Filter;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Server plugin which manages the attachments of tickets, devices and auto texts.
 */
@PluginInfo(id = "attachments", version = "26.10.216", dependencies = "helpdesk;mail;htmlengine", optionalDependencies = "maintenance;maintenance.helpdesk;webapi.core;fieldsettings;inventory;quickticket;remotegui;theme", packages = "com.inet.helpdesk.plugins.attachments.server;com.inet.helpdesk.plugins.attachments.shared", group = "tickets", flags = "")
public class AttachmentsServerPlugin implements ServerPlugin
{
    /**
     * Our logger
     */
    public static final Logger LOGGER = LogManager.getLogger("Attachments");

    /**
     * our i18n messages
     */
    public static final I18nMessages MSG = new I18nMessages("com.inet.helpdesk.plugins.attachments.server.i18n.Attachments", AttachmentsServerPlugin.class);

    /**
     * i18n messages for the client side (client extensions).
     */
    public static final I18nMessages CLIENT_MSG = new I18nMessages("com.inet.helpdesk.plugins.attachments.client.i18n.Attachments", AttachmentsServerPlugin.class);

    /**
     * Search tag to search tickets for attachment file names
     */
    public static final PluggableTicketSearchTagAttachmentNames SEARCH_TAG_ATTACHMENT_NAMES = new PluggableTicketSearchTagAttachmentNames();


    /**
     * Core attachment service shared by the three entity services, the packet handler, the
     * send-mail extension and the external image adder; it only gets its DAO and file service in
     * init.
     */
    private AttachmentService attachmentService = new AttachmentService();
    private AttachmentRecognizer attachmentRecognizer = new AttachmentRecognizer();
    private PreConditionCheckerForAttachmentServices preConditionChecker = new PreConditionCheckerForAttachmentServices();
    /**
     * The ticket service additionally receives its TicketDAO in init; the device and auto-text
     * services below each get their own AddAttachmentsServiceMethod instance rather than a shared
     * one.
     */
    private TicketAttachmentService ticketAttachmentService = new TicketAttachmentService(attachmentService, attachmentRecognizer, preConditionChecker);
    private DeviceAttachmentService deviceAttachmentService = new DeviceAttachmentService(attachmentService, attachmentRecognizer, preConditionChecker, new AddAttachmentsServiceMethod());
    private AutoTextAttachmentService autoTextAttachmentService = new AutoTextAttachmentService(attachmentService, preConditionChecker, new AddAttachmentsServiceMethod());
    private AttachmentServlet attachmentServlet = new AttachmentServlet();
    private AttachmentEditServlet attachmentEditServlet = new AttachmentEditServlet();
    private AutoMailAttachmentExtension autoMailExtension = new AutoMailAttachmentExtension();

    /**
     * Shared by AttachmentDbDAO and TicketDAO. getPreparedStatement falls back to the connection
     * factory when no connection was injected on the current thread, so the factory set in init
     * must be in place before such a call.
     */
    private AttachmentStatementProvider attachmentStatementProvider = new AttachmentStatementProvider();

    private CopyDeleteDeviceAttachments copyDeleteDeviceAttachments = new CopyDeleteDeviceAttachments();

    private AttachmentDataCareService attachmentDataCareService = new AttachmentDataCareService();

    private AttachmentRemoverForTicketMaintenance attachmentRemoverForTicketMaintenance = new AttachmentRemoverForTicketMaintenance();

    private AttachmentRemoverForDeletedImportedDevices attachmentRemoverForDeletedImportedDevices = new AttachmentRemoverForDeletedImportedDevices();

    /**
     * The database DAO wrapped once; this single instance is handed to the servlet, edit handler,
     * backup task, duplicator, data care service, URL handler and search tag, so all of them use
     * the same object.
     */
    private AttachmentDAOWithCache attachmentDAO = new AttachmentDAOWithCache(new AttachmentDbDAO(attachmentStatementProvider));

    /**
     * Registered as AttachmentDuplicator and also given to copyDeleteDeviceAttachments in init.
     */
    private AttachmentDuplicatorImpl attachmentDuplicator = new AttachmentDuplicatorImpl(attachmentDAO);

    /**
     * Extension argument under the key "ticketextension.addattachments" that carries
     * AddAttachmentsExtensionData between extensions in memory only: both toJson and fromJson
     * throw UnsupportedOperationException, so any path that serializes this argument fails.
     */
    public static final ExtensionArguments.ExtArg<AddAttachmentsExtensionData> EXTARG_ATTACHMENTS = new ExtensionArguments.ExtArg<>()
    {

        @Override
        public String getKey()
        {
            return "ticketextension.addattachments";
        }

        @Override
        public Class<AddAttachmentsExtensionData> getValueType()
        {
            return AddAttachmentsExtensionData.class;
        }

        @Override
        public String toJson(AddAttachmentsExtensionData value)
        {
            throw new UnsupportedOperationException();
        }

        @Override
        public AddAttachmentsExtensionData fromJson(String jsonData)
        {
            throw new UnsupportedOperationException();
        }

        // Copies go through AddAttachmentsExtensionData.copy(), so a null value ends in a
        // NullPointerException here.
        @Override
        public AddAttachmentsExtensionData copyValue(AddAttachmentsExtensionData value)
        {
            return value.copy();
        }

    };

    @Override
    public void registerHelp(HelpProviderContainer helpManager)
    {
        helpManager.add(new HelpProviderImpl("webapi", 9633)
        {
        }, "webapi.core");
    }

    @Override
    public void registerExtension(ServerPluginManager spm)
    {
        // The path filter and the attachment servlet are registered whatever other plugins are
        // present.
        spm.register(Filter.class, new AttachmentPathFilter());
        spm.register(PluginServlet.class, attachmentServlet);

        // Everything for the attachment editor in the remote GUI depends on the remotegui plugin:
        // the edit content service method, the edit servlet, the JavaScript module, the CSS and
        // the client messages.
        spm.runIfPluginLoaded("remotegui", new Executable()
        {
            @Override
            public void execute()
            {
                spm.register(ServiceMethod.class, new AttachmentEditContentHandler(attachmentDAO));
                spm.register(PluginServlet.class, attachmentEditServlet);

                JavaScriptModule.registerJavaScriptModule(spm, this.getClass(), "/com/inet/helpdesk/plugins/attachments/client/scripts/attachmentedit-app.mjs");
                FileCombiner.CombinedFile cssDefault = new FileCombiner.CombinedFile("text/css");
                cssDefault.add(this.getClass(), "/com/inet/helpdesk/plugins/attachments/client/styles/attachmentedit.css");
                // The editor styles are added to the remotegui file "defaulttheme.css" with order
                // value 110.
                spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 110, "defaulttheme.css", cssDefault));

                // The same combined i18n file, filled with CLIENT_MSG, is registered under two
                // file names, so both names deliver identical content.
                FileCombiner.CombinedFile combinedFileI18n = new FileCombiner.CombinedFile("application/x-javascript; charset=utf-8");
                combinedFileI18n.addMessages(CLIENT_MSG);
                spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 201, "editattachment-i18n.js", combinedFileI18n));
                spm.register(CombinedFileDescription.class, new CombinedFileDescription("remotegui", 201, "helpdesk.attachmentdisplay.js", combinedFileI18n));
            }
        });

        spm.runIfPluginLoaded("theme", new Executable()
        {
            @Override
            public void execute()
            {
                // The LESS resource is looked up by absolute path through the anonymous class,
                // which lives in this plugin's package and class loader.
                spm.register(ThemeResource.class, new ThemeResource("remotegui", this.getClass().getResource("/com/inet/helpdesk/plugins/attachments/client/styles/attachmentedit.less")));
            }
        });

        // Services, mail extension, statement provider and device listeners registered without
        // condition; several of them are only fully wired after init has run.
        spm.register(TicketAttachmentProvider.class, ticketAttachmentService);
        spm.register(SendAutoMailExtension.class, autoMailExtension);
        spm.register(AttachmentService.class, attachmentService);
        spm.register(AttachmentStatementProvider.class, attachmentStatementProvider);
        spm.register(CopyDeleteDevices.class, copyDeleteDeviceAttachments);
        spm.register(ImportedDeviceDeletionListener.class, attachmentRemoverForDeletedImportedDevices);

        // Backup of attachments is only offered when the maintenance plugin is loaded.
        spm.runIfPluginLoaded("maintenance", new Executable()
        {
            @Override
            public void execute()
            {
                spm.register(BackupTask.class, new AttachmentsBackupTask(attachmentDAO));
            }
        });
        // Data care tasks, the data care service and the ticket deletion listener exist only with
        // maintenance.helpdesk; init still sets the dependencies of those instances either way.
        spm.runIfPluginLoaded("maintenance.helpdesk", new Executable()
        {
            @SuppressWarnings("deprecation")
            @Override
            public void execute()
            {
                spm.register(DataCareTask.class, new AttachmentDataCareTask());
                spm.register(DataCareTask.class, new AttachmentsWithMissingFilesDataCareTask());
                spm.register(AttachmentDataCare.class, attachmentDataCareService);

                spm.register(TicketDeletionMaintenanceListener.class, attachmentRemoverForTicketMaintenance);
            }
        });
        // Making the extension argument known to the plugin manager, followed by the factories
        // that add, delete or update attachments when tickets are created or changed.
        spm.register(ExtensionArguments.ExtArg.class, EXTARG_ATTACHMENTS);
        spm.register(CreateTicketExtensionFactory.class, new AddAttachmentsForNewTicketExtensionFactory());
        spm.register(TicketActionExtensionFactory.class, new AddAttachmentsTicketActionExtensionFactory());
        spm.register(TicketActionExtensionFactory.class, new AddOrDeleteAttachmentActionExtensionFactory());
        spm.register(TicketActionExtensionFactory.class, new UpdateReaStepTextExtensionWithAttachmentsFactory());
        spm.register(TicketActionExtensionFactory.class, new DeleteAttachmentExtension());
        spm.register(PluggableTicketSearchTag.class, SEARCH_TAG_ATTACHMENT_NAMES);
        // the desktop client's half: its client plugin (the attachment panels of tickets, steps,
        // e-mails, devices and auto texts) and the RPC interface that those panels call
        spm.register(PluginEntryPoint.class, new AttachmentsEntryPoint());
        // The packet handler receives all four services so that client requests reach the same
        // instances the server extensions use.
        spm.register(PacketHandler.class, new AttachmentsPacketHandler(attachmentService, ticketAttachmentService, deviceAttachmentService, autoTextAttachmentService));

        // One factory instance is registered under both the creation and the action extension
        // types.
        EmailAttachmentExtensionFactory emailAttFactory = new EmailAttachmentExtensionFactory();
        spm.register(CreateTicketExtensionFactory.class, emailAttFactory);
        spm.register(TicketActionExtensionFactory.class, emailAttFactory);

        spm.register(TicketFieldDefinition.class, new TicketFieldDefinitionAttachments(55));
        spm.register(SendMailExtension.class, new AttachmentSendMailExtension(ticketAttachmentService, attachmentService));
        spm.register(AttachmentDuplicator.class, attachmentDuplicator);

        spm.register(ExternalImageAttachmentAdder.class, new ExternalImageAttachmentAdderImpl(attachmentService, ticketAttachmentService));

        spm.runIfPluginLoaded("webapi.core", new Executable()
        {
            @Override
            public void execute()
            {
                // Web API registration is delegated entirely to AttachmentsWebAPIExtension and
                // only runs when webapi.core is loaded.
                AttachmentsWebAPIExtension.registerExtension(spm);
            }
        });

        // These three data care extensions are what init reads back with
        // get(AttachmentDataCareExtension.class), provided registration has already happened.
        spm.register(AttachmentDataCareExtension.class, new TicketAttachmentDataCareExtension());
        spm.register(AttachmentDataCareExtension.class, new DeviceAttachmentDataCareExtension());
        spm.register(AttachmentDataCareExtension.class, new AutoTextAttachmentDataCareExtension());

    }

    @Override
    public void init(ServerPluginManager serverPluginManager)
    {
        // setConnectionFactory throws IllegalArgumentException on null, so init stops here when no
        // ConnectionFactory instance is available.
        ConnectionFactory connFactory = serverPluginManager.getSingleInstance(ConnectionFactory.class);
        attachmentStatementProvider.setConnectionFactory(connFactory);

        // TicketDAO uses the same statement provider and therefore the same connection factory and
        // thread-bound connection as the attachment DAO.
        TicketDAO ticketDAO = new TicketDAO(attachmentStatementProvider);

        attachmentServlet.setAttachmentDAO(attachmentDAO);
        // One file service over the "Attachments" directory tree is shared by the attachment
        // service, the auto-mail extension, the remover and the data care service.
        AttachmentFileService attachmentFileService = new AttachmentFileService(DirectoryTreeManager.getManager("Attachments"));
        attachmentService.setDependencies(attachmentDAO, attachmentFileService);
        ticketAttachmentService.setTicketDAO(ticketDAO);
        autoTextAttachmentService.setAutoTextDAO(new AutoTextDAO());
        autoMailExtension.setDependencies(attachmentService, attachmentFileService);
        // A single remover is shared by device copy/delete, ticket maintenance deletion and
        // deletion of imported devices.
        AttachmentRemover attachmentRemover = new AttachmentRemover(attachmentDAO, attachmentFileService);
        copyDeleteDeviceAttachments.setAttachmentDuplicator(attachmentDuplicator);
        copyDeleteDeviceAttachments.setAttachmentRemover(attachmentRemover);

        List<AttachmentDataCareExtension> attDataCareExtensions = serverPluginManager.get(AttachmentDataCareExtension.class);
        attachmentDataCareService.setDependencies(connFactory, attachmentFileService, attachmentDAO, attDataCareExtensions);
        attachmentRemoverForTicketMaintenance.setAttachmentRemover(attachmentRemover);
        attachmentRemoverForDeletedImportedDevices.setAttachmentRemover(attachmentRemover);

        // A failure to empty the temp directory is only logged, so init still registers the
        // protocol and the search tag's DAO afterwards.
        try
        {
            clearTempAttachmentDir();
        }
        catch (IOException e)
        {
            LOGGER.warn(e);
        }

        // The URL handler takes its DAO through a static setter, so the DAO registered here serves
        // every "attachment" URL in the process.
        registerAttachmentProtokoll(attachmentDAO);

        // The search tag is a static constant created before any DAO exists; it receives the DAO
        // only at this point.
        SEARCH_TAG_ATTACHMENT_NAMES.setAttachmentDAO(attachmentDAO);
    }

    /**
     * The DAO is set before the handler is registered, so the protocol never becomes reachable
     * without a DAO; being public and static, it can also be called with a different DAO, which
     * replaces the static one.
     */
    public static void registerAttachmentProtokoll(AttachmentDAO dao)
    {
        AttachmentURLHandler.setAttachmentDAO(dao);
        URLProtocolManager.register("attachment", new AttachmentURLHandler());
    }

    @Override
    public void reset()
    {
        // nothing to reset
    }

    @Override
    public void restart()
    {
        // nothing to restart
    }

    /**
     * Deletes the temp directory for attachment conversions and creates a new empty temp directory.
     *
     * @throws IOException if deleting the temp directory fails
     */
    protected void clearTempAttachmentDir() throws IOException
    {
        // Deletes the whole attachments temp directory and recreates it empty; if deleteDir
        // throws, mkdirs is not reached and the directory is not recreated.
        File file = TempDirectory.ATTACHMENTS_TEMP.toFile();
        IOFunctions.deleteDir(file);
        if (!file.exists())
        {
            file.mkdirs();
        }
    }

}
