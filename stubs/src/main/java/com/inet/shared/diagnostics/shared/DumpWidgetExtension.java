// Stand-in for the platform's dump extension of the diagnostics, written from the program's calls; not the maker's code.
package com.inet.shared.diagnostics.shared;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * A dump that the diagnostics page can make and download.
 */
public interface DumpWidgetExtension {

    /** @return the key of the dump */
    String getKey();

    /** @return the title */
    String getTitle();

    /** @return the description */
    String getDescription();

    /** @return the label of the button */
    String getButtonLabel();

    /**
     * Makes the dump.
     * @throws IOException if it fails
     */
    void generateDump() throws IOException;

    /**
     * Writes the dump to a response.
     * @param response the response
     * @throws IOException if writing fails
     */
    void includeDump( HttpServletResponse response ) throws IOException;
}
