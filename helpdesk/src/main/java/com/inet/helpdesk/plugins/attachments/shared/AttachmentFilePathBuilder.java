package com.inet.helpdesk.plugins.attachments.shared;

import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;
import com.inet.lib.util.EncodingFunctions;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * AttachmentFilePathBuilder is a utility class to convert old with the new key concept and vice versa.
 *
 */
@SuppressWarnings("unused")
public class AttachmentFilePathBuilder
{

    /**
     * Generates a full path to an old attachment with respect to the old system
     *
     * @param ticketId The ticket ID to get the path from
     * @param reaStepId The event ID or -1 if it is a main event
     * @param fileDisplayName The prefixed filename
     * @return The full path to the old attachment, e.g. "/Attachments_111000/111123_ReaID5_MyFile.png"
     * @throws IllegalArgumentException Either ticketId or the path to the attachment or fileDisplayName is invalid
     */
    public static String getOldAttachmentFilePath( int ticketId, int reaStepId, String fileDisplayName )
    {
        // Ticket 111123, step 5 and "MyFile.png" give
        // "/Attachments_111000/111123_ReaID5_MyFile.png".
        return getDirectoryPrefix( ticketId ) + "/" + getOldAttachmentFileName( ticketId, reaStepId, fileDisplayName );
    }

    /**
     * Returns the old prefix, to put all attachments for a ticket in a folder IN the file path,
     * together with {@link #getOldAttachmentFileName(int, int, String)} these calls will generate the ENTIRE
     * path and name of an old <code>AttachmentDescription</code>
     *
     * @param ticketId The associated ticket ID
     * @return E.g. /Attachments_111000 (just the part to glue onto the full attachments path)
     * @throws IllegalArgumentException If the given ticket ID is negative
     */
    public static String getDirectoryPrefix( int ticketId ) throws IllegalArgumentException
    {
        if( ticketId < 0 )
        {
            throw new IllegalArgumentException( "ticketId must not be negative" );
        }
        // Integer division rounds down to whole thousands: 111123 gives 111000, and 999 gives
        // "/Attachments_0".
        return "/" + "Attachments_" + ((ticketId / 1000) * 1000);
    }

    /**
     * Returns the correct attachment filename for the old model for the current event.
     * That is an attachment with a prefix, which contains the ticketID and reaStepId (=event ID) if relevant
     * and afterwards an underscore and finally the fileDisplayName.
     * The ticketID is ALWAYS relevant. If the current attachment belongs to a ticket
     * that has not been finally created yet,
     * this name/prefix describes a NOT generated ticket ID.
     *
     * The returned filename does not include the physical path where it will be stored,
     * but starts with the ticket ID and, if relevant, with the ReA ID (step ID),
     * continuing (directly after an underscore) with the given fileDisplayName.
     * NOTE HERE THAT THIS IS ONLY TRUE FOR THE OLD MODEL.
     *
     * If this attachment belongs to a main event (current event has no parent step),
     * the reaStepId must be set to -1 and will be omitted in the attachment path or filename.
     * Otherwise the resulting file name will reflect the ReaStepID.
     *
     * Examples:
     * for main event with fileDisplayName = "image.png" and ticketId = "453" =&gt; "453_image.png"
     * for non-main event (reply to reply, reply to event) with fileDisplayName = "image.png", ticketId = "453" and reaStepId = "109245" =&gt; "453_ReaID109245_image.png"
     *
     * @param ticketId the (possibly not yet generated) ticket ID to which this
     *                 attachment will belong
     * @param fileDisplayName like "image.png", or "control__1234.jpg" or
     *                        "ArbitraryNameTheUserChose.doc";
     *                        never <code>null</code> and never empty
     * @param reaStepId the id of the current event or -1 if this is a MAIN EVENT
     *                  (a ticket, for which this event is the first one)
     * @return the computed file name (without path);
     *         the resulting filename is not sanitized
     * @throws IllegalArgumentException If the ticket id or fileDisplayName are illegal
     */
    public static String getOldAttachmentFileName(int ticketId, int reaStepId, String fileDisplayName) throws IllegalArgumentException
    {
        if (ticketId < 0)
        {
            throw new IllegalArgumentException("ticketId must not be negative");
        }
        if (fileDisplayName == null)
        {
            throw new IllegalArgumentException("fileDisplayName must not be null");
        }
        if (fileDisplayName.trim().isEmpty())
        {
            throw new IllegalArgumentException("fileDisplayName must not be empty and must not contain only whitespaces");
        }

        // Only exactly -1 drops the step part, so -2 gives "453_ReaID-2_image.png". The name is
        // appended as given, with no trimming.
        String reaStepPartOfPrefix = reaStepId == -1 ? "_" : "_ReaID" + reaStepId + "_";
        return ticketId + reaStepPartOfPrefix + fileDisplayName;
    }

    /**
     * Searches a unique file name for the given fileName in the list of existing file names by appending "(number)" in the
     * file name. The increase of the number is a simple linear increment until there is no conflict.
     *
     * @param fileName The file name to stay unique in the list of existing file names.
     * @param existingFileNames The list of existing file names that must not be equal including upper/lower case ignored
     * @return fileName if there not conflict or the first conflict free file name
     */
    public static String getUniqueFileName( String fileName, List<String> existingFileNames ) throws IllegalArgumentException
    {
        if( fileName == null )
        {
            throw new IllegalArgumentException( "fileName must not be null" );
        }
        if( existingFileNames == null )
        {
            throw new IllegalArgumentException( "list of existing file names must not be null" );
        }
        String nameWithoutExtension = fileName;
        String extension = "";
        // Only the last dot splits the name: "a.tar.gz" becomes "a.tar(1).gz", and ".gitignore"
        // becomes "(1).gitignore".
        int lastDotPosition = fileName.lastIndexOf( "." );
        if( lastDotPosition >= 0 )
        {
            nameWithoutExtension = fileName.substring( 0, lastDotPosition );
            extension = fileName.substring( lastDotPosition );
        }

        String currentName = fileName;
        int index = 1;
        // The check ignores case, so "Report.PDF" conflicts with "report.pdf". With "a.png" and
        // "a(1).png" taken, the result is "a(2).png".
        boolean isNameReserved = containsIgnoreCase( existingFileNames, currentName );
        while( isNameReserved )
        {
            currentName = nameWithoutExtension + "(" + index + ")" + extension;
            index++;
            isNameReserved = containsIgnoreCase( existingFileNames, currentName );
        }

        return currentName;
    }

    /** returns true, if the collection contains the element, ignoring its case */
    private static boolean containsIgnoreCase( List<String> list, String elementToBeFound )
    {
        for( String element : list )
        {
            // Elements must be non-null, or equalsIgnoreCase throws.
            if( element.equalsIgnoreCase( elementToBeFound ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * convert the RESTful-path (or part of it) to a key (domain model)
     *
     * The restfulPath must have the format
     *
     * "(optional prefix and slash: Attachments/")[type]/[ownerId]/(optionally: stepId/(optionally: attachmentId/))[fileName]"
     *
     * This algorithm is quite liberal, which means it can be read, parsed and interpreted, even in cases,
     * where there are leading or trailing slashes, double slashes or unknown arguments.
     *
     * @param path The RESTful path to be modelled
     * @return not <code>null</code>
     * @throws IllegalArgumentException If the given restful path is invalid / does not fit the format above
     */
    public static AttachmentKey convertRestfulPathToKey( String path )
    {
        if( path == null )
        {
            throw new IllegalArgumentException();
        }

        // The slash after "Attachments" is kept here and later dropped by the split. The prefix is
        // stripped only once.
        if( path.startsWith( "Attachments/" ) )
        {
            path = path.substring( "Attachments".length() );
        }
        if( path.startsWith( "/Attachments/" ) )
        {
            path = path.substring( "/Attachments".length() );
        }
        List<String> parts = new ArrayList<String>();
        // Empty segments are discarded, which tolerates leading, trailing and double slashes.
        for( String part : path.split( "/" ) )
        {
            if( !part.isEmpty() )
            {
                parts.add( part );
            }
        }

        AttachmentOwnerType attachmentType;
        Integer id;
        // -1 marks a step or additional id that is absent from the path.
        Integer stepId = -1;
        Integer additionalId = -1;
        String fileName;
        try
        {
            // Only 3, 4 or 5 segments are accepted: type, owner, optional step, optional
            // additional id, and file name.
            if( parts.size() < 3 )
            {
                throw new IllegalArgumentException();
            }
            else if( parts.size() == 3 )
            {
                attachmentType = AttachmentOwnerType.getTypeForSubContext( parts.get( 0 ) );
                id = Integer.valueOf( parts.get( 1 ) );
                fileName = parts.get( 2 );
            }
            else if( parts.size() == 4 )
            {
                attachmentType = AttachmentOwnerType.getTypeForSubContext( parts.get( 0 ) );
                id = Integer.valueOf( parts.get( 1 ) );
                stepId = Integer.valueOf( parts.get( 2 ) );
                fileName = parts.get( 3 );
            }
            else if( parts.size() == 5 )
            {
                attachmentType = AttachmentOwnerType.getTypeForSubContext( parts.get( 0 ) );
                id = Integer.valueOf( parts.get( 1 ) );
                stepId = Integer.valueOf( parts.get( 2 ) );
                additionalId = Integer.valueOf( parts.get( 3 ) );
                fileName = parts.get( 4 );
            }
            else
            {
                throw new IllegalArgumentException();
            }
        }
        catch( NumberFormatException ex )
        {
            // A non-numeric or out-of-range id is rethrown as IllegalArgumentException, with the
            // cause attached.
            throw new IllegalArgumentException( ex );
        }
        return new AttachmentKey( attachmentType, id, stepId, additionalId, fileName );
    }

    /**
     * This method returns an AttachmentKey using a hard coded stepID and AdditionalId of -1.
     * USE ONLY WHEN THE CALLER IS SURE THAT THOSE VALUES AFTER CALLING MAY NOT BE CHANGED!
     *
     * @param oldAttachmentPathOrName A path or name to decode the old attachment
     * @param attachmentType To create a new key required, e.g. <code>AttachmentType.TicketAttachment</code>
     * @return The decoded path or name - never <code>null</code>
     * @throws IllegalArgumentException If the given old path is invalid
     */
    public static AttachmentKey convertOldPathToKey( String oldAttachmentPathOrName, AttachmentOwnerType attachmentType )
    {
        // A null argument fails with a NullPointerException at contains().
        String fileDisplayName = null;
        Integer ticketId;
        Integer stepId;

        // Only the last segment after either separator is kept, so both "/" and "\\" paths work.
        if( oldAttachmentPathOrName.contains( "/" ) )
            oldAttachmentPathOrName = oldAttachmentPathOrName.substring( oldAttachmentPathOrName.lastIndexOf( '/' ) + 1 );

        if( oldAttachmentPathOrName.contains( "\\" ) )
            oldAttachmentPathOrName = oldAttachmentPathOrName.substring( oldAttachmentPathOrName.lastIndexOf( '\\' ) + 1 );

        // DOTALL lets ".*" match file names that contain line breaks.
        Pattern pFull = Pattern.compile( "(\\d+)_ReaID(\\d+)_.*", Pattern.DOTALL );
        Pattern pNoRea = Pattern.compile( "(\\d+)_.*", Pattern.DOTALL );

        // pFull is tried first because pNoRea also matches names carrying a ReaID prefix.
        if( pFull.matcher( oldAttachmentPathOrName ).matches() )
        {
            Matcher m = pFull.matcher( oldAttachmentPathOrName );
            m.find();

            try
            {
                ticketId = Integer.valueOf( m.group( 1 ) );
                stepId = Integer.valueOf( m.group( 2 ) );
            }
            catch( NumberFormatException exc )
            {
                throw new IllegalArgumentException( exc );
            }

            // For "111123_ReaID5_MyFile.png", end(2) is 13, so the name starts at 14:
            // "MyFile.png".
            int nameIndex = m.end( 2 ) + 1;
            fileDisplayName = oldAttachmentPathOrName.substring( nameIndex );
        }
        else if( pNoRea.matcher( oldAttachmentPathOrName ).matches() )
        {
            Matcher m = pNoRea.matcher( oldAttachmentPathOrName );
            m.find();

            try
            {
                stepId = -1;
                ticketId = Integer.valueOf( m.group( 1 ) );
            }
            catch( NumberFormatException exc )
            {
                throw new IllegalArgumentException( exc );
            }

            // For "453_image.png", end(1) is 3, so the name starts at 4: "image.png".
            int nameIndex = m.end( 1 ) + 1;
            fileDisplayName = oldAttachmentPathOrName.substring( nameIndex );
        }
        else
        {
            throw new IllegalArgumentException( "Given path can not be recognized as old Path: " + oldAttachmentPathOrName );
        }

        return new AttachmentKey( attachmentType, ticketId, stepId, -1, fileDisplayName );
    }

    /**
     * Tells, whether the given path is a RESTful path for any Attachment-Type
     *
     * @param path The path in question
     * @return <code>true</code> If the given path is RESTful, <code>false</code> otherwise
     *
     */
    public static boolean isRestfulPath( String path )
    {
        for( AttachmentOwnerType type : AttachmentOwnerType.values() )
        {
            if( isRestfulPathOfGivenAttachmentType( path, type ) )
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Tells, whether the given path has a RESTful path and if yes,
     * if it belongs to an Attachment with the given Type
     *
     * @param path The path in question
     * @param type The type of Attchment
     * @return <code>true</code> If the given path is RESTful and refers to the given Type
     *
     */
    public static boolean isRestfulPathOfGivenAttachmentType( String path, AttachmentOwnerType type )
    {
        // This is stricter than convertRestfulPathToKey: there is no leading slash, there are no
        // empty segments, and there are one to three numeric segments. The sub-context is inserted
        // into the regex as is.
        String regex = "(Attachments/)?" + type.getAttachmentSubContext() + "(/\\d+){1,3}/[^/]+";
        return path.matches( regex );
    }

    /**
     * Generates a RESTful path for the given {@link AttachmentKey}
     *
     * @param key The key to model
     * @return The RESTful path for the file, starting with "Attachments/" - never <code>null</code>
     */
    public static String getRestfulPath( AttachmentKey key )
    {
        Integer ownerId = key.getOwnerId();
        Integer stepId = key.getStepId();
        Integer additionalId = key.getAdditionalId();
        String fileName = key.getFileName();
        String attachmentSubContext = key.getType().getAttachmentSubContext();

        StringBuilder sb = new StringBuilder( "Attachments/" + attachmentSubContext + "/" + ownerId );
        // Only positive ids are written, so a step of 0 reads back as -1. If the step is absent
        // but additionalId is written, parsing reads that segment back as the step id.
        if( stepId != null && stepId > 0 )
        {
            sb.append( ("/" + stepId) );
        }
        if( additionalId != null && additionalId > 0 )
        {
            sb.append( ("/" + additionalId) );
        }
        sb.append( ("/" + fileName) );

        return sb.toString();
    }

    /**
     * Generates a URL encoded RESTful path for the given {@link AttachmentKey}
     *
     * @param key The key to model
     * @return The RESTful and URL save path for the file, starting with "Attachments/" - never <code>null</code>
     */
    public static String getRestfulPathForClient( AttachmentKey key )
    {
        // The whole path is encoded, including the "Attachments/" prefix and the slashes passed to
        // encodeUrlPath.
        return EncodingFunctions.encodeUrlPath( getRestfulPath( key ) );
    }
}
