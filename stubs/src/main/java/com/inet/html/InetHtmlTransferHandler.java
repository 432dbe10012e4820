// Stand-in for the platform's HTML editor transfer handler, written from the program's calls; not the maker's code.
package com.inet.html;

import java.util.Set;

/**
 * Copy and paste of the HTML editor.
 */
public class InetHtmlTransferHandler {

    /** File extensions that the editor pastes as images. */
    public static final Set<String> IMAGE_TYPES = Set.of( "png", "jpg", "jpeg", "gif", "bmp" );
}
