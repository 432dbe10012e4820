// Stand-in for the platform's reader of UTF-8 streams, written from the program's calls; not the maker's code.
package com.inet.lib.io;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * Reader that decodes UTF-8.
 */
public class UTF8StreamReader extends InputStreamReader {

    /**
     * @param in the stream to read
     */
    public UTF8StreamReader( InputStream in ) {
        super( in, StandardCharsets.UTF_8 );
    }

    /**
     * @param in the stream to read
     * @param closeStream unused; closing the reader always closes the stream
     */
    public UTF8StreamReader( InputStream in, boolean closeStream ) {
        super( in, StandardCharsets.UTF_8 );
    }
}
