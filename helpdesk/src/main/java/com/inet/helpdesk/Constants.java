package com.inet.helpdesk;

/**
 * Constant values for the helpdesk
 */
public class Constants
{

    /**
     * The current application version
     */
    public final static String VERSION = "26.10.243";

    /**
     * The release date of the current version of the helpdesk.
     */
    public final static String CURRENT_RELEASE = "2026-11-11";

    /**
     * The current data version necessary for install or update.
     */
    public final static int CURRENT_DB_RELEASE = 279;

    /**
     * Checks whether the given version equals the own version up to the second dot.
     * @param hexCheckLock the version to check
     * @return true if compatible
     */
    public static boolean isValidVersion( String hexCheckLock )
    {
        if( CURRENT_RELEASE.startsWith( "${" ) || hexCheckLock.startsWith( "${" ) ) {
            return true;// Im Entwicklungsumfeld sind die Versionen noch nicht ersetzte Platzhalter
        }
        int pos1 = VERSION.indexOf( '.' );
        pos1 = VERSION.indexOf( '.', pos1 + 1 );
        int pos2 = hexCheckLock.indexOf( '.' );
        pos2 = hexCheckLock.indexOf( '.', pos2 + 1 );
        if( pos1 == -1 || pos2 == -1 ) {
            return false; // Versions Strings sind nicht korrekt
        }
        // die Version ist Kompatiebel, wenn die Version bis zum zweiten Punkt gleich ist, wobei alles Dahinter unberücksichtigt bleibt
        return VERSION.substring( 0, pos1 ).equals( hexCheckLock.substring( 0, pos2 ) );
    }
}
