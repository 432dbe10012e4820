package com.inet.helpdesk.core.mail;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.data.FileContainer;
import com.inet.mail.BaseEmail;
import com.inet.persistence.PersistenceEntry;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

/**
 * A class with helper methods and constants for MIME messages.
 */
@InternalApi
public class MailUtilities
{

    /**
     * The name of the boundary defined in a mime-header.
     */
    public static final String BOUNDARY      = "boundary=";

    /**
     * Constant for the base64 encoding.
     */
    public static final String BASE64        = "base64";

    /**
     * The character encoding.
     */
    public final static String CHAR_SET      = "UTF-8";

    /**
     * Add a given attachment to the toAttach-list. Check also, if already in the list, and return the name as needed in
     * the multipart-part. If it is to be a "InLine"-object (referenced by cid), set boolean inLineDeklaration. Example:
     * ChartKlosett-Image is once inline (as image), and once as attachment (as by the user chosen in the
     * client-dialog).
     *
     * @param attachment attachment
     * @param targetName name as needed in the multipart-partm or null to take the original file name
     * @param inline inlined
     * @param toAttach List to contain all MailAttachments
     * @return Name as needed in the multipart-part
     */
    public static String addToList( PersistenceEntry attachment, String targetName, boolean inline,
                                    List<MailAttachment> toAttach )
    {
        if( !attachment.exists() )
        {
            // A missing entry is not added to the list. This text is returned in place of a part
            // name, so callers get a string either way.
            return "Missing Image";
        }

        return internalAddToList( new FileContainer( attachment ), targetName, inline, toAttach );
    }

    /**
     * Add a given attachment to the toAttach-list. Check also, if already in the list, and return the name as needed in
     * the multipart-part. If it is to be a "InLine"-object (referenced by cid), set boolean inLineDeklaration. Example:
     * ChartKlosett-Image is once inline (as image), and once as attachment (as by the user chosen in the
     * client-dialog). This Method calls internalAddToList after extracting the fileName and the inputstream into
     * a FileContainer.
     *
     * @param attachmentPath the attached filePath
     * @param targetName name as needed in the multipart-partm or null to take the original file name
     * @param inline inlined
     * @param toAttach List to contain all MailAttachments
     * @return Name as needed in the multipart-part
     */
    public static String addToList( String attachmentPath, String targetName, boolean inline,
                                    List<MailAttachment> toAttach )
    {
        File file = new File( attachmentPath );
        if( !file.exists() )
        {
            return "Missing Image";
        }
        // Only '/' counts as a separator. A path without one has lastIndexOf -1, so the whole path
        // becomes the name.
        String fileName = attachmentPath.substring( attachmentPath.lastIndexOf( '/' ) + 1 );
        // The stream is opened lazily, and each call opens a fresh one on the same path.
        FileContainer.InputStreamProvider inputStreamProvider = () -> new FileInputStream( new File( attachmentPath ) );
        return internalAddToList( new FileContainer( fileName, attachmentPath, inputStreamProvider ), targetName,
                                  inline, toAttach );
    }

    private static String internalAddToList( FileContainer file, String targetName, boolean inline,
                                             List<MailAttachment> toAttach )
    {
        // Duplicates are found by path, so one file becomes one part. A later inline request turns
        // the existing entry inline, but nothing turns it back. The existing name is returned and
        // targetName is ignored.
        for( int i = 0; i < toAttach.size(); i++ )
        {
            if( toAttach.get( i ).getPath().equals( file.getPath() ) )
            {
                if( inline )
                {
                    toAttach.get( i ).setInLineDeklaration( true );
                }
                return toAttach.get( i ).getFileName();
            }
        }
        // The prefix is cut at the first '_' after "_ReaID", or else at the first '_'. For example
        // "x_ReaID12_report.pdf" becomes "report.pdf" and "abc_def.txt" becomes "def.txt". A name
        // without '_' stays unchanged.
        if( targetName == null )
        {
            targetName = file.getName();

            // Takes the name from the first "_" after "_ReaID"
            int index = targetName.indexOf( "_ReaID" );
            if( index > -1 )
            {
                index = targetName.indexOf( '_', index + 5 );
            }
            else
            {
                index = targetName.indexOf( '_' );
            }
            if( index > -1 )
            {
                if( index > -1 )
                {
                    targetName = targetName.substring( index + 1 );
                }
            }
        }

        // In case the filename is already taken, use a different one
        String extension;
        int i = targetName.lastIndexOf( "." );
        // i > 0 means a name with only a leading dot, such as ".profile", is treated as having no
        // extension.
        if( i > 0 )
        {
            extension = targetName.substring( i + 1 );
            targetName = targetName.substring( 0, i );
        }
        else
        {
            extension = "";
        }
        if( nameExists( targetName, extension, toAttach ) )
        {
            String testName;
            int counter = 1;
            // The counter goes before the extension and starts at 1. If "report.pdf" is taken, the
            // candidates are "report1.pdf", then "report2.pdf".
            while( nameExists( testName = targetName + counter, extension, toAttach ) )
            {
                counter++;
            }
            targetName = testName;
        }
        String fullName = extension.isEmpty() ? targetName : targetName + '.' + extension;
        //set the target Name to the filecontainer Name ( the name of the attachment in the mail )
        FileContainer fileWithChangedName = new FileContainer( fullName, file.getPath(),
                                                               () -> file.getInputStream() );
        // The original path is kept so later duplicate checks by path still match. Only the
        // visible name changes, and reading is delegated to the original container.
        toAttach.add( new MailAttachment( fileWithChangedName, inline ) );

        return fullName;
    }

    /**
     * Return if a name with the given extension exists in the given list.
     *
     * @param name persistence entry name
     * @param extension exension
     * @param toAttach attach
     * @return true if a name with the given extension exists in the given list
     */
    protected static boolean nameExists( String name, String extension, List<MailAttachment> toAttach )
    {
        String fullName = name;
        if( !extension.isEmpty() )
        {
            fullName += '.' + extension;
        }

        for( int i = 0; i < toAttach.size(); i++ )
        {
            // Names are compared exactly and case-sensitively, so "A.pdf" and "a.pdf" do not
            // collide.
            if( fullName.equals( toAttach.get( i ).getFileName() ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Create a mime encoded string.
     *
     * @param text the text to encode
     * @return the MIME encoded text
     * @deprecated use BaseEmail.encodeMIMEText instead
     */
    @Deprecated
    public static String encodeMIMEText( String text )
    {
        return BaseEmail.encodeMIMEText( text );
    }

}
