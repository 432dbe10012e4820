package com.inet.helpdesk.core.mail;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.data.FileContainer;
import com.inet.mail.api.MailDataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * This class represents an attachment of an Mail
 */
@InternalApi
public class MailAttachment implements MailDataSource
{

    /**
     * When true, the attachment gets a content ID and is sent inline; setInLineDeklaration can
     * still change this after construction.
     */
    private boolean inLineDeklaration;

    private FileContainer file;

    /**
     * Creates a new object of this class.
     * 
     * @param file the file which should get attached to the object
     * @param inLineDeklaration true if the attachment is a picture which is inlined in the mailtext
     */
    public MailAttachment( FileContainer file, boolean inLineDeklaration )
    {
        this.file = file;
        this.inLineDeklaration = inLineDeklaration;
    }

    /**
     * @param inLineDeklaration The inLineDeklaration to set.
     */
    public void setInLineDeklaration( boolean inLineDeklaration )
    {
        this.inLineDeklaration = inLineDeklaration;
    }

    /**
     * @return name of the Attachment (Filename)
     */
    public String getFileName()
    {
        return file.getName();
    }

    /**
     * @return the Path to the attachment
     */
    public String getPath()
    {
        return file.getPath();
    }

    /**
     * @return content type
     */
    @SuppressFBWarnings(value="PATH_TRAVERSAL_IN", justification="ist nur ein probecontenttype, außerdem wird weiter oben schon auf path traversal gecheckt")
    public String getContentType()
    {
        String contentType;
        try
        {
            // URL-encoding turns any '/' in the name into "%2F", so the probe sees one file name
            // rather than a path; the '.' and the extension stay as they are.
            contentType = Files.probeContentType( new File( URLEncoder.encode( file.getName(), "UTF-8" ) ).toPath() );
            if(contentType == null)
            {
                // probeContentType returns null when it cannot tell the type; both that case and
                // an I/O failure fall back to the generic binary type.
                contentType = "application/octet-stream";
            }
        }
        catch( IOException e )
        {
            contentType = "application/octet-stream";
        }
        return contentType;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.mail.api.MailDataSource#getInputStream()
     */
    public InputStream getInputStream() throws IOException
    {
        return file.getInputStream();
    }

    /*
     * (non-Javadoc)
     * @see com.inet.mail.api.MailDataSource#getName()
     */
    public String getName()
    {
        return file.getName();
    }

    /*
     * (non-Javadoc)
     * @see com.inet.mail.api.MailDataSource#getOutputStream()
     */
    public OutputStream getOutputStream() throws IOException
    {
        // Attachments are read-only, so any attempt to write to one fails.
        throw new IOException( "You cannot write the file which is to be send by Email!" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getContentId()
    {
        // The content ID is the file name, so inline names must be unique within one mail;
        // MailUtilities keeps them unique by renaming clashes.
        if( inLineDeklaration )
        {
            return file.getName();
        }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isInlined()
    {
        // Inline status is derived from the content ID rather than read from the flag directly, so
        // the two cannot disagree.
        return getContentId() != null;
    }
}
