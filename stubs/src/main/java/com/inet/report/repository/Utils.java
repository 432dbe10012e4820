// Stand-in for the platform's report repository, written from the program's calls; not the maker's code.
package com.inet.report.repository;

/**
 * Rules for the names in the report repository.
 */
public final class Utils {

    private static final String INVALID = "\\/:*?\"<>|";

    private Utils() {
    }

    /**
     * @param name a name
     * @return true if it holds a character that no file name may hold
     */
    public static boolean doesFileNameContainInvalidCharacters( String name ) {
        for( char c : name.toCharArray() ) {
            if( INVALID.indexOf( c ) >= 0 || c < 32 ) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param name a name
     * @return the name with each invalid character replaced by "_"
     */
    public static String replaceInvalidCharactersInFileName( String name ) {
        StringBuilder sb = new StringBuilder( name.length() );
        for( char c : name.toCharArray() ) {
            sb.append( INVALID.indexOf( c ) >= 0 || c < 32 ? '_' : c );
        }
        return sb.toString();
    }

    /**
     * @param name a name
     * @param directory true for a folder
     * @return true if the name can be used
     */
    public static boolean isValidFileName( String name, boolean directory ) {
        String trimmed = name.trim();
        return !trimmed.isEmpty() && !".".equals( trimmed ) && !"..".equals( trimmed ) && !doesFileNameContainInvalidCharacters( name )
                        && !( directory && trimmed.endsWith( "." ) );
    }
}
