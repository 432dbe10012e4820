/*
 * Exposes a set of attachments to drag and drop or the clipboard in three forms: a text/uri-list
 * of their URLs, a Java file list, and one AttachmentSourceFlavor per distinct owner id. The
 * flavor array is built once in the constructor and answers both getTransferDataFlavors and
 * isDataFlavorSupported. getTransferData rebuilds the URL list on each request, but downloads the
 * files only on the first successful file-list request and reuses that list afterwards.
 */
package com.inet.helpdesk.plugins.attachments.client.transfer;

import com.inet.helpdesk.core.ClientLogger;
import com.inet.helpdesk.plugins.attachments.client.AttachmentHandlerBase;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A Transferable implementation to import/export attachments as files or URLs.
 *
 */
public class TransferableAttachment implements Transferable, ClipboardOwner {

    /**
     * A String-based uri-list flavor; getTransferData matches requested flavors against this
     * instance.
     */
    private final static DataFlavor URILIST_FLAVOR = new DataFlavor( "text/uri-list;class=java.lang.String", null ); //$NON-NLS-1$

    /**
     * Base flavors, copied to the front of every instance's flavor array.
     */
    private static  DataFlavor[] SUPPORTED_DATAFLAVORS = new DataFlavor[] {
        URILIST_FLAVOR,
        DataFlavor.javaFileListFlavor,
    };

    private final AttachmentHandlerBase attachmentsHandler;
    private final ArrayList<AttachmentDescription> attachmentList;
    private final ClientLogger logger;
    /**
     * Null until the first successful file-list request; after that it holds the downloaded files
     * for reuse.
     */
    private List<File> fileList;
    private DataFlavor[] currentFlavors;

    /**
     * Creates a new TransferableAttachment
     * @param attachmentsHandler an AttachmentHandlerBase
     * @param attachmentList List of AttachmentDescription
     * @param logger a client-logger
     */
    public TransferableAttachment(AttachmentHandlerBase attachmentsHandler, ArrayList<AttachmentDescription> attachmentList, ClientLogger logger) {
        this.attachmentsHandler = attachmentsHandler;
        this.attachmentList = attachmentList;
        this.logger = logger;
        // A TreeSet drops duplicate owner ids and orders them ascending. For owner ids 7, 3, 7 it
        // holds 3 and 7, giving an array of four: uri-list, file list, source 3, source 7.
        Set<Integer> ticketIDs = new TreeSet<Integer>();
        for( AttachmentDescription att : attachmentList) {
            ticketIDs.add(att.getOwnerId());
        }
        currentFlavors = new DataFlavor[SUPPORTED_DATAFLAVORS.length + ticketIDs.size()];
        System.arraycopy( SUPPORTED_DATAFLAVORS, 0, currentFlavors, 0, SUPPORTED_DATAFLAVORS.length );
        int pos = SUPPORTED_DATAFLAVORS.length;
        for( Integer i : ticketIDs) {
            try {
                currentFlavors[pos] = new AttachmentSourceFlavor( i, AttachmentOwnerType.TicketAttachment);
            } catch( ClassNotFoundException e ) {
                // The slot is left null and pos still advances, so the remaining owner ids keep
                // their positions.
                e.printStackTrace( System.err );
            }
            pos++;
        }
    }

    /* (non-Javadoc)
     * @see java.awt.datatransfer.Transferable#getTransferData(java.awt.datatransfer.DataFlavor)
     */
    @Override
    public Object getTransferData( DataFlavor flavor ) throws UnsupportedFlavorException, IOException {
        try{
            // URLs are joined with CRLF, one per attachment in list order; an empty list yields an
            // empty string.
            if( URILIST_FLAVOR.equals( flavor ) ) {
                StringBuilder b = new StringBuilder();
                for(AttachmentDescription att : attachmentList) {
                    if (b.length() > 0) {
                        b.append( "\r\n" ); //$NON-NLS-1$
                    }
                    b.append( attachmentsHandler.getUrlGenerator().getAttachmentURL( att.getRESTfulFilePath() ) );
                }
                return b.toString();
            } else if( DataFlavor.javaFileListFlavor.equals( flavor ) ) {
                // Downloading happens only once; if downloadAttachments throws, fileList stays
                // null and the next request tries again.
                if (fileList == null) {
                    // LinkedHashMap keeps the attachments in list order, and each is passed with a
                    // null file.
                    Map<AttachmentDescription,File> files = new LinkedHashMap<AttachmentDescription,File>();
                    for( AttachmentDescription att : attachmentList ) {
                        files.put(att, null);
                    }
                    fileList = attachmentsHandler.downloadAttachments( files, true );
                }
                return fileList;
            } else if( flavor instanceof AttachmentSourceFlavor ) {
                // Any AttachmentSourceFlavor yields null: the owner id and subcontext travel in
                // the flavor's MIME parameters, not in the data.
                return null;
            }
        } catch( Exception ex ) {
            // A failure is logged and then reported to the caller as the
            // UnsupportedFlavorException below.
            logger.error( ex, "AttachmentHandler" );
        }

        // reached on an exception or an unsupported flavour
        UnsupportedFlavorException ex = new java.awt.datatransfer.UnsupportedFlavorException(flavor);
        ex.printStackTrace( System.err );
        throw ex;
    }

    /* (non-Javadoc)
     * @see java.awt.datatransfer.Transferable#getTransferDataFlavors()
     */
    @Override
    public DataFlavor[] getTransferDataFlavors() {
        return currentFlavors;
    }

    /* (non-Javadoc)
     * @see java.awt.datatransfer.Transferable#isDataFlavorSupported(java.awt.datatransfer.DataFlavor)
     */
    @Override
    public boolean isDataFlavorSupported( DataFlavor flavor ) {
        // DataFlavor.equals compares primary type, subtype and representation class but not MIME
        // parameters such as the owner id, so a source flavor for any id matches once any source
        // flavor is listed.
        for( DataFlavor df : currentFlavors ) {
            if( df.equals( flavor ) ) {
                return true;
            }
        }
        return false;
    }

    /* (non-Javadoc)
     * @see java.awt.datatransfer.ClipboardOwner#lostOwnership(java.awt.datatransfer.Clipboard, java.awt.datatransfer.Transferable)
     */
    @Override
    public void lostOwnership( Clipboard clipboard, Transferable contents ) {
        // Nothing to cleanup
    }
}
