package com.inet.helpdesk.plugins.attachments.client.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import com.inet.helpdesk.plugins.attachments.shared.util.FileProgressListener;

/**
 * An input stream that tells a listener the count of each chunk of bytes read from it.
 */
public class ProgressInputStream extends FilterInputStream {

    private final FileProgressListener listener;

    /**
     * Creates the stream.
     * @param in the stream to read from
     * @param listener the listener to notify
     */
    public ProgressInputStream( InputStream in, FileProgressListener listener ) {
        super( in );
        this.listener = listener;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if( b >= 0 ) {
            listener.notifyLoadState( 1 );
        }
        return b;
    }

    @Override
    public int read( byte[] b, int off, int len ) throws IOException {
        int count = super.read( b, off, len );
        if( count > 0 ) {
            listener.notifyLoadState( count );
        }
        return count;
    }

    @Override
    public long skip( long n ) throws IOException {
        long count = super.skip( n );
        if( count > 0 ) {
            listener.notifyLoadState( count );
        }
        return count;
    }
}
