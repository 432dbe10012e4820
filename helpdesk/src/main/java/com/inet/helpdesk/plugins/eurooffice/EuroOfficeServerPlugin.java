package com.inet.helpdesk.plugins.eurooffice;

import com.inet.classloader.I18nMessages;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.drive.webgui.pluginapi.ContextMenuExtension;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner.CombinedFile;
import com.inet.file.JavaScriptModule;
import com.inet.helpdesk.core.attachmentdisplay.AttachmentDisplayProvider;
import com.inet.helpdesk.plugins.eurooffice.drive.EditContextMenuExtension;
import com.inet.helpdesk.plugins.eurooffice.server.EditorServices;
import com.inet.helpdesk.plugins.eurooffice.server.display.EditorAttachmentDisplayProvider;
import com.inet.helpdesk.plugins.eurooffice.server.handler.DocumentOpenMethod;
import com.inet.helpdesk.plugins.eurooffice.server.handler.SessionHeartbeatMethod;
import com.inet.helpdesk.plugins.eurooffice.server.handler.SessionInfoMethod;
import com.inet.helpdesk.plugins.eurooffice.source.DeviceAttachmentSource;
import com.inet.helpdesk.plugins.eurooffice.source.DriveEntrySource;
import com.inet.helpdesk.plugins.eurooffice.source.TicketAttachmentDocumentSource;
import com.inet.helpdesk.plugins.eurooffice.structure.EuroOfficeStructureProvider;
import com.inet.http.PluginServlet;
import com.inet.permissions.Permission;
import com.inet.plugin.Executable;
import com.inet.plugin.HelpProviderContainer;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.help.ConfigHelpProvider;
import com.inet.plugin.help.HelpProviderImpl;
import com.inet.remote.gui.IModule;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.theme.server.ThemeResource;

import java.net.URL;

import javax.annotation.Nonnull;

/**
 * Server-side entry point for the EuroOffice plugin. Registers the configuration, the editor module, servlet and
 * service methods, and the optional Drive, theme and attachment integrations.
 */
@PluginInfo( id = EuroOfficeServerPlugin.PLUGIN_ID, //
        dependencies = "remotegui", //
        optionalDependencies = "helpdesk;attachments;drive;ticketlist;inventory;help;theme", //
        packages = "", //
        group = "tickets;integration", //
        version = "26.10.199", //
        icon = "", //
        internal = "", //
        flags = "" )
public class EuroOfficeServerPlugin implements ServerPlugin
{

  public static final String PLUGIN_ID = "eurooffice";

  /**
   * Message bundles for the plugin.
   */
  public final static I18nMessages MSG = new I18nMessages( "com.inet.helpdesk.plugins.eurooffice.structure.i18n.ConfigStructure", EuroOfficeServerPlugin.class );

  /**
   * Message bundles for the client.
   */
  public final static I18nMessages CLIENT_MSG = new I18nMessages( "com.inet.helpdesk.plugins.eurooffice.client.i18n.LanguageResources",
                                                                  EuroOfficeServerPlugin.class );

  @Override
  public void registerHelp( @Nonnull HelpProviderContainer container )
  {
    // Both help entries are filed under "configuration" and need the CONFIGURATION permission. The
    // empty anonymous bodies create subclasses of the provider types.
    container.add( new ConfigHelpProvider( "configuration", 9560, Permission.CONFIGURATION )
    {
    }, "configuration" );
    container.add( new HelpProviderImpl( "docker", 9561, Permission.CONFIGURATION )
    {
    }, "configuration" );
  }

  /**
   * One EditorServices instance is handed to the servlet and to every service method. Sources
   * added later through addSource land in that same instance, so documents from plugins loaded
   * after this point still reach all of them.
   */
  @Override
  public void registerExtension( @Nonnull ServerPluginManager spm )
  {
    // The document registry; sources are added below when their host plugins are loaded.
    EditorServices editorServices = createRegistry();

    spm.register( ConfigStructureProvider.class, new EuroOfficeStructureProvider() );

    // GUI module and servlets.
    spm.register( IModule.class, new OfficeEditorModule() );
    spm.register( PluginServlet.class, new OfficeEditorServlet() );
    // This is the same registry as the service methods below. A second createRegistry() call would
    // give these consumers different source lists.
    spm.register( PluginServlet.class, new com.inet.helpdesk.plugins.eurooffice.server.OfficeEditorServlet( editorServices ) );

    // Editor service methods.
    spm.register( ServiceMethod.class, new DocumentOpenMethod( editorServices ) );
    spm.register( ServiceMethod.class, new SessionInfoMethod( editorServices ) );
    spm.register( ServiceMethod.class, new SessionHeartbeatMethod( editorServices ) );

    // The GUI client scripts.
    JavaScriptModule.registerJavaScriptModule( spm, getClass(),
                                               "/com/inet/helpdesk/plugins/eurooffice/client/scripts/eurooffice-app.mjs" );
    JavaScriptModule.registerJavaScriptModule( spm, getClass(),
                                               "/com/inet/helpdesk/plugins/eurooffice/client/scripts/eurooffice-attachment-preview.mjs" );

    // Drive is optional: every Drive-dependent registration runs only when Drive is loaded.
    spm.runIfPluginLoaded( "drive", new Executable()
    {
      // This runs only when Drive is loaded. Without Drive, Drive files are never added as a
      // source and no context-menu entry appears.
      @Override
      public void execute()
      {
        // Drive files become editable.
        editorServices.addSource( new DriveEntrySource() );
        // A file's context menu offers the edit entry.
        spm.register( ContextMenuExtension.class, new EditContextMenuExtension() );

        // Combine the Drive-side script and register it as part of the GUI's drive.js.
        CombinedFile driveFile = new CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
        // Here getClass() is the anonymous Executable, not the plugin class. The absolute path is
        // still resolved through the loader of a class in this plugin.
        driveFile.add( getClass(), "/com/inet/helpdesk/plugins/eurooffice/client/drive/eurooffice.drive.js" );
        // This is appended to the remotegui "drive.js" combined file, so it loads with Drive's own
        // client script.
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "remotegui", "drive.js", driveFile ) );
      }
    } );

    // The module's LESS styles are registered only when a theme plugin is loaded.
    spm.runIfPluginLoaded( "theme", new Executable()
    {
      @Override
      public void execute()
      {
        // Unlike the CSS registered at the end of this method, the LESS styles depend on a theme
        // plugin being loaded.
        spm.register( ThemeResource.class,
                      new ThemeResource( "remotegui", getClass().getResource( "/com/inet/helpdesk/plugins/eurooffice/client/styles/eurooffice.less" ) ) );
      }
    } );

    // Attachments is optional: the preview for ticket attachments is registered only when it is loaded.
    spm.runIfPluginLoaded( "attachments", new Executable()
    {
      @Override
      public void execute()
      {
        // Ticket attachments become an editor source only while the attachments plugin is loaded.
        editorServices.addSource( new TicketAttachmentDocumentSource() );
        spm.register( AttachmentDisplayProvider.class, new EditorAttachmentDisplayProvider() );
        // Ticketlist is optional: the bridge is registered only when it is present.
        spm.runIfPluginLoaded( "ticketlist", new Executable()
        {
          @Override
          public void execute()
          {
            // The same bridge script is added to two combined files,
            // "helpdesk.ticket.extensions.js" and "attachmentedit-app.mjs". Each one gets its own
            // CombinedFile instance.
            CombinedFile attachmentFile = new CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
            attachmentFile.add( getClass(),
                                "/com/inet/helpdesk/plugins/eurooffice/client/ticketpage/eurooffice-attachment-bridge.js" );
            spm.register( CombinedFileDescription.class,
                          new CombinedFileDescription( "remotegui", "helpdesk.ticket.extensions.js", attachmentFile ) );

            CombinedFile awarenessFile = new CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
            awarenessFile.add( getClass(),
                               "/com/inet/helpdesk/plugins/eurooffice/client/ticketpage/eurooffice-attachment-bridge.js" );
            spm.register( CombinedFileDescription.class,
                          new CombinedFileDescription( "remotegui", "attachmentedit-app.mjs", awarenessFile ) );
          }
        } );
        // Inventory is optional: when loaded, its device attachments become editable.
        spm.runIfPluginLoaded( "inventory", new Executable()
        {
          @Override
          public void execute()
          {
            editorServices.addSource( new DeviceAttachmentSource() );
            CombinedFile deviceAttachmentFile = new CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
            deviceAttachmentFile.add( getClass(),
                                      "/com/inet/helpdesk/plugins/eurooffice/client/ticketpage/eurooffice-attachment-bridge.js" );
            spm.register( CombinedFileDescription.class,
                          new CombinedFileDescription( "remotegui", "inventory.js", deviceAttachmentFile ) );
          }
        } );
      }
    } );

    // App-wide EuroOffice styles.
    CombinedFile stylesheetFile = new CombinedFile( "text/css", new URL[0] );
    stylesheetFile.add( getClass(), "/com/inet/helpdesk/plugins/eurooffice/client/styles/eurooffice.css" );
    // Unlike the LESS resource, this stylesheet is registered whether or not a theme plugin is
    // present.
    spm.register( CombinedFileDescription.class,
                  new CombinedFileDescription( "remotegui", 110, "defaulttheme.css", stylesheetFile ) );
  }

  /**
   * Creates the {@link EditorServices} shared by the servlet and the service methods. Sources are added
   * in {@link #registerExtension} when the plugin that hosts them is loaded.
   *
   * @return the document registry
   */
  EditorServices createRegistry()
  {
    // Each call returns a fresh registry. registerExtension calls it once and shares the result.
    return new EditorServices();
  }

  @Override
  public void init( @Nonnull ServerPluginManager spm )
  {
    // Nothing to do here.
  }

  @Override
  public void reset()
  {
    // Nothing to reset.
  }

  @Override
  public void restart()
  {
    // Nothing to restart.
  }
}
