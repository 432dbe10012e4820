/*
 * Publishes the attachments plugin's client side: getClientPlugins reads the plugin id from the
 * PluginInfo annotation on AttachmentsServerPlugin, builds one extension per client hook that
 * names a client handler class by its fully qualified class name, and bundles them all into a
 * single ClientPlugin for client.jar. Because the handlers are named only as strings, this class
 * has no compile-time dependency on them, and a renamed or mistyped handler class is not caught by
 * the compiler.
 */
package com.inet.helpdesk.plugins.attachments.server;

import com.inet.plugin.PluginEntryPoint;
import com.inet.helpdesk.plugin.extensionpoint.AutoTextEmbeddedImagesExtension;
import com.inet.helpdesk.plugin.extensionpoint.CachedDataFilterByIDExtension;
import com.inet.helpdesk.plugin.extensionpoint.CommentComponentsExtension;
import com.inet.helpdesk.plugin.extensionpoint.DeviceTabExtension;
import com.inet.helpdesk.plugin.extensionpoint.DispatchTabExtension;
import com.inet.helpdesk.plugin.extensionpoint.EmailDialogComponentsExtension;
import com.inet.helpdesk.plugin.extensionpoint.GlobalDataCacheExtension;
import com.inet.helpdesk.plugin.extensionpoint.HyperlinkHandlerExtension;
import com.inet.helpdesk.plugin.extensionpoint.InquiryComponentsExtension;
import com.inet.helpdesk.plugin.extensionpoint.InquryListPreviewPanelExtension;
import com.inet.helpdesk.plugin.extensionpoint.NewTicketsComponentExtension;
import com.inet.helpdesk.plugin.extensionpoint.OrderDataTabExtension;
import com.inet.helpdesk.plugin.extensionpoint.ProcessingPanelExtension;
import com.inet.helpdesk.plugin.extensionpoint.ReaStepEditingExtension;
import com.inet.plugin.PluginInfo;
import com.inet.plugin.client.ClientPlugin;
import com.inet.plugin.extensionpoint.abstracts.AbstractExtension;

import java.util.ArrayList;

/**
 * Entry point for the plugin
 */
public class AttachmentsEntryPoint implements PluginEntryPoint {

    /**
     * Shared registration key for every handler extension below; only the cached-data filter at
     * the end uses a key of its own.
     */
    private static final String ATTAMENT_CONTROLLER_EXTENSION =	"attachments.handler";
	
	
	
	
	
	/**
	 * returns the client side resources
	 */
	@Override
	public ArrayList<ClientPlugin> getClientPlugins() {

	    // Package path handed to the ClientPlugin together with the archive name client.jar.
	    final String path = "com.inet.helpdesk.plugins.attachments";

        // get PluginInfo annotation of ServerPlugin class, to get the plugin
        // id
        PluginInfo pluginInfo = AttachmentsServerPlugin.class.getAnnotation( PluginInfo.class );
        // getAnnotation returns null when AttachmentsServerPlugin lacks @PluginInfo, which would
        // make this line throw a NullPointerException, so that annotation is required; the client
        // plugin reuses the server plugin's id.
        String attachmentEntryId = pluginInfo.id();

        // add extension points for the client side handlers
        ArrayList<AbstractExtension> extensionPoints = new ArrayList<>();

	    extensionPoints.add( new GlobalDataCacheExtension( ATTAMENT_CONTROLLER_EXTENSION,
	            ("com.inet.helpdesk.plugins.attachments.client.gui.AttachmentFilter") ) );
	    
	    extensionPoints.add( new ReaStepEditingExtension( ATTAMENT_CONTROLLER_EXTENSION,
	            ("com.inet.helpdesk.plugins.attachments.client.StepEditingHandler") ) );
	    
	    extensionPoints.add( new InquryListPreviewPanelExtension( ATTAMENT_CONTROLLER_EXTENSION,
                ("com.inet.helpdesk.plugins.attachments.client.PreviewAttachmentListHandler") ) );
	    
	    // NewTicketsAttachmentHandler is registered for four hooks (comment components, processing
	    // panel, inquiry components, new tickets), so a change to that class affects all four.
	    extensionPoints.add( new CommentComponentsExtension( ATTAMENT_CONTROLLER_EXTENSION,
                ("com.inet.helpdesk.plugins.attachments.client.NewTicketsAttachmentHandler") ) );
	    
	    extensionPoints.add( new ProcessingPanelExtension( ATTAMENT_CONTROLLER_EXTENSION,
                ("com.inet.helpdesk.plugins.attachments.client.NewTicketsAttachmentHandler") ) );
	    
	    extensionPoints.add( new InquiryComponentsExtension( ATTAMENT_CONTROLLER_EXTENSION,
                ("com.inet.helpdesk.plugins.attachments.client.NewTicketsAttachmentHandler") ) );
	    
	    extensionPoints.add( new NewTicketsComponentExtension( ATTAMENT_CONTROLLER_EXTENSION,
                ("com.inet.helpdesk.plugins.attachments.client.NewTicketsAttachmentHandler") ) );
	    
	    extensionPoints.add( new EmailDialogComponentsExtension( ATTAMENT_CONTROLLER_EXTENSION,
                ("com.inet.helpdesk.plugins.attachments.client.EmailAttachmentsHandler") ) );
	    
	    extensionPoints.add( new AutoTextEmbeddedImagesExtension( ATTAMENT_CONTROLLER_EXTENSION,
                ("com.inet.helpdesk.plugins.attachments.client.AutoTextEditEmbeddedImagesHandler") ) );
	    
	    // AttachmentListHandler serves the device, dispatch and order data tabs alike.
	    extensionPoints.add( new DeviceTabExtension( ATTAMENT_CONTROLLER_EXTENSION,
                ("com.inet.helpdesk.plugins.attachments.client.AttachmentListHandler") ) );
	    
	    extensionPoints.add( new DispatchTabExtension( ATTAMENT_CONTROLLER_EXTENSION,
                ("com.inet.helpdesk.plugins.attachments.client.AttachmentListHandler") ) );
	    
	    extensionPoints.add( new OrderDataTabExtension( ATTAMENT_CONTROLLER_EXTENSION,
                ("com.inet.helpdesk.plugins.attachments.client.AttachmentListHandler") ) );
	    
	    extensionPoints.add( new HyperlinkHandlerExtension( ATTAMENT_CONTROLLER_EXTENSION,
                ("com.inet.helpdesk.plugins.attachments.client.HyperlinkHandler") ) );
	    
	    // Unlike the entries above, this extension takes no handler class name but its own key,
	    // the value 8 and a one-element int array.
	    extensionPoints.add( new CachedDataFilterByIDExtension( "attachments.defaultaction",
                8, new int[] { -21 } ) );

        // register the client plugin with its extensions
        ArrayList<ClientPlugin> clientPlugins = new ArrayList<>();
        clientPlugins.add( new ClientPlugin( attachmentEntryId, path, "client.jar", extensionPoints ) );

        // The returned list always holds exactly one client plugin.
        return clientPlugins;
    }

}
