/*
 * Opens hyperlinks clicked in displayed content. Links with the file protocol are checked against
 * the attachment filter by extension and opened through the URL generator, with an error dialog
 * for a missing file or a blocked type. Other links containing "/Attachments_" become a
 * one-element attachment description that the base class opens if the filter allows it. The
 * handler never holds or accepts attachments: its list stays empty and its add and import methods
 * do nothing.
 */
package com.inet.helpdesk.plugins.attachments.client;

import com.inet.helpdesk.core.ClientLogger;
import com.inet.helpdesk.core.control.PluginHyperlinkHandler;
import com.inet.helpdesk.core.provider.ContextBinding;
import com.inet.helpdesk.core.provider.SessionDataProvider;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.plugins.attachments.client.gui.AttachmentFilter;
import com.inet.helpdesk.plugins.attachments.client.i18n.Msg;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentsConnect;
import com.inet.helpdesk.rpc.JsonRpcClient;
import com.inet.helpdesk.shared.model.general.ContextType;

import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * Handles links to attachments in the pattern <serverUrl>/Attachments_.../<fileName>
 *
 */
public class HyperlinkHandler extends AttachmentHandlerBase implements PluginHyperlinkHandler {

    /**
     * Shared empty list returned by getAttachments, so this handler never reports any attachments.
     */
    private static final ArrayList<AttachmentDescription> NOTHING = new ArrayList<AttachmentDescription>();

    @Inject
    public HyperlinkHandler( JsonRpcClient rpcClient,
                             Msg msg,
                             ClientLogger logger,
                             SessionDataProvider sessionDataProvider,
                             ContextBinding urlGenerator,
                             AttachmentFilter filter,
                             OpenEditsSupervisor editSupervisor ) {
        // The RPC proxy and session id are obtained once here and handed to the base class.
        super( null, msg, logger, null, rpcClient.createRPCProxy( AttachmentsConnect.class ), urlGenerator,
               sessionDataProvider.getSessionID(), editSupervisor, filter );
    }

    @Override
    public boolean handleUrl( URL url, JComponent displayComponent ) {
        // This branch always returns true, so a file link counts as handled even when opening is
        // refused or the file is missing.
        if ( "file".equals( url.getProtocol() ) ) {
            String extension = getExtension( url.getFile() );
            boolean allowOpen = getAttachmentsFilter().getAccessTypeForExtension( extension ).isAllowOpen();
            try {
                File file = new File( url.toURI() );
                if( !file.exists() ) {
                    Msg msg = getLanguageResources();
                    JOptionPane.showMessageDialog( displayComponent, msg.getMsg( "Open.Error.Missing", file ),
                                                   msg.getMsg( "Open.Error.Title" ), JOptionPane.ERROR_MESSAGE );
                    return true;
                }
                // Directories are opened regardless of what the extension filter says.
                allowOpen |= file.isDirectory();
            } catch( URISyntaxException e ) {
                // ignore -> message about missing opens s wrong
            }
            if( allowOpen ) {
                getUrlGenerator().openURL( url );
            } else {
                Msg msg = getLanguageResources();
                JOptionPane.showMessageDialog( displayComponent, msg.getMsg( "Open.Link.Error.Message" ),
                                               msg.getMsg( "Open.Error.Title" ), JOptionPane.ERROR_MESSAGE );
            }
            return true;
        } else {
            // For any non-file link, false is returned when no description can be built or the
            // filter forbids opening, so the link is reported as not handled.
            AttachmentDescription desc = createDescriptionFromUrl( url.toString() );
            if( desc != null ) {
                setDisplayComponent( displayComponent );
                ArrayList<AttachmentDescription> list = new ArrayList<AttachmentDescription>();
                list.add( desc );
                if( getAttachmentsFilter().getAccessType( list ).isAllowOpen() ) {
                    openAttachment( list );
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Cuts off the query at the last '?', then keeps the text after the last dot, lowercased; e.g.
     * "/docs/a.b.TXT?v=2" gives "txt". With no dot, or a dot only at index 0, the whole remaining
     * string is returned, e.g. "/docs/readme" stays "/docs/readme".
     */
    private String getExtension( String fileName ) {
        int questionMark = fileName.lastIndexOf( '?' );
        if( questionMark > -1 ) {
            fileName = fileName.substring( 0, questionMark );
        }
        int dot = fileName.lastIndexOf( '.' );
        if( dot > 0 ) {
            fileName = fileName.substring( dot + 1 );
        }
        return fileName.toLowerCase();
    }

    private AttachmentDescription createDescriptionFromUrl( String urlString ) {
        int splitIndex = urlString.indexOf( "/Attachments_" );
        if( splitIndex > -1 ) {
            String path = urlString.substring( splitIndex );
            splitIndex = urlString.lastIndexOf( '/' );
            AttachmentDescription result = new AttachmentDescription();
            String name = urlString.substring( splitIndex + 1 );
            result.setPrefixedNameWithExtension( name );
            result.setFilePath( path );
            return result;
        }
        return null;
    }

    @Override
    public void addAttachmentsToDisplayComponent( ArrayList<File> files ) {
        // do nothing
    }

    @Override
    public boolean isEditableContent() {
        return false;
    }

    @Override
    public ArrayList<AttachmentDescription> getAttachments() {
        return NOTHING;
    }

    @Override
    public void addAttachment( AttachmentDescription att ) {
        // do nothing
    }

    @Override
    public boolean canImport( DataFlavor flavor ) {
        return false;
    }

    @Override
    public ContextType getContextType() {
        return ContextType.enduser;
    }

    @Override
    public AttachmentOwnerType getAttachmentType() {
        return AttachmentOwnerType.TicketAttachment;
    }

}
