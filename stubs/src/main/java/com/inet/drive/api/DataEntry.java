// Stand-in for the platform's drive file data, written from the program's calls; not the maker's code.
package com.inet.drive.api;

import java.nio.charset.StandardCharsets;

/**
 * The name and content of a new file of the drive.
 */
public class DataEntry {

    private final String name;
    private final byte[] data;

    /**
     * @param name the file name
     * @param text the content as text, stored as UTF-8
     */
    public DataEntry( String name, String text ) {
        this.name = name;
        this.data = text == null ? new byte[0] : text.getBytes( StandardCharsets.UTF_8 );
    }

    /**
     * @return the file name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the content
     */
    public byte[] getData() {
        return data;
    }
}
