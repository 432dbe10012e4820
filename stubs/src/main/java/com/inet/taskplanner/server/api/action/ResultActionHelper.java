// Stand-in for the platform's task planner result action helper, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.action;

import java.util.HashMap;
import java.util.Map;

/**
 * Helps result actions with the names of result files.
 */
public class ResultActionHelper {

    /**
     * Builds a file name from a format with placeholders. [filename] is the original name, [name] the name
     * without extension and [extension] the extension; other placeholders come from the meta data. The
     * extension of the original name is kept.
     * @param fileName the original name
     * @param format the format
     * @param metaData the meta data of the job run, may be null
     * @return the name
     */
    public String resolveFilenamePlaceholder( String fileName, String format, Map<String, String> metaData ) {
        if( format == null || format.trim().isEmpty() ) {
            return fileName;
        }
        int dot = fileName.lastIndexOf( '.' );
        String name = dot > 0 ? fileName.substring( 0, dot ) : fileName;
        String extension = dot > 0 ? fileName.substring( dot + 1 ) : "";
        Map<String, String> values = new HashMap<>();
        if( metaData != null ) {
            values.putAll( metaData );
        }
        values.put( "filename", fileName );
        values.put( "name", name );
        values.put( "extension", extension );
        String result = new PlaceholderResolver( format ).addMetaData( values ).resolve();
        result = result.replaceAll( "[\\\\/:*?\"<>|]", "_" );
        if( !extension.isEmpty() && !result.toLowerCase().endsWith( "." + extension.toLowerCase() ) ) {
            result += "." + extension;
        }
        return result;
    }
}
