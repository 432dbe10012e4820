package com.inet.lib.json;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Reads JSON text as written by {@link EncodedWriter} or by any other JSON writer: the bytes are decoded as UTF-8,
 * or as UTF-16 if the data starts with a UTF-16 byte order mark; a UTF-8 byte order mark is skipped. Non-ASCII
 * characters written as <code>\\uXXXX</code> escapes are restored by the JSON reader.
 */
public class EncodedReader extends Reader {

    private final Reader reader;

    /**
     * @param input the bytes to read
     * @throws IOException if the start of the stream can't be read
     */
    public EncodedReader( InputStream input ) throws IOException {
        BufferedInputStream in = new BufferedInputStream( input );
        in.mark( 3 );
        int b1 = in.read();
        int b2 = in.read();
        int b3 = in.read();
        Charset charset = StandardCharsets.UTF_8;
        in.reset();
        if( b1 == 0xEF && b2 == 0xBB && b3 == 0xBF ) {
            in.skip( 3 );
        } else if( b1 == 0xFE && b2 == 0xFF ) {
            in.skip( 2 );
            charset = StandardCharsets.UTF_16BE;
        } else if( b1 == 0xFF && b2 == 0xFE ) {
            in.skip( 2 );
            charset = StandardCharsets.UTF_16LE;
        }
        this.reader = new InputStreamReader( in, charset );
    }

    /**
     * @param reader the characters to read
     */
    public EncodedReader( Reader reader ) {
        this.reader = reader;
    }

    @Override
    public int read() throws IOException {
        return reader.read();
    }

    @Override
    public int read( char[] cbuf, int off, int len ) throws IOException {
        return reader.read( cbuf, off, len );
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
