// Stand-in for the platform's style sheet generator, written from the program's calls; not the maker's code.
package com.inet.theme.server;

import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers of the style sheet generator.
 */
public class LessGenerator {

    private LessGenerator() {
    }

    /**
     * @param in a stream
     * @return all its bytes
     * @throws IOException if reading fails
     */
    public static byte[] getDataFromInputStream( InputStream in ) throws IOException {
        return in.readAllBytes();
    }
}
