// Stand-in for the platform's task planner file field, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A field for the path or URL of a file or folder.
 */
public class FileOrFolderField extends Field {

    private List<String> protocols = getAllAvailableProtocols();

    /**
     * @param key the key
     * @param label the label
     */
    public FileOrFolderField( String key, String label ) {
        super( "FILEORFOLDER", key, label );
    }

    /**
     * @return the protocols that a path may use
     */
    public static List<String> getAllAvailableProtocols() {
        return new ArrayList<>( Arrays.asList( "file", "http", "https" ) );
    }

    /**
     * @param protocols the protocols that a path may use
     */
    public void setProtocols( List<String> protocols ) {
        this.protocols = protocols;
    }
}
