/*
 * Service method that tells the client how to show one attachment. The requested path has its
 * query cut off, is URL-decoded and resolved to an attachment record. The registered
 * AttachmentDisplayProvider plugins are then asked, and the first one that claims the attachment's
 * MIME type and record is used. That provider supplies the display type, the source or content,
 * whether that source is JSON, and whether editable content exists. Errors during the lookup are
 * logged instead of thrown, and the response then keeps the defaults.
 */
package com.inet.helpdesk.attachmentdisplay;

import com.inet.classloader.I18nMessages;
import com.inet.helpdesk.core.attachmentdisplay.AttachmentDisplayProvider;
import com.inet.helpdesk.plugins.attachments.server.AttachmentService;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentFilePathBuilder;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;
import com.inet.http.utils.MimeTypes;
import com.inet.lib.util.EncodingFunctions;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

/**
 * Display an attachment
 */
public class AttachmentDisplay extends ServiceMethod<AttachmentDisplayRequest, AttachmentDisplayResponse> {

    /**
     * Access to localization resources.
     */
    public static final I18nMessages MSG = new I18nMessages("com.inet.helpdesk.attachmentdisplay.i18n.LanguageResources",
                                                            AttachmentDisplay.class);

    @Override
    public String getMethodName() {
        return "helpdesk.attachmentdisplay";
    }

    @Override
    public AttachmentDisplayResponse invoke( @Nonnull HttpServletRequest req, @Nonnull HttpServletResponse resp,
                                             AttachmentDisplayRequest input ) throws IOException {
        // Stays null when the attachment cannot be resolved. It becomes "unknown" when the
        // attachment exists but no provider claims it.
        String type = null;
        String src = null;
        boolean editable = false;
        boolean jsonSerialized = false;
        try {
            String attachmentPath = input.getAttachmentPath();
            // The query is removed before decoding, so "x/report.rpt?v=2" becomes "x/report.rpt".
            int indexOf = attachmentPath.indexOf( '?' );
            if( indexOf >= 0 ) {
                attachmentPath = attachmentPath.substring( 0, indexOf );
            }
            try {
                attachmentPath = EncodingFunctions.decodeUrlPath( attachmentPath );
                // An IllegalArgumentException anywhere in this block is logged only as a warning
                // about an unrecognized link, with defaults returned.
                AttachmentKey key = AttachmentFilePathBuilder.convertRestfulPathToKey( attachmentPath );
                AttachmentService attService = ServerPluginManager.getInstance().getSingleInstance( AttachmentService.class );
                AttachmentRow attachment = attService.getAttachment( key );
                if( attachment != null ) {
                    type = "unknown";
                    // The MIME type is guessed from the file name only, so providers receive a
                    // type derived from the extension.
                    String mimeType = MimeTypes.getMimeType( attachment.getFileName() );
                    List<@Nonnull AttachmentDisplayProvider> providers = ServerPluginManager.getInstance()
                                                                                            .get(AttachmentDisplayProvider.class);
                    // Only the first matching provider in the plugin list's order is used when
                    // several claim the same attachment.
                    Optional<@Nonnull AttachmentDisplayProvider> findProvider = providers.stream()
                                                                                         .filter( p -> p.isResponsible( mimeType,
                                                                                                                        attachment ) )
                                                                                         .findFirst();
                    if( findProvider.isPresent() ) {
                        AttachmentDisplayProvider displayProvider = findProvider.get();
                        type = displayProvider.getType();
                        src = displayProvider.getSourceOrContent( mimeType, attachment );
                        jsonSerialized = displayProvider.isJsonSerializedSource();
                        // Only whether the provider returns non-null editable content matters
                        // here; the content itself is not sent.
                        editable = displayProvider.getEditableContent( attachment ) != null;
                    }
                }
            } catch( IllegalArgumentException wrongAgain ) {
                LogManager.getApplicationLogger().warn( "Cannot recognize attachment link: " + attachmentPath );
            }
        } catch( Throwable t ) {
            LogManager.getApplicationLogger().error( t );
        }
        // Echoes the path as the client sent it, including any query part.
        return new AttachmentDisplayResponse( input.getAttachmentPath(), type, jsonSerialized, src, editable );
    }

    @Override
    public short getMethodType() {
        return 1;
    }
}
