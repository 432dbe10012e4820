// Stand-in for the platform's storage of URL permissions, written from the program's calls; not the maker's code.
package com.inet.permissions.url;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import com.inet.id.GUID;

/**
 * Writes the permissions of a location as JSON into the file ".permissions.json" of the folder.
 */
public class PermissionJsonUtils {

    /** the name of the file with the permissions of a folder */
    public static final String PERMISSION_FILE = ".permissions.json";

    private PermissionJsonUtils() {
    }

    /**
     * @param permissions the permissions
     * @param location a folder URL (file protocol)
     * @throws IOException if the file can not be written
     */
    public static void writePermission( PermissionUrlObject permissions, URL location ) throws IOException {
        File folder;
        try {
            folder = new File( location.toURI() );
        } catch( URISyntaxException | IllegalArgumentException ex ) {
            throw new IOException( "Not a file location: " + location, ex );
        }
        if( !folder.isDirectory() ) {
            folder = folder.getParentFile();
        }
        StringBuilder json = new StringBuilder( "{\"roles\":{" );
        boolean first = true;
        for( Map.Entry<GUID, Integer> entry : permissions.getRolePermissions().entrySet() ) {
            json.append( first ? "" : "," ).append( '"' ).append( entry.getKey() ).append( "\":" ).append( entry.getValue() );
            first = false;
        }
        json.append( "}}" );
        Files.write( new File( folder, PERMISSION_FILE ).toPath(), json.toString().getBytes( StandardCharsets.UTF_8 ) );
    }
}
