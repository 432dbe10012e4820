/*
 * Lets a Swing component accept dropped or pasted local files as new attachments, and export its
 * selected attachments by drag or copy. On import, importData feeds the Transferable's contents
 * into a fresh UploadValidator. It tries a Java file list first, then a text/uri-list, then a
 * GNOME copied-files list, and hands any valid files to the AttachmentHandlerBase for display.
 * Rejected entries and thrown exceptions are reported in an error dialog, and exceptions are also
 * logged. canImport gates imports on the handler's editable state and its per-flavor check, and
 * createTransferable wraps the current selection for export.
 */
package com.inet.helpdesk.plugins.attachments.client.transfer;

import com.inet.helpdesk.core.ErrorHandling;
import com.inet.helpdesk.plugins.attachments.client.AttachmentHandlerBase;
import com.inet.helpdesk.plugins.attachments.client.AttachmentSelectionProvider;
import com.inet.helpdesk.plugins.attachments.client.i18n.Msg;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.InvalidDnDOperationException;
import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

/**
 * The Handler for filebased import/export operations.
 *
 */
public class FileTransferHandler extends TransferHandler {

    private static final long serialVersionUID = 1L;
    /**
     * Supplies the editable check, the per-flavor import check, the logger, the messages and the
     * dialog parent, and receives the validated files; exports also use it to build URLs and
     * download files.
     */
    private final AttachmentHandlerBase requestExecuter;
    /**
     * Queried only when an export starts, for the attachments to place in the Transferable.
     */
    private final AttachmentSelectionProvider selectionPanel;


    public FileTransferHandler(AttachmentHandlerBase requestExecuter, AttachmentSelectionProvider requestPanel) {
        this.requestExecuter = requestExecuter;
        this.selectionPanel = requestPanel;
    }

    /* (non-Javadoc)
     * @see javax.swing.TransferHandler#importData(javax.swing.JComponent, java.awt.datatransfer.Transferable)
     */
    @Override
    public boolean importData( JComponent comp, Transferable trans ) {
        // Applies the same gate as canImport, so a direct call still refuses content the handler
        // would not accept.
        if( !canImport( comp, trans.getTransferDataFlavors() ) ) {
            return false;
        }
        boolean containsURIs = false;
        UploadValidator validator = createValidator();

        try {
            // Holds a DnD failure from the file-list attempt so the other flavors can still be
            // tried; it is thrown only if none of them returns first.
            InvalidDnDOperationException pendingException = null;

            try {
                if( trans.isDataFlavorSupported( DataFlavor.javaFileListFlavor ) ) {
                    Object obj = trans.getTransferData( DataFlavor.javaFileListFlavor );
                    List<?> liste = (List<?>) obj;
                    if( liste.size() > 0 ) { // if this list is empty, then try another data flavour!
                        for( int n = 0; n < liste.size(); n++ ) {
                            validator.addObject( liste.get( n ) );
                        }
                        // Returning here still runs the finally block, which lists every rejected
                        // entry; a drop with at least one valid file succeeds and still reports
                        // the rejected ones.
                        if( !validator.hasValidFiles() ) {
                            return false;
                        }
                        requestExecuter.addAttachmentsToDisplayComponent(validator.getValidFiles());
                        return true;
                    }
                }
            } catch( InvalidDnDOperationException e ) {
                // try other flavours, rethrow later if none of them matches
                if( !containsURIs ) {
                    pendingException = e;
                }
            }

            // Flavors are tried in the order the source lists them. The first uri-list flavor with
            // a usable representation, or the first GNOME flavor, decides the result.
            DataFlavor[] flavors = trans.getTransferDataFlavors();
            for( DataFlavor dataFlavor : flavors ) {
                if( dataFlavor.getMimeType().startsWith( "text/uri-list" ) && dataFlavor.isFlavorTextType() ) { //$NON-NLS-1$
                    containsURIs = true;
                    // A uri-list is present, so a DnD failure from the file-list attempt is
                    // dropped rather than rethrown.
                    pendingException = null;
                    String list;
                    // String data is used as is, and stream or reader data is read fully into a
                    // string below; a uri-list flavor with any other representation class is
                    // skipped.
                    if( dataFlavor.getRepresentationClass() == String.class ) {
                        list = (String)trans.getTransferData( dataFlavor );
                    } else if( dataFlavor.getRepresentationClass() == InputStream.class || dataFlavor.getRepresentationClass() == Reader.class ) {
                        // read the URI list from the stream or reader
                        Reader r = dataFlavor.getReaderForText( trans );
                        StringBuilder b = new StringBuilder();
                        char[] cbuf = new char[1024];
                        int len = 0;
                        // Appends chunks of up to 1024 chars until read reports end of stream with
                        // -1.
                        while( (len = r.read( cbuf )) > 0 ) {
                            b.append( cbuf, 0, len );
                        }
                        r.close();
                        list = b.toString();
                    } else {
                        continue;
                    }
                    String[] entries = list.split( "(\r\n|\r|\n)" ); // split on any line separator
                    if( entries.length > 0 ) {
                        for( String entry : entries ) {
                            // Each line goes through addObject as a String, so it is parsed as a
                            // URI, and only file URIs that map to an existing, readable,
                            // non-directory file are kept; a line that is not a valid URI is
                            // recorded as notALocalFile.
                            validator.addObject( entry );
                        }
                        if( !validator.hasValidFiles() ) {
                            return false;
                        }
                        requestExecuter.addAttachmentsToDisplayComponent(validator.getValidFiles());
                    }
                    // A handled uri-list ends the import with true; only a list with no valid
                    // entries returns false above.
                    return true;
                } else if( dataFlavor.getMimeType().startsWith( "x-special/gnome-copied-files" ) && dataFlavor.isRepresentationClassInputStream() ) {
                    // The lines are read through the plain-text Unicode flavor rather than this
                    // flavor's stream, and each line is taken as a filesystem path, not as a URI.
                    String list = (String)trans.getTransferData( DataFlavor.getTextPlainUnicodeFlavor() ); 
                    String[] entries = list.split( "(\r\n|\r|\n)" ); // split on any line separator
                    for( String entry : entries ) {
                        validator.addFile( new File(entry) );
                    }
                    if( !validator.hasValidFiles() ) {
                        return false;
                    }
                    requestExecuter.addAttachmentsToDisplayComponent(validator.getValidFiles());

                    return true;
                }
            }
            // Reached when no flavor returned; a held DnD failure is rethrown into the catch below
            // so the user sees it.
            if( pendingException != null ) {
                throw pendingException;
            }
        } catch (Exception ex) {
            // The exception dialog is posted to the event queue rather than shown directly.
            SwingUtilities.invokeLater( new Runnable() {

                @Override
                public void run() {
                    Msg msg = requestExecuter.getLanguageResources();
                    JOptionPane.showMessageDialog( requestExecuter.getDisplayComponent(),
                                                   ErrorHandling.getMessageFromError( ex ),
                                                   msg.getMsg( "Upload.Error.Title" ), //$NON-NLS-1$
                                                   JOptionPane.ERROR_MESSAGE );
                }
            } );
            validator.clearErrors(); // disable multiple message popup
            requestExecuter.getLogger().error( ex, "AttachmentTab" );
        } finally {
            // Runs on every exit, including the early returns, so validation errors are shown
            // whether the import succeeded or failed; this dialog is shown at once and blocks
            // until dismissed.
            if( validator.hasErrors() ) {
                Msg msg = requestExecuter.getLanguageResources();
                JOptionPane.showMessageDialog( requestExecuter.getDisplayComponent(),
                                               validator.buildErrorMessage(),
                                               msg.getMsg( "Upload.Error.Title" ), //$NON-NLS-1$
                                               JOptionPane.ERROR_MESSAGE );
            }
        }
        // Reached after an exception or when no flavor could be handled.
        return false;
    }

    /**
     * Creates the UploadValidator
     * @return the UploadValidator
     */
    public UploadValidator createValidator() {
        // importData calls this once per call, so each import starts with no files and no errors.
        return new UploadValidator(requestExecuter.getLanguageResources());
    }

    /* (non-Javadoc)
     * @see javax.swing.TransferHandler#getSourceActions(javax.swing.JComponent)
     */
    @Override
    public int getSourceActions( JComponent component ) {
        // Export is offered only as a copy, and only while the component is enabled.
        return component.isEnabled() ? COPY : NONE;
    }

    /* (non-Javadoc)
     * @see javax.swing.TransferHandler#canImport(javax.swing.JComponent, java.awt.datatransfer.DataFlavor[])
     */
    @Override
    public boolean canImport( JComponent c, DataFlavor[] flavors ) {
        // Nothing can be imported unless the handler reports editable content.
        if( requestExecuter.isEditableContent() ) {
            for( int i = 0; i < flavors.length; i++ ) {
                // One flavor the handler refuses rejects the whole transfer, even if other flavors
                // would be accepted.
                if (!requestExecuter.canImport(flavors[i])) {
                    return false;
                }
            }

            for( DataFlavor flavor : flavors ) {
                // Import is accepted only if some flavor is a Java file list or a String-based
                // uri-list. A GNOME copied-files flavor alone does not qualify, so importData
                // reaches that branch only when one of these is also offered.
                if( flavor.isFlavorJavaFileListType() || (flavor.getMimeType().startsWith( "text/uri-list" ) && // $NON-NLS-1$
                                                          flavor.getRepresentationClass() == String.class) ) {
                    return true;
                } else if( DataFlavor.javaFileListFlavor.equals( flavor ) ) {
                    return true;
                }
            }
        }
        return false;
    }

    /* (non-Javadoc)
     * @see javax.swing.TransferHandler#createTransferable(javax.swing.JComponent)
     */
    @Override
    protected Transferable createTransferable( JComponent c ) {
        // Wraps the attachments selected when the export starts, together with the handler used to
        // build their URLs and download their files.
        return new TransferableAttachment(requestExecuter, selectionPanel.getSelectedAttachments(), requestExecuter.getLogger());
    }
}
