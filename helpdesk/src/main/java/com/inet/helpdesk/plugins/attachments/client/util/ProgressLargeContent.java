package com.inet.helpdesk.plugins.attachments.client.util;

import com.inet.helpdesk.plugins.attachments.shared.util.FileProgressListener;
import com.inet.helpdesk.shared.rpc.LargeContent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A {@link LargeContent} that will report each served chunk to a
 * {@link FileProgressListener}.
 *
 */
public class ProgressLargeContent extends LargeContent {

    /**
     * Both fields are transient, so they are left out of serialization. A deserialized copy has
     * them null.
     */
    private transient FileProgressListener listener;

    private transient File fileReference;

    /**
     * Create a new progress listening {@link LargeContent} with an attachment
     * as byte array.
     * 
     * @param memoryContent the attachment as byte array
     * @param listener the listener that will be notified of the upload progress
     */
    public ProgressLargeContent( byte[] memoryContent, FileProgressListener listener ) {
        super( memoryContent );
        this.listener = listener;
    }

    /**
     * Create a new progress listening {@link LargeContent} with an attachment
     * as a {@link File} reference.
     * 
     * @param file the {@link File} that will be uploaded
     * @param listener the listener that will be notified of the upload progress
     */
    public ProgressLargeContent( File file, FileProgressListener listener ) {
        // The cast selects the byte[] constructor. No bytes are held in memory; the file is read
        // in getContent.
        super( (byte[])null );
        this.fileReference = file;
        this.listener = listener;
        // Name and timestamp are read once here, so a later setFile does not update them.
        setName( fileReference.getName() );
        setLastModified( fileReference.lastModified() );

    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long getSize() {
        // The length is read on each call, so it follows the current file. A missing file gives 0.
        if( fileReference != null ) {
            return fileReference.length();
        } else {
            return super.getSize();
        }
    }

    /**
     * Get the {@link File} that will be uploaded.
     * 
     * @return the {@link File} that will be uploaded
     */
    public File getFile() {
        return fileReference;
    }

    /**
     * Set the {@link File} that will be uploaded.
     * 
     * @param attachment the {@link File} that will be uploaded
     */
    public void setFile( File attachment ) {
        this.fileReference = attachment;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public InputStream getContent() throws IOException {
        // The listener must not be null. It hears the name each time a stream is opened.
        listener.notifyFileChanged( getName() );
        InputStream stream = null;
        if( fileReference != null ) {
            stream = new FileInputStream( fileReference );
        } else {
            stream = super.getContent();
        }
        // Both sources are wrapped so reads reach the listener. The caller must close the returned
        // stream.
        return new ProgressInputStream( stream, listener );
    }
}
