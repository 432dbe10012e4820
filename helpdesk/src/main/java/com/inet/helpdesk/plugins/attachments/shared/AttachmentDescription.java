package com.inet.helpdesk.plugins.attachments.shared;

import com.inet.annotations.JsonData;
import com.inet.lib.util.EncodingFunctions;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holder for an attachment with information about its filename and attached file path.
 *
 * Note that the File-System transfer is only useful on DIRECT connection (without a webserver) and always must use
 * the file path and check the Up-load functionality!
 */
@JsonData
public class AttachmentDescription implements Cloneable
{
    /**
     * file path to download file - caution for internal use, use RESTful-file path instead
     */
    private String serverFilePath;

    /**
     * file name without Ticket ID / Event ID prefix
     */
    private String fileDisplayName;

    /**
     * Attachment extension (for images) Can be derived from {@link #fileDisplayName}. It is stored in a separate
     * variable to be sent to the client.
     */
    private String fileExtension = "";

    /**
     * Content of the attachment, or references a file location if the container is in info mode.
     */
    private AttachmentContent data;

    /**
     * Indicates, that the attachment was uploaded for a NOT CREATED ReA Event yet.
     */
    private int stepId = -1;

    /**
     * A timestamp for editor-ui upload bookkeeping - Required only for old file uploads
     */
    private long lastModified = System.currentTimeMillis();

    /**
     * The filesize or -1 if unknown, this is just an info field.
     */
    private long filesize = -1;

    /**
     * The ticket ID, this attachment belongs to
     */
    private Integer ticketId;

    /**
     * Transient. clone does not copy it, and equals and hashCode ignore it.
     */
    private transient String physicalFilePath;

    /**
     * Context of the attachment - e.g. is it an normal ticket-attachment or is it for knowledge-article.
     */
    private AttachmentOwnerType attachmentType = AttachmentOwnerType.TicketAttachment;

    /**
     * Create a full filename (inc. extension) with the pattern: [TicketID_ReaID[stepId]] filename.ext<br >
     *
     * @return The currently set filename with its prefix
     */
    public String getPrefixedNameWithExtension()
    {
        // Examples with name "a.png": ticket 5 and step 3 give "5_ReaID3_a.png"; ticket 5 and step
        // -1 give "5_a.png"; no ticket and step 3 give "_ReaID3_a.png"; neither gives "a.png".
        StringBuilder sb = new StringBuilder();

        // A ticket id of 0, a negative id or null is left out of the prefix.
        if( ticketId != null && ticketId >= 1 )
            sb.append( ticketId );

        // Step 0 counts as a step. Only negative values (-1, -2) omit the ReaID part.
        if( stepId >= 0 )
            sb.append( "_ReaID" ).append( stepId ).append( "_" );
        else if( sb.length() > 0 )
            sb.append( "_" );

        // A null display name is appended as the text "null".
        sb.append( getFileName() );
        return sb.toString();
    }

    /**
     * Transforms a prefixed Ticket-Attachment-Filename into a File-Description-Object eg.: 1_ReaID15_Foo.txt.
     * Does not work on full SystemEvent-Filename's that will put out: XID[ID] ReaID15 Foo.txt
     *
     * @param fileDisplayName The prefixed filename that should be decoded
     */
    public void setPrefixedNameWithExtension( String fileDisplayName )
    {
        int nameIndex;

        /*
        Strip of TicketID and ReaID <br>
        Example: "111866_ReaID458_DADAX.png"
         */
        if( fileDisplayName.matches( "\\d+_ReaID\\d+_.*" ) )
        {
            Pattern p = Pattern.compile( "(\\d+)_ReaID(\\d+)_.*" );
            Matcher m = p.matcher( fileDisplayName );
            // find() always succeeds here because matches() just passed for the same pattern.
            m.find();
            try
            {
                // Digits beyond the int range throw here. Both ids are then reset, but the prefix
                // is still stripped from the name.
                ticketId = Integer.valueOf( m.group( 1 ) );
                stepId = Integer.valueOf( m.group( 2 ) );
            }
            catch( NumberFormatException exc )
            {
                ticketId = null;
                stepId = -1;
            }
            // The name starts after the second underscore. For "111866_ReaID458_DADAX.png" the
            // underscores are at 6 and 15, which leaves "DADAX.png".
            nameIndex = fileDisplayName.indexOf( "_", fileDisplayName.indexOf( "_" ) + 1 ) + 1;
            this.fileDisplayName = fileDisplayName.substring( nameIndex );
        }

        /*
        Strip of ReaID with additional underscore. <br>
        Example: "_ReaID22_Bitbucket-002.png"
         */
        else if( fileDisplayName.matches( "_ReaID\\d+_.*" ) )
        {
            Pattern p = Pattern.compile( "_ReaID(\\d+)_.*" );
            Matcher m = p.matcher( fileDisplayName );
            m.find();
            try
            {
                // This branch leaves ticketId unchanged unless parsing fails.
                stepId = Integer.valueOf( m.group( 1 ) );
            }
            catch( NumberFormatException exc )
            {
                ticketId = null;
                stepId = -1;
            }
            // For "_ReaID22_Bitbucket-002.png" the underscores are at 0 and 8, which leaves
            // "Bitbucket-002.png".
            nameIndex = fileDisplayName.indexOf( "_", fileDisplayName.indexOf( "_" ) + 1 ) + 1;
            this.fileDisplayName = fileDisplayName.substring( nameIndex );
        }

        /*
        Strip of TicketID only. <br>
        Example: "111866_window_user.png" (no ReaID here!)
         */
        else if( fileDisplayName.matches( "\\d+_.*" ) )
        {
            Pattern p = Pattern.compile( "(\\d+)_.*" );
            Matcher m = p.matcher( fileDisplayName );
            m.find();
            // A name with only a ticket prefix clears any earlier step id.
            stepId = -1;
            try
            {
                ticketId = Integer.valueOf( m.group( 1 ) );
            }
            catch( NumberFormatException exc )
            {
                ticketId = null;
            }
            nameIndex = fileDisplayName.indexOf( "_" ) + 1;
            this.fileDisplayName = fileDisplayName.substring( nameIndex );
        }
        else
        {
            // An unprefixed name keeps ticketId and stepId as they were.
            this.fileDisplayName = fileDisplayName;
        }

        // The extension is taken from the full parameter, lower-cased and including the dot:
        // "Photo.PNG" gives ".png". Without a dot, the previous fileExtension is kept.
        int dotIndex = fileDisplayName.lastIndexOf( '.' );

        if( dotIndex > -1 )
            fileExtension = fileDisplayName.substring( dotIndex ).toLowerCase();
    }

    /**
     * Set the local file-name without ticket prefixes and extension.
     *
     * @param fileName The filename to set
     */
    public void setFileName( String fileName )
    {
        // This does not update fileExtension.
        this.fileDisplayName = fileName;
    }

    /**
     * Returns local file-name without ticket prefixes.
     *
     * @return The local file-name without prefixes, e.g. "myScreenshot.png" for the File-Name "111533_ReaID15_myScreenshot.png"
     */
    public String getFileName()
    {
        return fileDisplayName;
    }

    /**
     * The filesize in bytes (without encoding).
     *
     * @return in bytes or -1 if unknown.
     */
    public long getFilesize()
    {
        return filesize;
    }

    /**
     * Define the filesize in bytes (without encoding).
     *
     * @param filesize The filesize in bytes or -1 if unknown
     */
    public void setFilesize( long filesize )
    {
        this.filesize = filesize;
    }

    /**
     * Returns full url-path for downloading the file.
     *
     * @return file path as url
     * @deprecated This is only the old path - please use {@link #getRESTfulFilePath()} instead!
     */
    @Deprecated
    public String getFilePath()
    {
        return serverFilePath;
    }

    /**
     * Returns RESTful and encoded file path for up- and download - use this!
     *
     * @return The RESTful and EncodedUrl of the full path and name of the local attachment. <br >
     * Example: "Attachments/ticket/[TicketID]/[AttSteps-ID]/[URLEncodedFilename].ext"
     */
    public String getRESTfulFilePath()
    {
        return EncodingFunctions.encodeUrlPath( getRESTfulFilePathDecoded() );
    }

    /**
     * Returns RESTful non encoded file path for e.g. local writing operations
     *
     * @return The RESTful, not encoded full path and name of the local attachment. <br >
     * Example: "Attachments/ticket/[TicketID]/[AttSteps-ID]/[Filename].ext"
     */
    public String getRESTfulFilePathDecoded()
    {
        // Without a positive ticket id this falls back to serverFilePath, which may be null.
        if( ticketId != null && ticketId > 0 )
        {
            String attachmentSubContext = attachmentType.getAttachmentSubContext();

            boolean containsStepId = stepId >= 0;

            StringBuilder builder = new StringBuilder();

            // Ticket 453, step 7 and "a.png" give "Attachments/ticket/453/7/a.png". With step -1
            // the step segment and its slash are left out.
            builder.append( "Attachments/" ).append( attachmentSubContext ).append( "/" ).append( ticketId ).append( "/" )
                   .append( containsStepId ? stepId : "" ).append( containsStepId ? "/" : "" ).append( getFileName() );

            return builder.toString();
        }

        return getFilePath();
    }

    /**
     * Define the up- and download path from your web-server perspective! Path must be encoded (UTF-8)
     *
     * @param filePath The file-path
     */
    public void setFilePath( String filePath )
    {
        this.serverFilePath = filePath;
    }

    /**
     * Returns a Ticket-ID if this attachment is for the Ticket-with this ID
     * or <code>null</code> if this attachment is no ticket attachment
     *
     * @return The ticket ID of this attachment, or <code>null</code> if this attachment is no ticket attachment
     */
    public Integer getOwnerId()
    {
        return ticketId;
    }

    /**
     * @return The stepID that must be linked to the attachment when the ticket is finally saved,
     * or -1 if it is a main event or -2 if it is part of an event aggregation.
     */
    public int getStepId()
    {
        return stepId;
    }

    /**
     * Define the stepID / event ID that must be linked to the attachment when the ticket is finally saved,
     * or -1 if it is a main event or -2 if it is part of an event aggregation.
     *
     * @param stepId The ID of the step, or <code>null</code> is not allowed here! Instead use -1 or -2 if it is the main event or an aggregation event
     */
    public void setStepId( Integer stepId )
    {
        // The parameter is an Integer, so null gets an explicit error instead of failing on
        // unboxing.
        if( stepId == null )
            throw new IllegalArgumentException( "null not allowed - did you mean -1?" );

        this.stepId = stepId;
    }

    /**
     * Set a ticket ID if this attachment is for the Ticket-ID or
     * <b>null</b> if this attachment is not for a specific ticket.
     *
     * @param ticketId The ID of an existing ticket for this attachment or <b>null</b> if it is not a ticket attachment
     */
    public void setOwnerId( Integer ticketId )
    {
        this.ticketId = ticketId;
    }

    /**
     * Returns a timestamp of the last-modified file date.
     *
     * @return A timestamp of the last modified date as UTC time.
     */
    public long getLastModified()
    {
        return lastModified;
    }

    /**
     * Set a timestamp of the last-modified file date in milliseconds.
     *
     * @param lastModified A timestamp of the last modified date as UTC time.
     */
    public void setLastModified( long lastModified )
    {
        this.lastModified = lastModified;
    }

    /**
     * Same as {@link #getPrefixedNameWithExtension()} but without the file extension.
     *
     * @return The prefixed name of the attachment without extension.
     */
    public String getPrefixedNameWithoutExtension()
    {
        String prefixedNameWithExtension = getPrefixedNameWithExtension();
        // This searches the whole prefixed name, so a name without a dot is returned unchanged.
        int dotIndex = prefixedNameWithExtension.lastIndexOf( '.' );

        if( dotIndex > -1 )
            return prefixedNameWithExtension.substring( 0, dotIndex );
        else
            return prefixedNameWithExtension;
    }

    /**
     * Returns the file extension for this attachment - never <code>null</code>, but maybe an empty string.
     *
     * @return The file extension for this attachment, e.g. ".png" (with extension-delimiter) or "" if the file has no extension.
     */
    public String getFileExtension()
    {
        return fileExtension;
    }

    /**
     * Define a new extension for this attachment - could also be part of the fileName!
     *
     * @param fileExtension The new extension for this attachment.
     */
    public void setFileExtension( String fileExtension )
    {
        this.fileExtension = fileExtension;
    }

    @Override
    public String toString()
    {
        return getPrefixedNameWithExtension();
    }

    /** @return RETURNS the file content. This will either a byte[] of file itself. */
    public AttachmentContent getData()
    {
        return data;
    }

    public void setData( AttachmentContent data )
    {
        this.data = data;
    }

    /**
     * Clones the object, sharing the same {@link #data}. The physical file path is not copied.
     */
    @Override
    public AttachmentDescription clone()
    {
        // The clone shares the same AttachmentContent instance, so state changes through one are
        // seen by the other. physicalFilePath is not copied.
        AttachmentDescription clone = new AttachmentDescription();
        clone.serverFilePath = this.serverFilePath;
        clone.fileExtension = this.fileExtension;
        clone.data = this.data;
        clone.filesize = this.filesize;
        clone.fileDisplayName = this.fileDisplayName;
        clone.ticketId = this.ticketId;
        clone.stepId = this.stepId;
        clone.lastModified = this.lastModified;
        clone.attachmentType = this.attachmentType;
        return clone;
    }

    @Override
    public int hashCode()
    {
        // Uses serverFilePath if set, otherwise the display name, otherwise 0.
        return serverFilePath != null ? serverFilePath.hashCode() : fileDisplayName != null ? fileDisplayName.hashCode() : 0;
    }

    @Override
    public boolean equals( Object obj )
    {
        // instanceof is also false for null.
        if( !( obj instanceof AttachmentDescription ) )
        {
            return false;
        }

        AttachmentDescription other = ( AttachmentDescription ) obj;

        // Only path, display name, ticket id, step id and owner type count. data, fileExtension,
        // filesize and lastModified are ignored.
        if( serverFilePath != null ? !serverFilePath.equals( other.serverFilePath ) : other.serverFilePath != null )
        {
            return false;
        }

        if( fileDisplayName != null ? !fileDisplayName.equals( other.fileDisplayName ) : other.fileDisplayName != null )
        {
            return false;
        }

        if( ticketId != null ? !ticketId.equals( other.ticketId ) : other.ticketId != null )
        {
            return false;
        }

        if( stepId != other.stepId )
        {
            return false;
        }

        // attachmentType is never null, because the initializer and setAttachmentType both
        // guarantee a value.
        if( !attachmentType.equals( other.attachmentType ) )
        {
            return false;
        }

        return true;
    }

    /**
     * @return <code>true</code> if we have some data, which is not currently delivered
     */
    public boolean hasPendingContent() {
        // Content counts as pending only if it is not DELIVERED and is still in memory or readable
        // on disk.
        return data != null && data.getState() != AttachmentContent.STATE.DELIVERED && data.hasData();
    }

    /**
     * This path is the physical file path in case the getData returns null.<br />
     * <strong>Do not rely on it!</strong> When using this, the filename, data and other stuff will
     * be returned wrong.<br /><br />
     *
     * This should be internally only used if the AttachmentContent.isFileData is true. The handler must
     * then make sure the file actually exists.
     *
     * @return the physical file path or null if this is instance was not created for files
     */
    public String getPhysicalFilePath()
    {
        return physicalFilePath;
    }

    /**
     * Defines the underlying data of this object to be file based. This should only be used internally - the
     * api user should not worry.
     *
     * @param physicalFilePath the file path on disk
     */
    public void setPhysicalFilePath( String physicalFilePath )
    {
        this.physicalFilePath = physicalFilePath;
    }

    /**
     * Set the owner type of the current attachment
     *
     * @param attachmentType The owner type of the current attachment
     */
    public void setAttachmentType( AttachmentOwnerType attachmentType )
    {
        if( attachmentType == null )
            throw new IllegalArgumentException( "attachment type must not be null" );

        this.attachmentType = attachmentType;
    }

    /**
     * @return The owner type of of this attachment
     */
    public AttachmentOwnerType getAttachmentType()
    {
        return attachmentType;
    }
}
