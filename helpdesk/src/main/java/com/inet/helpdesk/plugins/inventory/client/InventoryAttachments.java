/*
 * Connects inventory assets to the shared attachment service. Every method looks the service up
 * from the ServerPluginManager on each call and always uses the DeviceAttachment owner type.
 * Attachments are either copied from another owner's stored files or taken from multipart request
 * parts. Both paths wrap the data in a LargeContent whose stream provider records each opened
 * stream, so the stream can be closed after updateAttachment returns. Reading, deleting and
 * availability checks use the same service. Failures are logged to the plugin logger instead of
 * thrown, so callers get empty lists, false, or attachments that are skipped without notice.
 */
package com.inet.helpdesk.plugins.inventory.client;

import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.plugins.attachments.server.AttachmentService;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;
import com.inet.helpdesk.plugins.inventory.client.data.InventoryAttachment;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetView;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.http.upload.AttachmentDescription;
import com.inet.http.utils.MimeTypes;
import com.inet.id.GUID;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.http.upload.AttachmentType;

import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.Part;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Helper class with methods to access the attachment module.
 */
public class InventoryAttachments
{

    /**
     * Copies the given existing attachments to the asset.
     * 
     * @param asset the current asset.
     * @param attachments the current attachments
     */
    public static void saveAttachment( AssetView asset, List<InventoryAttachment> attachments )
    {
        AttachmentService attachmentService = ServerPluginManager.getInstance().getSingleInstance( AttachmentService.class );

        // Each attachment is handled on its own: a failure for one is caught and logged by the
        // outer Throwable handler, and the loop goes on to the next.
        for( InventoryAttachment inventoryAttachment : attachments )
        {
            try
            {
                // Loads every attachment row, with its stored file row, for the source owner given
                // by getAssetId().
                Map<AttachmentRow, AttachmentFileRow> fullAttachmentDataFor = attachmentService.getFullAttachmentDataFor( AttachmentOwnerType.DeviceAttachment,
                                                                                                                          List.of( inventoryAttachment.getAssetId() ) );
                // Picks the first row whose file name equals the requested name. If names are
                // duplicated, the map's iteration order decides which one is used. No match yields
                // null, and that entry is skipped.
                Map.Entry<AttachmentRow, AttachmentFileRow> entry = fullAttachmentDataFor.entrySet()
                                                                                     .stream()
                                                                                     .filter( e -> e.getKey()
                                                                                                    .getFileName()
                                                                                                    .equals( inventoryAttachment.getFileName() ) )
                                                                                     .findFirst()
                                                                                     .orElse( null );
                if( entry != null )
                {
                    String realFilePath;
                    AttachmentRow row = entry.getKey();
                    AttachmentFileRow fileRow = entry.getValue();
                    // Both halves of the entry are needed: the file row supplies the storage path,
                    // and the attachment row supplies length, modification time and name.
                    if( fileRow != null && row != null )
                    {
                        realFilePath = fileRow.getFilePath();
                        // Resolves the stored path to a persistence entry in the application data
                        // location; a null result skips the copy.
                        PersistenceEntry file = AppDataLocation.getAttachmentFile( realFilePath );

                        if( file != null )
                        {
                            // Collects every stream the provider opens, however many times
                            // updateAttachment asks for one, so the finally block can close them
                            // all.
                            ArrayList<InputStream> openStream = new ArrayList<>();
                            LargeContent lc = new LargeContent( new LargeContent.InputStreamProvider()
                            {
                                @Override
                                public InputStream getStream()
                                {
                                    try
                                    {
                                        // If opening fails, the error is logged and null is
                                        // returned instead of an exception leaving getStream.
                                        InputStream inputStream = file.getInputStream();
                                        openStream.add( inputStream );
                                        return inputStream;
                                    }
                                    catch( Exception e )
                                    {
                                        InventoryServerPlugin.LOGGER.error( e );
                                    }
                                    return null;
                                }

                                @Override
                                public long getSize()
                                {
                                    // The size comes from the source attachment row, not from the
                                    // file entry itself.
                                    return row.getFileLength();
                                }
                            } );

                            // Copied files are always stored as plain attachments with the
                            // source's modification time and file name, so the new entry keeps the
                            // original name.
                            lc.setContentType( AttachmentType.Attachment );
                            lc.setLastModified( row.getLastModified() );
                            lc.setName( row.getFileName() );

                            try
                            {
                                // Stores the content under the target asset's integer id, passing
                                // the same -1 argument used by the delete and availability calls
                                // in this class.
                                attachmentService.updateAttachment( AttachmentOwnerType.DeviceAttachment, asset.getIntID(), -1, lc );
                            }
                            finally
                            {
                                // Runs whether updateAttachment succeeds or throws, so no stream
                                // opened for this attachment stays open after the copy. A failing
                                // close is logged, and the remaining streams are still closed.
                                for( InputStream inputStream : openStream )
                                {
                                    try
                                    {
                                        inputStream.close();
                                    }
                                    catch( IOException e )
                                    {
                                        InventoryServerPlugin.LOGGER.error( e );
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch( Throwable e )
            {
                InventoryServerPlugin.LOGGER.error( e );
            }
        }
    }

    /**
     * Saves the attachments uploaded with the request to the asset.
     * 
     * @param asset the current asset.
     * @param attachments the current attachments
     * @param request the actual servlet request
     */
    public static void saveAttachment( final AssetView asset, List<AttachmentDescription> attachments, HttpServletRequest request )
    {
        AttachmentService attachmentService = ServerPluginManager.getInstance().getSingleInstance( AttachmentService.class );

        // Parts are matched to descriptions by position: the first description reads part
        // "attachment0", the second "attachment1", and so on.
        int attachmentNumber = 0;
        // Unlike the copy overload, one list collects the streams of all uploads, and they are
        // closed only after the whole loop has finished.
        ArrayList<InputStream> openStream = new ArrayList<>();
        try
        {
            for( final AttachmentDescription ad : attachments )
            {
                try
                {
                    // The counter is incremented before the null check, so a missing part does not
                    // shift the numbering of later descriptions. For example, if "attachment1" is
                    // absent, the third description still reads "attachment2".
                    final Part f = request.getPart( "attachment" + attachmentNumber++ );
                    if( f != null )
                    {
                        LargeContent lc = new LargeContent( new LargeContent.InputStreamProvider()
                        {
                            @Override
                            public InputStream getStream()
                            {
                                try
                                {
                                    InputStream inputStream = f.getInputStream();
                                    openStream.add( inputStream );
                                    return inputStream;
                                }
                                catch( Exception e )
                                {
                                    InventoryServerPlugin.LOGGER.error( e );
                                }
                                return null;
                            }

                            @Override
                            public long getSize()
                            {
                                return f.getSize();
                            }

                        } );
                        // Type, modification time and name come from the client's description,
                        // while the size comes from the uploaded part.
                        lc.setContentType( ad.getAttachmentType() );
                        lc.setLastModified( ad.getLastModified() );
                        lc.setName( ad.getName() );

                        attachmentService.updateAttachment( AttachmentOwnerType.DeviceAttachment, asset.getIntID(), -1, lc );
                    }
                }
                catch( IOException | ServletException e )
                {
                    // IOException and ServletException from reading or storing a part are logged
                    // per attachment, and the loop continues. Other exceptions leave the method,
                    // but still pass through the finally block first.
                    InventoryServerPlugin.LOGGER.error( e );
                }
            }
        }
        finally
        {
            // Closes every stream opened during the loop; a failing close is logged and does not
            // stop the others.
            for( InputStream inputStream : openStream )
            {
                try
                {
                    inputStream.close();
                }
                catch( IOException e )
                {
                    InventoryServerPlugin.LOGGER.error( e );
                }
            }
        }
    }

    /**
     * Get the attachments of an asset.
     * 
     * @param id the asset id
     * @return the list of attachments
     */
    @Nonnull
    public static List<InventoryAttachment> getAttachments( GUID id )
    {
        // Maps each row to an InventoryAttachment with the owner id, the file name, a MIME type
        // derived from that name, the length and the modification time.
        return getAttachments( id, row -> new InventoryAttachment( row.getOwnerId(),
                                                                   row.getFileName(),
                                                                   MimeTypes.getMimeType( row.getFileName() ),
                                                                   row.getFileLength(),
                                                                   row.getLastModified() ) );
    }

    /**
     * Get the attachments of an asset.
     * @param <T> the type of the mapped values
     * 
     * @param id the asset id
     * @param mapper a function which processed the values
     * @return the list of mapped attachments
     */
    @Nonnull
    public static <T> List<T> getAttachments( GUID id, Function<AttachmentRow, T> mapper )
    {
        // An unknown id yields an empty list rather than null, keeping the @Nonnull contract.
        AssetView asset = AssetManager.getInstance().getAsset( id );
        if( asset == null )
        {
            return Collections.emptyList();
        }
        AttachmentService attachmentService = ServerPluginManager.getInstance().getSingleInstance( AttachmentService.class );

        try
        {
            // Only the attachment rows (the map keys) are used; the stored file rows are
            // discarded.
            Map<AttachmentRow, AttachmentFileRow> fullAttachmentDataFor = attachmentService.getFullAttachmentDataFor( AttachmentOwnerType.DeviceAttachment,
                                                                                                                      List.of( asset.getIntID() ) );

            // The result order follows the map's key iteration.
            return fullAttachmentDataFor.keySet().stream().map( row -> mapper.apply( row ) ).collect( Collectors.toList() );
        }
        catch( Throwable e )
        {
            InventoryServerPlugin.LOGGER.error( e );
        }
        // Reached only after an error was logged, so callers cannot tell a failed lookup from an
        // asset without attachments.
        return Collections.emptyList();
    }

    /**
     * Removes an attachment of an asset.
     * 
     * @param ownerId the asset id
     * @param filename the file name
     */
    public static void deleteAttachment( int ownerId, String filename )
    {
        AttachmentService attachmentService = ServerPluginManager.getInstance().getSingleInstance( AttachmentService.class );
        try
        {
            // Deletes by owner id and file name. Any error is logged and swallowed, so the caller
            // gets no signal when nothing was removed.
            attachmentService.deleteAttachment( AttachmentOwnerType.DeviceAttachment, ownerId, -1, filename );
        }
        catch( Throwable e )
        {
            InventoryServerPlugin.LOGGER.error( e );
        }
    }

    /**
     * Checks if the attachment still exist in the local attachment database.
     *
     * @param att the reference to the attachment.
     * @return <tt>true</tt> if the attachment exist.
     */
    public static boolean isAttachmentAvailable( InventoryAttachment att )
    {
        AttachmentService attachmentService = ServerPluginManager.getInstance().getSingleInstance( AttachmentService.class );
        // The key is built from the attachment's asset id and file name, with -1 for both
        // remaining numeric parts.
        AttachmentKey key = new AttachmentKey( AttachmentOwnerType.DeviceAttachment, att.getAssetId(), -1, -1, att.getFileName() );
        try
        {
            // Three checks must all pass: the attachment row exists, a file row for its checksum
            // and length exists, and the stored file is present. Any failed check or any error
            // returns false.
            AttachmentRow attachment = attachmentService.getAttachment( key );
            if( attachment == null )
            {
                return false;
            }
            // Stored files are found by checksum plus length, not by name.
            AttachmentFileRow attachmentFile = attachmentService.getAttachmentFile( attachment.getChecksum(), attachment.getFileLength() );
            if( attachmentFile == null )
            {
                return false;
            }
            PersistenceEntry entry = AppDataLocation.getAttachmentFile( attachmentFile.getFilePath() );
            return entry.exists();
        }
        catch( Throwable e )
        {
            InventoryServerPlugin.LOGGER.error( e );
        }
        return false;
    }
}
