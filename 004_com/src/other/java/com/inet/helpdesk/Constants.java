package com.inet.helpdesk;

/**
 * Allgemeine Konstanten für die CRHD Anwendungen.
 */
public class Constants {

    public static final int    CURRENT_DB_RELEASE        = 206;

    /**
     * isValidVersion compares against this value with exact string equality, so format changes
     * break compatibility checks.
     */
    public static final String CURRENT_RELEASE           = "2020-05-04";

    /**
     * Application version.
     *
     * @see #BASE_VERSION
     * @see #MAJOR_VERSION
     * @see #MINOR_VERSION
     */
    public static final String VERSION                    = "8.3.498.516";

    /**
     * Major application version, build from: <ul>
     * <li>{@link #MAJOR_VERSION} and {@link #MINOR_VERSION}.</li>
     * </ul>
     */
    public static final String BASE_VERSION               = Constants.MAJOR_VERSION + "." + Constants.MINOR_VERSION;


    /**
     * BASE_VERSION refers to this and MINOR_VERSION before their declarations; because both are
     * compile-time constants it still yields "8.3", not "0.0". Non-constant initializers would
     * break that.
     */
    public static final int MAJOR_VERSION = 8;

    public static final int MINOR_VERSION = 3;


    public static final char   BUTTON_KEY_GRABACCESS         = 0x01;
    public static final char   BUTTON_KEY_PROCESS            = 0x02;

    /**
     * Mit dieser Funktion prüft man, ob eine Release-Version kompatibel mit diesem Server ist.
     * 
     * @param version Versionsstring der Release-Version
     * @return <code>true</code> wenn der String eine gültige Version darstellt.
     */
    public static boolean isValidVersion( String version )
    {
        // If either string still starts with an unreplaced "${" placeholder, every version is
        // accepted. Otherwise only an exact match counts, so "2020-05-04" passes and "2020-5-4"
        // does not. A null version throws here.
        return CURRENT_RELEASE.startsWith( "${" ) || version.startsWith( "${" ) ? true
                        : CURRENT_RELEASE.equals( version );
    }
}
