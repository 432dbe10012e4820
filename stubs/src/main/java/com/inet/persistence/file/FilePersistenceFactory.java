// Stand-in for the platform's file persistence factory, written from the program's calls; not the maker's code.
package com.inet.persistence.file;

/**
 * Helpers for file based persistence.
 */
public class FilePersistenceFactory {

    /**
     * Makes a name usable as a file name: characters that file systems refuse are replaced by '_'.
     * @param name the name
     * @param allowSlash true, if '/' may stay to separate folders
     * @return the usable name
     */
    public static String normalizeName( String name, boolean allowSlash ) {
        StringBuilder builder = new StringBuilder( name.length() );
        for( int i = 0; i < name.length(); i++ ) {
            char c = name.charAt( i );
            if( c < 32 || "\\:*?\"<>|".indexOf( c ) >= 0 || (c == '/' && !allowSlash) ) {
                c = '_';
            }
            builder.append( c );
        }
        String result = builder.toString();
        return result.equals( "." ) || result.equals( ".." ) ? "_" : result;
    }
}
