// Stand-in for the platform's writer of UTF-8 streams, written from the program's calls; not the maker's code.
package com.inet.lib.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * Writer that encodes as UTF-8.
 */
public class UTF8StreamWriter extends OutputStreamWriter {

    /**
     * @param out the stream to write to
     */
    public UTF8StreamWriter( OutputStream out ) {
        super( out, StandardCharsets.UTF_8 );
    }

    /**
     * Writes out all characters given so far, so that the stream can be written to directly afterwards.
     * @throws IOException if writing fails
     */
    public void flushSurrogate() throws IOException {
        flush();
    }
}
