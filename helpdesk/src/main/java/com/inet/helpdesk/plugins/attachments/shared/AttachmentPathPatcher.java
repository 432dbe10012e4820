package com.inet.helpdesk.plugins.attachments.shared;

import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;

/**
 * Utility class to patch attachment paths, converting older expressions into
 * the newer RESTful style.
 */
public class AttachmentPathPatcher {

    public static final String OLD_STYLE_PATH_PREFIX = "/Attachments_";
    private static final String TEMP_PATH_PREFIX = "/Attachments/Attachments_Temp/";
    public static final String ATTACHMENT_CONTEXT_PREFIX = "/Attachments/";

    /**
     * Patches the {@code path} such that the old-style path will be converted
     * to the newer RESTful api path while ignoring non-restful/
     * temporary-restful paths.
     * 
     * @param path the file path to patch
     * @return the patched path
     * @throws IllegalArgumentException if the given path is null
     */
    public static String patch( String path ) {

        if( path == null ) {
            throw new IllegalArgumentException( "given path must not be null" );
        }

        // Must come before the RESTful check, because the temp prefix also starts with
        // "/Attachments/".
        if( doesStartWithTempPath( path ) ) {
            // ignore temp-restful paths
            return path;
        } else if( doesStartWithOldStyle( path ) ) {
            return convertToRestfulIfPossible( path );
        } else if( doesStartWithRestfulStyle( path ) ) {
            return includeTicketAttachmentTypeIfNoneIsSet( path );
        } else {
            // ignore non-restful paths
            return path;
        }
    }

    private static boolean doesStartWithTempPath( String path ) {
        return path.startsWith( TEMP_PATH_PREFIX );
    }

    private static boolean doesStartWithOldStyle( String path ) {
        return path.startsWith( OLD_STYLE_PATH_PREFIX );
    }

    private static String convertToRestfulIfPossible( String path ) {
        // For example, "/Attachments_<v>/<rest>" loses the prefix here and the "<v>/" segment
        // below, leaving "<rest>" as the old key path.
        String newPath = path.substring( OLD_STYLE_PATH_PREFIX.length() );
        // strip version to just have key path

        int indexOf = newPath.indexOf( '/' );
        // A path without a slash after the prefix has no key path and is returned unchanged.
        if( indexOf >= 0 ) {
            newPath = newPath.substring( indexOf + 1 );
            try {
                // Old-style paths always belonged to tickets, so the ticket type is assumed.
                AttachmentKey attachmentKey = AttachmentFilePathBuilder.convertOldPathToKey( newPath,
                                                                                             AttachmentOwnerType.TicketAttachment );
                return '/' + AttachmentFilePathBuilder.getRestfulPath( attachmentKey );
            } catch( IllegalArgumentException e ) {
                // file path was not syntactically sound, return source path.
                return path;
            }
        } else {
            return path;
        }
    }

    private static String includeTicketAttachmentTypeIfNoneIsSet( String path ) {
        if( doesIncludeAttachmentType( path ) ) {
            return path;
        } else {
            return includeTicketAttachmentType( path );
        }
    }

    private static String includeTicketAttachmentType( String path ) {
        String ticketAttachmentSubContext = AttachmentOwnerType.TicketAttachment.getAttachmentSubContext();
        // Keeps the prefix's trailing slash. For example, "/Attachments/12/a.png" gives
        // "/12/a.png" and then "/Attachments/ticket/12/a.png".
        String attachmentPart = path.substring( ATTACHMENT_CONTEXT_PREFIX.length() - 1 );
        return ATTACHMENT_CONTEXT_PREFIX + ticketAttachmentSubContext + attachmentPart;
    }

    private static boolean doesIncludeAttachmentType( String path ) {
        for( AttachmentOwnerType type : AttachmentOwnerType.values() ) {
            // The trailing '/' stops "/Attachments/tickets/..." from counting as the "ticket"
            // context.
            if( path.startsWith( ATTACHMENT_CONTEXT_PREFIX + type.getAttachmentSubContext() + '/' ) ) {
                return true;
            }
        }
        return false;
    }

    private static boolean doesStartWithRestfulStyle( String path ) {
        return path.startsWith( ATTACHMENT_CONTEXT_PREFIX );
    }
}
