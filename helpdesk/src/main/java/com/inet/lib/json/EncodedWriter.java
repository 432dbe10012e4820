package com.inet.lib.json;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * Writes JSON text as pure ASCII: every character above 0x7F is written as a <code>\\uXXXX</code> escape, which is
 * valid in JSON because such characters only occur inside strings. So the data passes any transport unchanged,
 * whatever character set it assumes. {@link EncodedReader} reads it back.
 */
public class EncodedWriter extends Writer {

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private final OutputStream out;

    private final byte[]       buffer = new byte[8192];

    private int                count;

    /**
     * @param out the target; closed when this writer is closed
     */
    public EncodedWriter( OutputStream out ) {
        this.out = out;
    }

    @Override
    public void write( char[] cbuf, int off, int len ) throws IOException {
        for( int i = off; i < off + len; i++ ) {
            char c = cbuf[i];
            if( c < 0x80 ) {
                put( c );
            } else {
                put( '\\' );
                put( 'u' );
                put( HEX[(c >> 12) & 0xF] );
                put( HEX[(c >> 8) & 0xF] );
                put( HEX[(c >> 4) & 0xF] );
                put( HEX[c & 0xF] );
            }
        }
    }

    private void put( char c ) throws IOException {
        if( count == buffer.length ) {
            out.write( buffer, 0, count );
            count = 0;
        }
        buffer[count++] = (byte)c;
    }

    @Override
    public void flush() throws IOException {
        if( count > 0 ) {
            out.write( buffer, 0, count );
            count = 0;
        }
        out.flush();
    }

    @Override
    public void close() throws IOException {
        flush();
        out.close();
    }
}
