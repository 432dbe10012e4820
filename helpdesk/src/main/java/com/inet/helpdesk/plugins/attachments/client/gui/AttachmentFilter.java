package com.inet.helpdesk.plugins.attachments.client.gui;

import com.inet.helpdesk.core.ClientLogger;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.plugin.annotations.Singleton;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentsConnect;
import com.inet.helpdesk.plugins.attachments.shared.Constants;
import com.inet.helpdesk.plugins.attachments.shared.Constants.FILE_ACCESS_TYPE;
import com.inet.helpdesk.rpc.JsonRpcClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An object representing the filter on the client side for the attachment panel
 *
 *
 */
@Singleton
public class AttachmentFilter
{

    /**
     * A map mapping all available file extensions of the filter to their accessable type
     */
    private Map<String, FILE_ACCESS_TYPE> filter;

    /**
     * Fetches the filter from the server
     *
     * @param rpcClient rpcClient
     * @param logger the ClientLogger
     */
    @Inject
    public AttachmentFilter( JsonRpcClient rpcClient, ClientLogger logger )
    {
        AttachmentsConnect rpcConnection = rpcClient.createRPCProxy( AttachmentsConnect.class );
        try
        {
            // Entries whose value is not a FILE_ACCESS_TYPE constant name are dropped, and their
            // extensions then count as read.
            Map<String, String> serverMap = rpcConnection.getAccessFilterSettings();
            filter = new HashMap<String, FILE_ACCESS_TYPE>();

            for( Map.Entry<String, String> e : serverMap.entrySet() )
            {
                try
                {
                    filter.put( e.getKey(), FILE_ACCESS_TYPE.valueOf( e.getValue() ) );
                }
                catch( IllegalArgumentException e1 )
                {
                    // ignore an invalid entry
                }
            }
        }
        catch( IOException e )
        {
            // On a failed request the defaults are used instead of an empty filter.
            logger.error( e, "AttachmentsFilter" );
            filter = Constants.DEFAULT_FILE_FILTER_SETTINGS;
        }
    }

    /**
     * Get the most strict file access type of a list of attachments
     *
     * @param list the list of attachments
     * @return the most strict access type of all elements, unknown extensions count as read, gets none if the
     *         list is empty
     */
    public FILE_ACCESS_TYPE getAccessType( List<AttachmentDescription> list )
    {
        if( list == null || list.size() == 0 )
            return FILE_ACCESS_TYPE.none;
        // Starts at full and keeps the entry with the smallest ordinal, so this relies on the enum
        // being ordered from strictest to least strict. A none result returns at once, since
        // nothing can be stricter.
        FILE_ACCESS_TYPE type = FILE_ACCESS_TYPE.full;
        for( AttachmentDescription desc : list )
        {
            FILE_ACCESS_TYPE descType = getTypeForAttachment( desc );
            if( descType == FILE_ACCESS_TYPE.none )
            {
                return descType;
            }
            if( descType.ordinal() < type.ordinal() )
            {
                type = descType;
            }
        }
        return type;
    }

    /**
     * Get the File access type for a given extension
     *
     *
     * @param extension The extension to check for
     * @return the File access type for an extension
     */
    public FILE_ACCESS_TYPE getAccessTypeForExtension( String extension )
    {
        // The extension is looked up exactly as given, with no leading dot removed; extensions not
        // in the filter count as read.
        FILE_ACCESS_TYPE type = filter.get( extension );
        return type != null ? type : FILE_ACCESS_TYPE.read;
    }

    /**
     * Check the access type of an {@link AttachmentDescription}
     *
     * @param att the attachment to check
     * @return the access type of that AttachmentDescription
     */
    private FILE_ACCESS_TYPE getTypeForAttachment( AttachmentDescription att )
    {
        String extension = att.getFileExtension();
        // A null extension is looked up as the empty key, and a leading dot is dropped so that
        // ".pdf" and "pdf" hit the same entry.
        if( extension == null )
        {
            extension = "";
        }
        else if( extension.startsWith( "." ) )
        {
            extension = extension.substring( 1 );
        }
        FILE_ACCESS_TYPE type = filter.get( extension );
        return type != null ? type : FILE_ACCESS_TYPE.read;
    }
}
