package com.inet.helpdesk.core.mail;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.data.FileContainer;
import com.inet.mail.api.BaseEmail;
import com.inet.persistence.PersistenceEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Utility methods for collecting the attachments of mails from the helpdesk.
 *
 */
@InternalApi
public class MailUtilities
{
    /** Add to the content tpe declaration*/
    public static final String BOUNDARY ="boundary=";

    /** The encoding name for base64 encoding*/
    public final static String BASE64 = "base64";

    /**
     * The encoding name for UTF8 text encoding.
     * */
    public final static String CHAR_SET = "UTF-8";

    /**
     * Adds an PersistanceEntry to the given "to attach" list, that will be attached to an outgoing mail. Checks if
     * there is already an Entry with the given path and returns the name of it. If the entry does not exist, add it to
     * the list.
     *
     * @param attachment the PersistenceEntry that should be added to the "to attach" list.
     * @param targetName the name, that should be used in the filename on the mail.
     *            If non is given, the name in the persistence is used
     * @param inline <code>true</code>: should the attachment be added line, <code>false</code> otherwise.
     * @param toAttach the "to attach" list, the entry should be added to.
     * @return the name of the PersistenceEntry.
     */
    public static String addToList( PersistenceEntry attachment, String targetName, boolean inline, List<MailAttachment> toAttach)
    {
        // A missing entry adds nothing, and the caller gets the placeholder "Missing Image"
        // instead of a file name.
        if( !attachment.exists() )
        {
            return "Missing Image";
        }
        return internalAddToList( new FileContainer( attachment ), targetName, inline, toAttach );
    }

    /**
     * Adds an File as String to the given "to attach" list, that will be attached to an outgoing mail. Checks if there
     * is already an Entry with the given path and returns the name of it. If the entry does not exist, add it to the
     * list.
     *
     * @param attachmentPath the path to the File that should be added to the "to attach" list.
     * @param targetName the name, that should be used in the filename on the mail.
     *            If non is given, the name in the persistence is used
     * @param inline <code>true</code>: should the attachment be added line, <code>false</code> otherwise.
     * @param toAttach the "to attach" list, the entry should be added to.
     * @return the name of the PersistenceEntry.
     */
    @SuppressFBWarnings(value="PATH_TRAVERSAL_IN", justification="no traversal because we pass in an actually existing file path")
    public static String addToList( final String attachmentPath, String targetName, boolean inline, List<MailAttachment> toAttach)
    {
        if( !new File( attachmentPath ).exists() )
        {
            return "Missing Image";
        }
        // The name is the part after the last '/'. Without a '/', lastIndexOf gives -1 and the
        // whole path is used. Backslashes are not treated as separators.
        String name = attachmentPath.substring( attachmentPath.lastIndexOf( '/' ) + 1 );
        FileContainer.InputStreamProvider inputStreamProvider = new FileContainer.InputStreamProvider()
        {
            @SuppressFBWarnings(value="PATH_TRAVERSAL_IN", justification="no traversal because we pass in an actually existing file path")
            @Override
            public InputStream getInputStream() throws IOException
            {
                // A new stream is opened on each call, so the file is read only when the mail
                // content is requested.
                return new FileInputStream( new File( attachmentPath ) );
            }
        };
        return internalAddToList( new FileContainer( name, attachmentPath, inputStreamProvider ), targetName, inline, toAttach );
    }

    /**
     * Returns the name under which the file appears in the mail; callers reference the attachment
     * by that name.
     */
    private static String internalAddToList( FileContainer file, String targetName, boolean inline, List<MailAttachment> toAttach)
    {
        // Entries are matched by path, so adding the same file twice keeps one attachment and
        // returns its existing name. Inline is only ever switched on here, never off.
        for( int a = 0; a < toAttach.size(); a++ )
        {
            if( ( toAttach.get( a ) ).getPath().equals( file.getPath() ) )
            {
                if( inline )
                {
                    ( toAttach.get( a ) ).setInLineDeklaration( true );
                }
                return ( toAttach.get( a ) ).getFileName();
            }
        }

        // without a target name, strip the prefix up to the "_ReaID..._" part (or the first '_') from the stored file name
        if( targetName == null )
        {
            targetName = file.getName();
            int tmp = targetName.indexOf( "_ReaID" );
            if( tmp > -1 )
            {
                tmp = targetName.indexOf( '_', tmp + 5);
            }
            else
            {
                tmp = targetName.indexOf( '_');
            }
            if( tmp > -1 && tmp > -1)
            {
                // For example, "abc_ReaID42_report.pdf" has "_ReaID" at 3, so the search for '_'
                // starts at 8, finds 11 and leaves "report.pdf". Without "_ReaID", "123_photo.png"
                // becomes "photo.png". With no matching '_', the name stays unchanged.
                targetName = targetName.substring( tmp + 1 );
            }
        }

        String name;
        String ext;
        int idx = targetName.lastIndexOf('.');
        // idx > 0 keeps a leading dot as part of the name. ".config" has no extension, while
        // "report.pdf" splits into "report" and "pdf".
        if( idx > 0 )
        {
            ext = targetName.substring( idx + 1 );
            name = targetName.substring( 0, idx );
        }
        else
        {
            ext = "";
            name = targetName;
        }

        // On a clash the counter goes before the extension. If "image.png" is taken, "image1.png"
        // is tried, then "image2.png", and so on.
        if(nameExists(name, ext, toAttach))
        {
            int cnt = 1;
            String tName;
            while(nameExists(tName = name + cnt, ext, toAttach))
            {
                cnt++;
            }
            name = tName;
        }
        String fullName = ext.isEmpty() ? name : name + '.' + ext;
        // The renamed container keeps the original path, so the duplicate check above still finds
        // it, and reads are passed on to the original file.
        FileContainer fileWithChangedName = new FileContainer( fullName, file.getPath(), () -> {
            return file.getInputStream();
        } );

        toAttach.add( new MailAttachment( fileWithChangedName, inline ) );
        return fullName;
    }

    /**
     * Check if the given name and ext already exists in the "to attach" list
     *
     * @param name the name to check
     * @param ext the extension
     * @param toAttach the "to attach" list
     * @return <code>true</code> the name and ext already exists in the given list
     */
    protected static boolean nameExists( String name, String ext, List<MailAttachment> toAttach )
    {
        // The full name including the extension is compared case-sensitively, so "Image.png" and
        // "image.png" count as different.
        String fullName = ext.isEmpty() ? name : name + '.' + ext;
        for( int a = 0; a < toAttach.size(); a++ )
        {
            if( fullName.equals( ( toAttach.get( a ) ).getFileName() ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Encode the given mime text. Mail text have to be based on UTF8.
     *
     * @param s - the given part of the mime message which should be encoded.
     * @return the encoded mime text.
     * @deprecated Use {@link BaseEmail#encodeMIMEText(String)} instead
     */
    @Deprecated
    public static String encodeMIMEText( String s )
    {
        return BaseEmail.encodeMIMEText(s);
    }
}
