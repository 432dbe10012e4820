package com.inet.helpdesk.plugins.attachments.client.util;

import com.inet.editor.BaseEditor;
import com.inet.guilib.AsyncCallback;
import com.inet.guilib.AsyncWorker;
import com.inet.guilib.LockPane;
import com.inet.helpdesk.core.ClientLogger;
import com.inet.helpdesk.core.PluginOperationFailedException;
import com.inet.helpdesk.plugins.attachments.client.AttachmentHandlerBase;
import com.inet.helpdesk.plugins.attachments.client.AttachmentListHandler;
import com.inet.helpdesk.plugins.attachments.client.ErrorNotification;
import com.inet.helpdesk.plugins.attachments.client.i18n.Msg;
import com.inet.helpdesk.plugins.attachments.client.transfer.TransferableAttachment;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentContent;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentFilePathBuilder;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentPathPatcher;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentsConnect;
import com.inet.helpdesk.plugins.attachments.shared.util.FileProgressListener;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.html.InetHtmlDocument;
import com.inet.html.css.HTML;
import com.inet.html.image.ImageCache;
import com.inet.html.parser.converter.UrlValue;
import com.inet.html.utils.EmbeddedImage;
import com.inet.html.views.ImageView;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.swing.DefaultBoundedRangeModel;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingWorker;
import javax.swing.text.Document;
import javax.swing.text.View;

/**
 * Utility class for the attachment client
 */
public class AttachmentUtils
{

    /**
     * Prefix of the attachment file path.
     */
    private static final String NAME_PREFIX = "/Attachments_";

    private static final String IMAGE_DEFAULT_NAME = "picture";

    /**
     * Operating systems with special functions.
     */
    public static enum OPERATINGSYSTEMS
    {
        WINDOWS,
        /** any version */
        LINUX,
        /** any version */
        MAC
    }

    private static OPERATINGSYSTEMS operatingSystem = OPERATINGSYSTEMS.WINDOWS;

    /**
     * Any os.name containing "linux" is LINUX. Anything else without "windows" counts as MAC. If
     * the property cannot be read, the WINDOWS default stays.
     */
    static
    {
        try
        {
            // find the os
            String os = System.getProperty("os.name").toLowerCase();

            // windows or linux
            if(os.indexOf("linux") > -1)
            {
                operatingSystem = OPERATINGSYSTEMS.LINUX;
            }
            else if(os.indexOf("windows") == -1)
            {
                operatingSystem = OPERATINGSYSTEMS.MAC;
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace(System.err);
        }
    }

    private static final String HD_ATTACHMENT_DIRECTORY = "HD_Attachments";

    /**
     * Loads an icon from the images folder next to the attachment handler classes
     *
     * @param name the file name of the image
     * @return the icon or null if the image was not found
     */
    public static ImageIcon getImageIcon( String name )
    {
        // The name is resolved relative to the package of AttachmentHandlerBase.
        URL url = AttachmentHandlerBase.class.getResource( "images/" + name );
        return url == null ? null : new ImageIcon( url );
    }

    /**
     * Adds an transfer able Attachment to the clipboard
     *
     * @param comp the component where to add it for LockPane use
     * @param executer the list to download from if needed
     * @param toAdd the attachments to add to the clip board
     * @param logger to log errors
     */
    public static void addToClipBoard( final JComponent comp, AttachmentListHandler executer, ArrayList<AttachmentDescription> toAdd,
                                       final ClientLogger logger )
    {
        // create the Transferable container and add it to the clipboard.
        final TransferableAttachment transfer = new TransferableAttachment( executer, toAdd, logger );

        // The TransferableAttachment serves as both the clipboard contents and its owner. Failures
        // are only logged.
        LockPane.call( comp, new AsyncCallback<Void, Void>( 0 )
        {

            @Override
            public Void call() throws Exception
            {
                Clipboard clipboard = comp.getToolkit().getSystemClipboard();
                clipboard.setContents( transfer, transfer );
                return null;
            }

            @Override
            public void onFailure( Throwable ex )
            {
                logger.log( ex, "AttachmentClipboardAdd", 16 );
            }

            @Override
            public int getSleepTime()
            {
                return 0;
            }
        } );
    }

    /**
     * converts a AttachmentContent list to a AttachmentDescription list
     *
     * @param data the data to convert
     * @return the converted list
     */
    public static ArrayList<AttachmentDescription> createDescriptionsFromData( ArrayList<AttachmentContent> data )
    {
        ArrayList<AttachmentDescription> newAttachments = new ArrayList<AttachmentDescription>();
        // Produces one description per content, in the same order.
        for( AttachmentContent att : data )
        {
            newAttachments.add( createDescriptionFromData( att ) );
        }
        return newAttachments;
    }

    /**
     * gets all files from a Clipboard and converts them into AttachmentContent
     *
     * @param clipBoard the clip board to paste
     * @param logger any occurred error will be logged
     * @return the list with all files
     */
    public static ArrayList<AttachmentContent> getClipboardContent( Clipboard clipBoard, ClientLogger logger )
    {
        ArrayList<AttachmentContent> retval = new ArrayList<AttachmentContent>();

        // Getting a transferable to get the current data
        Transferable trans = clipBoard.getContents( clipBoard );

        // if there is something we can add
        if(trans != null)
        {
            try
            {
                // Checks in a fixed order: a file list first, then an image, then the GNOME
                // copied-files flavor. Only the first match is used.
                if(trans.isDataFlavorSupported( DataFlavor.javaFileListFlavor ))
                {
                    // Fetching the listof files from the transferable
                    Object obj = trans.getTransferData( DataFlavor.javaFileListFlavor );

                    List<?> liste = (List<?>)obj;

                    // find all files to add and add them
                    for( int n = 0; n < liste.size(); n++ )
                    {
                        // Directories and any non-File entries in the list are skipped silently.
                        if( (liste.get( n ) instanceof File) && !(((File)liste.get( n )).isDirectory()) )
                        {
                            retval.add( new AttachmentContent( (File)liste.get( n ) ) );
                        }
                    }
                }
                else if(trans.isDataFlavorSupported( DataFlavor.imageFlavor ))
                {
                    // Fetching the image from the transferable
                    Object obj = trans.getTransferData( DataFlavor.imageFlavor );

                    ByteArrayOutputStream bout = new ByteArrayOutputStream();
                    // The cast assumes the image flavor delivers a BufferedImage. Any other image
                    // type raises ClassCastException, which the catch below only logs.
                    BufferedImage image = (BufferedImage)obj;

                    // Images with alpha are stored as PNG. The JPEG writer in ImageIO cannot
                    // encode an alpha channel, so opaque images go to the smaller JPG.
                    if(image.getColorModel().hasAlpha())
                    {
                        ImageIO.write( image, "png", bout );
                        retval.add( new AttachmentContent( "screenshot.png", bout.toByteArray() ) );
                    }
                    else
                    {
                        ImageIO.write( image, "jpg", bout );
                        retval.add( new AttachmentContent( "screenshot.jpg", bout.toByteArray() ) );
                    }

                }
                else
                {
                    DataFlavor[] dfs = trans.getTransferDataFlavors();
                    for( DataFlavor df : dfs )
                    {
                        String str = df.getMimeType();
                        if( str.startsWith( "x-special/gnome-copied-files" ) )
                        {
                            Object obj = trans.getTransferData( DataFlavor.stringFlavor );
                            if(obj != null)
                            {
                                String name;
                                // Each line of the text is treated as a path. Lines that are not
                                // existing regular files are skipped.
                                StringTokenizer strTo = new StringTokenizer( obj.toString(), "\n", false );
                                while( strTo.hasMoreTokens() )
                                {
                                    name = strTo.nextToken();
                                    File file = new File( name );
                                    if( file.exists() && !file.isDirectory() )
                                    {
                                        retval.add( new AttachmentContent( file ) );
                                    }
                                }
                            }
                            // Only the first flavor with the GNOME MIME type is processed.
                            break;
                        }
                    }
                }
            }
            catch(Exception ex)
            {
                // Any failure returns the entries collected so far. The caller never sees an
                // exception.
                logger.log( ex, "AttachmentHandler", 16 );
            }
        }
        return retval;
    }

    /**
     * Checks if there is at least one file in the ClipBoard
     *
     * @param cb, the clip board to paste
     * @param logger - any occurred error will be logged
     * @return true if there is at least one file in the ClipBoard
     */
    public static boolean isFileAvailable( Clipboard cb, ClientLogger logger )
    {
        // Get the contents of the clipboard
        Transferable trans = cb.getContents( cb );

        if(trans != null)
        {
            try
            {

                // A clipboard that offers a string flavor but neither a file list nor an image is
                // only checked for the GNOME file list. Otherwise the file-list and image branches
                // decide.
                if(trans.isDataFlavorSupported( DataFlavor.stringFlavor ) && !trans.isDataFlavorSupported( DataFlavor.javaFileListFlavor )
                    && !trans.isDataFlavorSupported( DataFlavor.imageFlavor ))
                {
                    DataFlavor[] dfs = trans.getTransferDataFlavors();
                    for( DataFlavor df : dfs )
                    {
                        String str = df.getMimeType();
                        if( str.startsWith( "x-special/gnome-copied-files" ) )
                        {
                            Object obj = trans.getTransferData( DataFlavor.stringFlavor );
                            if(obj != null)
                            {
                                String name;
                                StringTokenizer strTo = new StringTokenizer( obj.toString(), "\n", false );
                                while( strTo.hasMoreTokens() )
                                {
                                    name = strTo.nextToken();
                                    File file = new File( name );
                                    if( file.exists() && !file.isDirectory() )
                                    {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
                else if(trans.isDataFlavorSupported( DataFlavor.javaFileListFlavor ))
                {
                    return true;
                }
                else if(trans.isDataFlavorSupported( DataFlavor.imageFlavor ))
                {
                    return true;
                }
            }
            catch(Exception ex)
            {
                logger.log( ex, "AttachmentHandler", 16 );
            }

        }
        return false;
    }

    /**
     * Create a File from an AttachmentDescription
     *
     * @param descript the description to create a File for
     * @param step subfolder on filesystem to find/create the File in
     * @param directory main directory to find/create the File in
     * @return the created File as described
     */
    public static File createNewFile( AttachmentDescription descript, String step, File directory )
    {

        String suffix = descript.getFileExtension();

        String prefix = getFullPathWithoutExtension( descript, suffix );

        // Target layout is directory/ownerId/stepId/step/name. A null owner goes to "temp" and a
        // negative step to "noStep". Each level falls back to its parent if it cannot be created.
        File ticketNode = new File( directory, descript.getOwnerId() != null ? descript.getOwnerId().toString() : "temp" );
        if(!(ticketNode.exists() || ticketNode.mkdir()))
        {
            ticketNode = directory; // if mkdir failed use directory
        }

        String reaID = (descript.getStepId() >= 0) ? "" + descript.getStepId() : "noStep";

        File stepNode = new File( ticketNode, reaID );
        if(!(stepNode.exists() || stepNode.mkdir()))
        {
            stepNode = ticketNode; // if mkdir failed use directory
        }

        File accessNode = new File( stepNode, step );
        if(!(accessNode.exists() || accessNode.mkdir()))
        {
            accessNode = stepNode; // if mkdir failed use directory
        }

        int counter = 0;
        File file = new File( accessNode, prefix + suffix );
        // Existing files that cannot be written are skipped by numbering, e.g. "report.pdf", then
        // "report(1).pdf", and so on. An existing writable file is returned as is.
        while( file.exists() && !file.canWrite() )
        {
            file = new File( accessNode, prefix + "(" + (++counter) + ")" + suffix );
        }

        // Registers the file for removal when the JVM exits normally, whether or not it was just
        // created.
        file.deleteOnExit();

        return file;
    }

    /**
     * Creates a path for an AttachmentDescription without extension
     *
     * @param descript the description to get the filename with path from
     * @param suffix of the Attachmentdescription if known otherwise null
     * @return the path from description without extension, blanks replaced by underlines
     */
    public static String getFullPathWithoutExtension( AttachmentDescription descript, String suffix )
    {
        String prefix = descript.getFileName();

        // The match is case-insensitive only if the suffix is lower case, as
        // createDescriptionFromData produces it. For example, "My File.PDF" with ".pdf" gives
        // "My_File". A null suffix leaves the extension in place.
        if(suffix != null && prefix.toLowerCase().endsWith( suffix ))
        {
            prefix = prefix.substring( 0, prefix.length() - suffix.length() );
        }

        if(prefix.indexOf( ' ' ) > -1)
        {
            prefix = prefix.replace( ' ', '_' );
        }

        // '?' is replaced only on Windows. Other systems keep it in the name.
        if(prefix.indexOf( '?' ) > -1 && isOperatingSystem( AttachmentUtils.OPERATINGSYSTEMS.WINDOWS ))
        {
            prefix = prefix.replace( '?', '_' );
        }

        return prefix;
    }

    /**
     * Finds / creates a individual temp directory depending on OS / Configuration
     *
     * @return a directory that will be purged regularly
     * @throws IOException
     */
    public static File getAttachmentTempDir() throws IOException
    {
        // All callers share one directory named HD_Attachments under the JVM temp directory.
        String temp = System.getProperty( "java.io.tmpdir" );
        File tempDir = null;
        if(temp != null)
        {
            tempDir = new File( temp );
            tempDir = new File( tempDir, HD_ATTACHMENT_DIRECTORY );
        }
        else
        {
            tempDir = File.createTempFile( HD_ATTACHMENT_DIRECTORY, "" );
        }

        if(!tempDir.exists())
        {
            tempDir.mkdir();
        }

        return tempDir;
    }

    /**
     * Checks for special operating system
     *
     * @param os the OS to check
     * @return true - the current OS is the same as parameter
     */
    public static boolean isOperatingSystem( OPERATINGSYSTEMS os )
    {
        return os == operatingSystem;
    }

    /**
     * Creates the AttachmentDescription corresponding to the given data
     *
     * @param data for the description
     * @return the created AttachmentDescription
     */
    public static AttachmentDescription createDescriptionFromData( AttachmentContent data )
    {
        AttachmentDescription description = new AttachmentDescription();

        String fileDisplayName = data.getFileName();
        description.setFileName( fileDisplayName );

        // get the extension from the file (correct)
        int dotIndex = fileDisplayName.lastIndexOf( '.' );
        if(dotIndex > -1)
        {
            description.setFileExtension( fileDisplayName.substring( dotIndex ).toLowerCase() );
        }
        description.setLastModified( data.getLastModified() );
        description.setFilesize( data.getFileSize() );
        // store the data for later use
        description.setData( data );

        return description;
    }

    /**
     * initialize the LargeContent for data transfer and synchronize progress with the given executingWorker.
     *
     * @param description the description to use for initialization
     * @param logger any occurred error will be logged
     * @param executingWorker (optionally) for progress handling
     * @param msg for translations
     * @return a prepared LargeContent
     * @throws IOException if there is an error with the stream of data
     */
    private static LargeContent initRequest( final AttachmentDescription description, final ClientLogger logger,
                                             AsyncWorker<?, ?> executingWorker, Msg msg ) throws IOException
    {
        // A worker passed in must already be running its call(), otherwise this throws before any
        // state changes. A null worker is allowed: the problem is only logged and the transfer
        // goes on without progress reporting.
        if( ( executingWorker != null && executingWorker.getState() != SwingWorker.StateValue.STARTED ) )
        {
            throw new IllegalStateException( "sendDataForFile is only allowed in the call() method of an AsyncWorker!" );
        }

        LargeContent attachment;
        final DefaultBoundedRangeModel model = new DefaultBoundedRangeModel();
        if( executingWorker != null )
        {
            executingWorker.setType( AsyncWorker.Type.DETERMINATE );
            executingWorker.setProgressModel( model );
            executingWorker.setMessage( msg.getMsg( "Update.Progress", description.getFileName() ) );
        }
        else
        {
            logger.log( new IllegalStateException( "sendDataForFile is only allowed in the call() method of an AsyncWorker!" ),
                        "AddAttachmentHandler", 16 );
        }

        // The server call needs an owner id, so -1 stands for "no owner yet". This setting
        // persists on the caller's description.
        if(description.getOwnerId() == null)
        {
            description.setOwnerId( -1 );
        }
        final AttachmentContent content = description.getData();
        content.setState( AttachmentContent.STATE.EXECUTING );
        if( content.getFile() != null )
        {
            attachment = new ProgressLargeContent( content.getFile(), new FileProgressListener()
            {
                private long progress;

                @Override
                public void notifyLoadState( long allreadyReaded )
                {
                    // The listener reports increments, so they are summed here. For example, 512
                    // KiB read of a 2048 KiB file gives 524288 * 100 / 2097152 = 25 percent.
                    progress += allreadyReaded;
                    // Clamping to 1 keeps an empty or unknown-size file from dividing by zero. The
                    // product is computed in long before the cast to int.
                    long fileSize = Math.max( content.getFileSize(), 1 );
                    model.setValue( (int)( progress * 100 / fileSize ) );
                }

                @Override
                public void notifyFileChanged( String filename )
                {
                }

            } );
        }
        else
        {
            attachment = new ProgressLargeContent( content.getData(), new FileProgressListener()
            {
                private long progress;

                @Override
                public void notifyLoadState( long allreadyReaded )
                {
                    progress += allreadyReaded;
                    long fileSize = Math.max( content.getFileSize(), 1 );
                    model.setValue( (int)( progress * 100 / fileSize ) );
                }

                @Override
                public void notifyFileChanged( String filename )
                {
                }
            } );
        }

        // Content created from an editor image is flagged, so the server treats it as an embedded
        // image rather than a plain attachment.
        boolean isEmbeddedImage = content.getImageData() != null;
        if( isEmbeddedImage )
        {
            attachment.setContentType( LargeContent.LargeContentType.EmbeddedImage );
        }

        return attachment;
    }

    /**
     * Send data to server, storing it in the temporary attachment data.
     * It can be used for AutoText InfoSheet and Attachment data.
     *
     * @param description Descriptor of the file to send
     * @param requestHandler to send with
     * @param logger any occurred error will be logged
     * @param executingWorker (optionally) for progress handling
     * @param msg for translations
     * @param notifier notifier for errors
     */
    public static void sendDataForFile( AttachmentDescription description, AttachmentsConnect requestHandler, ClientLogger logger,
                                        AsyncWorker<?, ?> executingWorker, Msg msg, ErrorNotification notifier )
    {
        AttachmentContent content = description.getData();
        try
        {
            // call initRequest() to prepare LargeContent and connect it with progressModel
            LargeContent attachment = initRequest( description, logger, executingWorker, msg );

            String serverErrorDescription = requestHandler.saveTempAttachmentData( description.getFilePath(), attachment );
            if(executingWorker != null)
            {
                // Progress returns to indeterminate once the transfer is done, whatever the
                // outcome.
                executingWorker.setType( AsyncWorker.Type.INDETERMINATE );
                executingWorker.setMessage( "" );
            }
            // An empty error text from the server means success. Any other text marks the content
            // FAILED and is shown to the user.
            if(serverErrorDescription.length() == 0)
            {
                content.setState( AttachmentContent.STATE.DELIVERED );
            }
            else
            {
                content.setState( AttachmentContent.STATE.FAILED );
                notifier.addErrorNotification( description, serverErrorDescription );
                logger.log( serverErrorDescription, "AddAttachmentHandler", 16 );
            }
        }
        catch(IOException e)
        {
            content.setState( AttachmentContent.STATE.FAILED );
            notifier.addErrorNotification( description, e );
            logger.log( e, "AddAttachmentHandler", 16 );
        }
    }

    /**
     * Send data to server.
     * It can be used for AutoText InfoSheet and Attachment data.
     *
     * @param description Descriptor of the file to send
     * @param requestHandler to send with
     * @param logger any occurred error will be logged
     * @param executingWorker (optionally) for progress handling
     * @param msg for translations
     * @param imageEmbeddingData data for EmbeddedImage (Attachment linked to the given EmbeddedImage)
     * @param notifier notifier for errors
     */
    public static void sendDataForFile( AttachmentDescription description, AttachmentsConnect requestHandler, ClientLogger logger,
                                        AsyncWorker<?, ?> executingWorker, Msg msg, AttachmentContent.ImageEmbeddingData imageEmbeddingData, ErrorNotification notifier )
    {
        AttachmentContent content = description.getData();
        try
        {
            // call initRequest() to prepare LargeContent and connect it with progressModel
            LargeContent attachment = initRequest( description, logger, executingWorker, msg );

            String fileName = description.getFileName();
            attachment.setName( fileName );
            // Keeps a modification time the LargeContent already carries, and falls back to the
            // description's only when none is set (zero or negative).
            if (attachment.getLastModified() <= 0 ) {
                attachment.setLastModified( description.getLastModified() );
            }
            LargeContent[] attachmentArray = new LargeContent[] {attachment};
            AttachmentDescription[] result = requestHandler.addAttachments( description.getAttachmentType(), 
                                                                            description.getOwnerId(), description.getStepId(), attachmentArray);

            if(executingWorker != null)
            {
                executingWorker.setType( AsyncWorker.Type.INDETERMINATE );
                executingWorker.setMessage( "" );
            }
            // Only exactly one returned description counts as success, because exactly one
            // LargeContent was sent. A null, empty or longer result marks the content FAILED.
            if(result != null && result.length == 1)
            {
                content.setState( AttachmentContent.STATE.DELIVERED );
                if (imageEmbeddingData != null)
                {
                    // Repoints the embedded image in the editor to the server-side RESTful path,
                    // so the text no longer refers to local image data.
                    imageEmbeddingData.getImageReference().setURL( result[0].getRESTfulFilePath() );
                }
                // The server's values replace the local ones, since the server may rename the file
                // or assign the step.
                description.setFilePath( result[0].getFilePath() );
                description.setFileName( result[0].getFileName() );
                description.setLastModified( result[0].getLastModified() );
                description.setStepId( result[0].getStepId() );
            }
            else
            {
                content.setState( AttachmentContent.STATE.FAILED );
                notifier.addErrorNotification( description, "There was no acknowledgment from server while sending attachment." );
                logger.log( "no result " + result, "AddAttachmentHandler", 16 );
            }
        }
        catch(IOException e)
        {
            content.setState( AttachmentContent.STATE.FAILED );
            notifier.addErrorNotification( description, e );
            logger.log( e, "AddAttachmentHandler", 16 );
        }
    }

    /**
     * Waits for all Attachments to finished
     *
     * @param attachmentList the pending attachments
     */
    public static void waitForFinished( ArrayList<AttachmentDescription> attachmentList, Msg msg )
        throws PluginOperationFailedException
    {
        for( AttachmentDescription description : attachmentList )
        {
            if(description.getData() != null)
            {
                AttachmentContent att = description.getData();

                // wait until DELIVERED or FAILED
                while( (att.getState() != AttachmentContent.STATE.DELIVERED) && (att.getState() != AttachmentContent.STATE.FAILED) )
                {
                    try
                    {
                        Thread.sleep( 200 );
                    }
                    catch(InterruptedException ex)
                    {
                        Thread.currentThread().interrupt();
                        throw new PluginOperationFailedException( msg.getMsg( "Upload.Error.ForException", description.getFileName() ) );
                    }
                }

                // The first FAILED attachment aborts the whole wait. Attachments after it in the
                // list are neither waited for nor cleared.
                if(att.getState() == AttachmentContent.STATE.FAILED)
                {
                    throw new PluginOperationFailedException( msg.getMsg( "Upload.Error.ForException", description.getFileName() ) );
                }

                // Dropping the content marks the description as finished, so a later call skips
                // it.
                description.setData( null );
            }
        }
    }

    /**
     * Transferes a text to the server using a background thread if im EDT-Thread
     *
     * @param requestHandler to send the text with
     * @param text the text to send
     * @param dbId object id in server db
     * @param ticketText true if the text is meant for a ticket
     */
    public static void sendText( final AttachmentsConnect requestHandler, final String text, final int dbId,
                                 final boolean ticketText )
    {
        try
        {
            // On the event dispatch thread, the update runs on a new thread so the UI is not
            // blocked. Elsewhere it runs synchronously. Failures are only printed in both cases.
            if(EventQueue.isDispatchThread())
            {
                new Thread( new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            requestHandler.updateText( text, dbId, ticketText );
                        }
                        catch(Exception ex)
                        {
                            ex.printStackTrace( System.err );
                        }
                    }
                } ).start();
            }
            else
            {
                requestHandler.updateText( text, dbId, ticketText );
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace( System.err );
        }
    }

    /**
     * Finds the image referenced by the url in the text panel.
     *
     * @param url the url
     * @param editor the editor
     * @return the image
     */
    private static Image findImageByURL( String url, @SuppressWarnings( "rawtypes" ) BaseEditor editor )
    {
        if(url == null)
        {
            return null;
        }
        // Assumes the editor component is a JTextPane. Any other component raises
        // ClassCastException.
        JTextPane jEditor = (JTextPane)editor.getEditor();
        View root = jEditor.getUI().getRootView( jEditor );
        // The search is depth-first and returns the first ImageView whose src equals the URL
        // exactly.
        ImageView view = getImageView( root, url );
        return view != null ? view.getImage() : null;
    }

    private static ImageView getImageView( View root, String url )
    {
        for( int i = 0; i < root.getViewCount(); i++ )
        {
            View child = root.getView( i );
            if(child instanceof ImageView)
            {
                ImageView imageView = (ImageView)child;
                // The src attribute is either a UrlValue or any other object, which is compared by
                // its string form.
                Object urlAtt = imageView.getAttributes().getAttribute( HTML.Attribute.SRC );
                String imageUrl = null;
                if(urlAtt instanceof UrlValue)
                {
                    imageUrl = ((UrlValue)urlAtt).getUrl();
                }
                else
                {
                    imageUrl = String.valueOf( urlAtt );
                }
                if(url.equals( imageUrl ))
                {
                    return imageView;
                }
            }
            else
            {
                // Only containers are searched further. An ImageView that does not match ends that
                // branch.
                ImageView result = getImageView( child, url );
                if(result != null)
                {
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Gets the name of an Image from a url
     *
     * @param url to find the name for
     * @return the name
     */
    private static String getImageNameFromUrl( String url )
    {
        if(url == null)
        {
            return IMAGE_DEFAULT_NAME;
        }
        try
        {
            URL refUrl = new URL( url );
            String path = refUrl.getPath();
            int lastSeparator = path.lastIndexOf( '/' );
            if(lastSeparator >= 0)
            {
                path = path.substring( lastSeparator + 1 );
            }
            int lastDot = path.lastIndexOf( '.' );
            // A dot at position 0 is kept, so "/img/.hidden" yields ".hidden", while
            // "/img/logo.png" yields "logo". An empty result falls back to "picture".
            if(lastDot > 0)
            {
                path = path.substring( 0, lastDot );
            }
            return path.length() > 0 ? path : IMAGE_DEFAULT_NAME;
        }
        catch(MalformedURLException e)
        {
            return IMAGE_DEFAULT_NAME;
        }
    }

    /**
     * Fetch all embedded images without RESTful urls from the given editor that are referred to the given attachmentType.
     * These images are automatically converted to attachments.
     *
     * @param attachmentType the type of the attachment
     * @param textEditor the text editor
     * @param logger logger
     * @param notifier notifier for errors
     *
     * @return list of attachments
     */
    public static ArrayList<AttachmentDescription> fetchEmbeddedImagesWithoutRestfulPathsOfGivenType( AttachmentOwnerType attachmentType,
                                                                                                      BaseEditor<?, ?> textEditor, ClientLogger logger,
                                                                                                      ErrorNotification notifier )
    {
        ArrayList<AttachmentDescription> attachmentList = new ArrayList<AttachmentDescription>();
        EmbeddedImage[] images = textEditor.getEmbeddedImages();
        if( images != null )
        {
            for( EmbeddedImage embeddedImage : images )
            {
                String imgUrl = embeddedImage.getUrl();
                if( imgUrl != null )
                {
                    // The patched URL is written back into the editor image before the type check.
                    // This side effect happens even for images that are then skipped.
                    imgUrl = AttachmentPathPatcher.patch( imgUrl );
                    embeddedImage.setURL( imgUrl );
                    if( AttachmentFilePathBuilder.isRestfulPathOfGivenAttachmentType( imgUrl, attachmentType ) )
                    {
                        // skip images that already refer to an attachment of the given type
                        continue;
                    }
                }

                // At this point we have an image without RESTful path that we may want to convert to an attachment
                addEmbeddedImageToTheListIfPossible( embeddedImage, textEditor, attachmentList, logger, notifier );
            }
        }

        return attachmentList;
    }

    /**
     * Fetch all embedded images from the given editor.
     * These images are automatically converted to attachments.
     *
     * @param textEditor the text editor
     * @param attachmentList currently used attachments, may be null
     * @param compareList previous attachments for checking, may be null
     * @param logger logger
     * @param notifier notifier for errors
     * @return the attachment list extended by the embedded images
     */
    public static ArrayList<AttachmentDescription> fetchEmbeddedImages( BaseEditor<?, ?> textEditor,
                                                                        ArrayList<AttachmentDescription> attachmentList,
                                                                        ArrayList<AttachmentDescription> compareList, ClientLogger logger,
                                                                        ErrorNotification notifier )
    {
        EmbeddedImage[] images = textEditor.getEmbeddedImages();
        // With no images, the given list is returned unchanged, which may be null.
        if( images != null && images.length > 0 )
        {
            if( attachmentList == null )
            {
                attachmentList = new ArrayList<AttachmentDescription>();
            }
            // check if the image exists in the compareList
            nextImage: for( EmbeddedImage embeddedImage : images )
            {
                String imgUrl = embeddedImage.getUrl();
                if( imgUrl != null )
                {
                    imgUrl = AttachmentPathPatcher.patch( imgUrl );
                    embeddedImage.setURL( imgUrl );
                    for( AttachmentDescription description : attachmentList )
                    {
                        // attachment already in the list
                        if( imgUrl.equals( description.getFilePath() ) ||
                            imgUrl.equals( description.getRESTfulFilePathDecoded() ) )
                        {
                            continue nextImage;
                        }
                    }
                    if( compareList != null )
                    {
                        for( AttachmentDescription description : compareList )
                        {
                            // attachment already present in the compare list, add to attachmentList
                            if( imgUrl.equals( description.getFilePath() ) ||
                                imgUrl.equals( description.getRESTfulFilePathDecoded() ) )
                            {
                                // A match from the earlier list is reused as is, so the same
                                // description object appears in both lists.
                                attachmentList.add( description );
                                continue nextImage;
                            }
                        }
                    }
                }

                // At this point we have an image that we may want to convert to an attachment
                addEmbeddedImageToTheListIfPossible( embeddedImage, textEditor, attachmentList, logger, notifier );
            } // next image
        }
        return attachmentList;
    }

    private static void addEmbeddedImageToTheListIfPossible( EmbeddedImage embeddedImage, BaseEditor<?, ?> textEditor,
                                                             ArrayList<AttachmentDescription> attachmentList, ClientLogger logger,
                                                             ErrorNotification notifier )
    {
        // new embedded image
        AttachmentContent embImage = null;
        // check if we can get it from file first
        String imgUrl = embeddedImage.getUrl();
        // Resolution order for an embedded image is: a local file for file: URLs, then the bytes
        // behind an attachment REST URL, then the bytes behind the URL itself, and finally
        // re-encoding the in-memory image as JPG.
        if( imgUrl != null && imgUrl.toLowerCase().startsWith( "file:/" ) )
        {
            // create a file from the url name
            try
            {
                File file = new File( new URL( imgUrl ).toURI() );
                if( file.exists() )
                {
                    embImage = new AttachmentContent( file );
                }
            }
            catch( Exception ex )
            {
                notifier.addErrorNotification( imgUrl, ex );
                logger.log( ex, "Anlagen", 16 );
            }
        }
        if( embImage == null )
        {
            Image image;
            if( embeddedImage.getImageData() == null )
            {
                // no imageData, try to read it from url
                Document doc = textEditor.getEditor().getDocument();
                URL base = doc instanceof InetHtmlDocument ? ((InetHtmlDocument)doc).getBase() : null;
                // Without image data in the embedded image, the image object is taken from the
                // image cache, or else from the view rendering it. If both fail, an error is
                // reported and nothing is added.
                image = ImageCache.getStaticInstance().getCachedImage( imgUrl, base );
                if( image == null )
                {
                    image = findImageByURL( imgUrl, textEditor );
                    if( image == null )
                    {
                        notifier.addErrorNotification( imgUrl, imgUrl == null || imgUrl.startsWith( "CACHE" )
                                ? "No image data in memory"
                                : "URL not resolvable" );
                        return;
                    }
                }
            }
            else
            {
                image = embeddedImage.getImageData().getImage();
            }
            embImage = getEmbeddedImageFromAttachmentURL( imgUrl, textEditor );
            if( embImage == null )
            {
                embImage = getEmbeddedImageFromURL( imgUrl );
            }
            if( embImage == null )
            {
                // ImageIO writes only RenderedImage, so other Image types are first drawn into an
                // ARGB BufferedImage of the same size.
                if( image != null && !(image instanceof RenderedImage) ) //only rendered Images can be written
                {
                    // create a buffered Image
                    BufferedImage img = new BufferedImage( image.getWidth( null ), image.getHeight( null ),
                                                           BufferedImage.TYPE_INT_ARGB );
                    Graphics2D g = img.createGraphics();

                    g.drawImage( image, 0, 0, null );
                    g.dispose();
                    image = img;
                }
                if( image instanceof RenderedImage )
                {
                    embImage = getEmbeddedImageAsJpg( (RenderedImage)image, imgUrl, attachmentList, logger, notifier );
                }
                else
                {
                    PrintStream err = System.err;
                    err.println( "Cannot save Image of type: " + image.getClass().getName() );
                    notifier.addErrorNotification( imgUrl, "Cannot save Image of type: " + image.getClass().getName() );
                }
            }
        }
        if( embImage != null )
        {
            // only use the image with data
            attachmentList.add( createDescriptionFromData( embImage ) );
            embImage.setImageReference( embeddedImage, textEditor );
        }
    }

    private static AttachmentContent getEmbeddedImageFromAttachmentURL( String imgUrl, BaseEditor<?, ?> textEditor )
    {
        if( !AttachmentFilePathBuilder.isRestfulPath( imgUrl ) )
        {
            return null;
        }
        try
        {
            // create full URL based of the document base
            Document doc = textEditor.getEditor().getDocument();
            URL base = doc instanceof InetHtmlDocument ? ((InetHtmlDocument)doc).getBase() : null;
            // A relative REST path is resolved against the document base. With a null base, only
            // an absolute path works; otherwise the MalformedURLException (an IOException) yields
            // null.
            URL completeImgURL = new URL( base, imgUrl );
            // AutoText attachments get the fixed name "autoTextAttachment" plus the detected image
            // extension.
            if( AttachmentFilePathBuilder.isRestfulPathOfGivenAttachmentType( imgUrl, AttachmentOwnerType.AutoTextAttachment ) )
            {
                return getEmbeddedImageWithCustomNameFromURL( completeImgURL, "autoTextAttachment" );
            }
            else
            {
                return getEmbeddedImageFromURL( completeImgURL );
            }
        }
        catch( IOException ex )
        {
            return null;
        }
    }

    private static AttachmentContent getEmbeddedImageWithCustomNameFromURL( URL imgUrl, String fileNameWithoutExtension )
    {
        try
        {
            byte[] bytes = getBytesFromImageURL( imgUrl );
            String fileName = fileNameWithoutExtension; // could have still no extension
            String formatName = getImageFormatName( bytes );
            // If no ImageIO reader recognizes the bytes, the name stays without an extension.
            if( !formatName.isEmpty() )
            {
                fileName = fileNameWithoutExtension + "." + formatName;
            }
            return new AttachmentContent( fileName, bytes );
        }
        catch( IOException ex )
        {
            return null;
        }
    }

    private static AttachmentContent getEmbeddedImageFromURL( String imgUrl )
    {
        try
        {
            return getEmbeddedImageFromURL( new URL( imgUrl ) );
        }
        catch( MalformedURLException ex )
        {
            return null;
        }
    }

    private static AttachmentContent getEmbeddedImageFromURL( URL imgUrl )
    {
        try
        {
            byte[] bytes = getBytesFromImageURL( imgUrl );
            String formatName = getImageFormatName( bytes );
            String fileName = createFileNameFrom( imgUrl.toString(), formatName );
            return new AttachmentContent( fileName, bytes );
        }
        catch( IOException ex )
        {
            return null;
        }
    }

    private static AttachmentContent getEmbeddedImageAsJpg( RenderedImage image, String imgUrl,
                                                            List<AttachmentDescription> attachmentList, ClientLogger logger,
                                                            ErrorNotification notifier )
    {
        try
        {
            ImageConverter imCon = ImageConverterFactory.getInstance().getImageConverterInstance();
            ImageConverter.ImageData imageData = imCon.convertToJpg( image );
            // A null or empty encoding is reported as an error rather than added as an empty
            // attachment.
            if(imageData.getData()!=null && imageData.getData().length > 0)
            {
                // The name is derived from the URL and made unique within the current list, e.g.
                // "logo.jpg", or "logo(1).jpg" if that is taken.
                return new AttachmentContent( getName( attachmentList, getImageNameFromUrl( imgUrl ), "." + imageData.getType() ),
                                          imageData.getData() );
            }
            else
            {
                notifier.addErrorNotification( imgUrl, "Cannot encode image of type: " + image.getClass().getName() );
                return null;
            }
        }
        catch( IOException ex )
        {
            notifier.addErrorNotification( imgUrl, ex );
            logger.log( ex, "Anlagen", 16 );
            return null;
        }
    }

    private static String createFileNameFrom( String imgRESTfulPath, String formatName )
    {
        // Keeps everything after the last '/', then swaps the extension for the detected format,
        // e.g. ".../files/photo.bmp" with "png" gives "photo.png". An empty format keeps the name
        // unchanged.
        String fileName = imgRESTfulPath.substring( imgRESTfulPath.lastIndexOf( '/' ) + 1 );
        if( formatName.isEmpty() )
        {
            return fileName;
        }
        if( fileName.contains( "." ) )
        {
            fileName = fileName.substring( 0, fileName.lastIndexOf( '.' ) );
        }
        fileName = fileName + "." + formatName;
        return fileName;
    }

    private static byte[] getBytesFromImageURL( URL imageURL )
        throws IOException
    {
        // Reads the whole response into memory in 1024-byte chunks. Both streams are closed even
        // on failure.
        try( InputStream in = imageURL.openConnection().getInputStream() )
        {
            try( ByteArrayOutputStream out = new ByteArrayOutputStream() )
            {
                int size = 1024;
                byte[] buf = new byte[size];
                int len;
                while( (len = in.read( buf, 0, size )) != -1 )
                {
                    out.write( buf, 0, len );
                }
                return out.toByteArray();
            }
        }
    }

    private static String getImageFormatName( byte[] bytes )
    {
        try( ByteArrayInputStream inputStream = new ByteArrayInputStream( bytes ) )
        {
            try( ImageInputStream imageInputStream = ImageIO.createImageInputStream( inputStream ) )
            {
                // Returns the format name of the first reader that accepts the bytes, or "" when
                // none does or reading fails.
                Iterator<ImageReader> iterator = ImageIO.getImageReaders( imageInputStream );
                if( iterator.hasNext() )
                {
                    ImageReader reader = iterator.next();
                    return reader.getFormatName();
                }
            }
        }
        catch( IOException e )
        {
            // ignore and return empty string
        }
        return "";
    }

    /**
     * Gives a name for a simple file that is not in the list
     *
     * @param attachments to check against
     * @param prefix the prefix of the name
     * @param sufix the extension of the name
     * @return the full name that is not contained in the attachments
     */
    public static String getName( List<AttachmentDescription> attachments, String prefix, String sufix )
    {
        String name = null;
        int counter = 0;
        // find name ant test if it is really unique
        while( (name = testName( attachments, prefix, sufix, counter )) == null )
        {
            counter++;
        }
        return name;
    }

    /**
     * Tests a name to be unique
     *
     * @param attachments to check against
     * @param prefix the prefix of the name
     * @param sufix the extension of the name
     * @param counter add this to name
     * @return the full name that is not contained in the attachments
     */
    private static String testName( List<AttachmentDescription> attachments, String prefix, String sufix, int counter )
    {
        String name;
        if(counter == 0)
        {
            name = prefix + sufix;
        }
        else
        {
            name = prefix + "(" + counter + ")" + sufix;
        }
        // name ist entweder korrekt, oder es wird durch den Zähler ein korrekter Name erreicht
        for( AttachmentDescription description : attachments )
        {
            // The comparison ignores case, so "Picture.JPG" clashes with "picture.jpg".
            if(name.equalsIgnoreCase( description.getPrefixedNameWithExtension() ))
            {
                return null;
            }
        }
        return name;
    }

    /**
     * Set the file path to an AttachmentDescription
     *
     * @param descript the description to set the path again
     * @param ticketId that owns the attachemnt
     * @param stepId that owns the attachment
     */
    public static void setFilePath( AttachmentDescription descript, int ticketId, int stepId )
    {
        descript.setOwnerId( new Integer( ticketId ) );
        descript.setStepId( new Integer( stepId ) );

        // Groups paths into buckets of 1000 ticket ids by rounding toward zero, e.g. ticketId
        // 12345 gives "/Attachments_12000/<name>". Because Java's % keeps the sign, -1234 gives
        // -1000.
        descript.setFilePath( NAME_PREFIX
                              + (ticketId - (ticketId % 1000))
                              + "/" + descript.getPrefixedNameWithExtension() );
    }

    /**
     * @return a new JPanel with the correct Layoutmanager
     */
    public static JPanel getAttachmentPresenterPanel()
    {
        return new JPanel( new FlowLayout( FlowLayout.LEFT, 10, 0 )
        {
            private static final long serialVersionUID = 1L;

            @Override
            public Dimension minimumLayoutSize( Container target )
            {
                return computeSize( target, false );
            }

            @Override
            public Dimension preferredLayoutSize( Container target )
            {
                return computeSize( target, true );
            }

            private Dimension computeSize( Container target, boolean minimum )
            {
                // Sizes are computed under the AWT tree lock, so the component list cannot change
                // during the loop.
                synchronized( target.getTreeLock() )
                {
                    int hgap = getHgap();
                    int vgap = getVgap();
                    int w = target.getWidth();
                    // Let this behave like a regular FlowLayout (single row)
                    // if the container hasn't been assigned any size yet
                    if(w == 0)
                    {
                        w = Integer.MAX_VALUE;
                    }
                    Insets insets = target.getInsets();
                    if(insets == null)
                    {
                        insets = new Insets( 0, 0, 0, 0 );
                    }
                    int reqdWidth = 0;
                    // The usable row width excludes the insets and a gap on both sides. With w at
                    // Integer.MAX_VALUE, this subtraction cannot overflow.
                    int maxwidth = w - (insets.left + insets.right + hgap * 2);
                    int n = target.getComponentCount();
                    int x = 0, y = insets.top, rowHeight = 0;
                    for( int i = 0; i < n; i++ )
                    {
                        Component c = target.getComponent( i );
                        if(c.isVisible())
                        {
                            // The flag chooses between the children's minimum and preferred sizes.
                            Dimension d = minimum ? c.getMinimumSize() : c.getPreferredSize();
                            // The first component of a row is always placed, even when it is wider
                            // than maxwidth. So every row holds at least one component.
                            if( x == 0 || x + d.width <= maxwidth )
                            {
                                if(x > 0)
                                {
                                    x += hgap;
                                }
                                x += d.width;
                                rowHeight = Math.max( rowHeight, d.height );
                            }
                            else
                            {
                                // Wrapping starts the new row with this component's width. y moves
                                // down by the finished row's height plus vgap.
                                x = d.width;
                                y += vgap + rowHeight;
                                rowHeight = d.height;
                            }
                            // The required width is that of the widest row, without gaps at the
                            // row ends.
                            reqdWidth = Math.max( reqdWidth, x );
                        }
                    }
                    // Adds the height of the last row, which the loop never closes.
                    y += rowHeight;
                    return new Dimension( reqdWidth + insets.left + insets.right, y );
                }
            }
        } ); // 10 pixel horizontal gap
    }

}
