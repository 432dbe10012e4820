package com.inet.helpdesk.core.mail;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.data.FileContainer;
import com.inet.mail.MailDataSource;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;

/**
 * Class for sending mails with attachments.
 */
@InternalApi
public class MailAttachment implements MailDataSource
{

    private FileContainer file;

    private boolean inLineDeklaration;

    /**
     * Default constructor.
     *
     * @param file the data for this attachment
     * @param inLineDeklaration true, if inLine
     */
    public MailAttachment(FileContainer file, boolean inLineDeklaration)
    {
        this.file = file;
        this.inLineDeklaration = inLineDeklaration;
    }

    /**
     * Set the inline Deklaration
     *
     * @param inLineDeklaration true, to set it inline
     */
    public void setInLineDeklaration(boolean inLineDeklaration)
    {
        this.inLineDeklaration = inLineDeklaration;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFileName()
    {
        return file.getName();
    }

    /**
     * Return the path of the attached file.
     *
     * @return the path
     */
    public String getPath()
    {
        return file.getPath();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getContentType()
    {
        try
        {
            // The type is guessed from the file name alone, never from the content. A null guess
            // and an IOException both fall back to application/octet-stream.
            String content = Files.probeContentType( new File( file.getName() ).toPath() );
            if( content == null )
            {
                content = "application/octet-stream";
            }
            return content;
        }
        catch( IOException ex )
        {
            return "application/octet-stream";
        }
    }

    @Override
    public InputStream getInputStream() throws IOException
    {
        return file.getInputStream();
    }

    @Override
    public String getName()
    {
        return file.getName();
    }

    @Override
    public OutputStream getOutputStream() throws IOException
    {
        // Attachments are read-only. Every write attempt fails with this exception.
        throw new IOException( "You cannot write the file which is to be send by Email!" );
    }

    /**
     * The content id in case of inline resources.
     *
     * @return content id
     */
    public String getContentId()
    {
        // Inline attachments use their file name as content id, so body references by cid must
        // match that name exactly. Non-inline attachments have no id.
        if( inLineDeklaration )
        {
            return file.getName();
        }
        else
        {
            return null;
        }
    }

    public boolean isInlined()
    {
        // Derived from the content id, so it follows any later setInLineDeklaration call.
        return getContentId() != null;
    }

}
