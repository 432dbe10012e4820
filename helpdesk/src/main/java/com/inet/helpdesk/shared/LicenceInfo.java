package com.inet.helpdesk.shared;

import java.util.Properties;

/**
 * The licence data that the server computes (HdLicenseObserver) and hands to the clients: the licensed and the
 * used count of users, for a user count licence or a named user licence. Without licence data no licence is valid.
 */
public class LicenceInfo {

    private static final String      VERSION         = "licencedata";

    private static final String      MAX_USERS       = "MaxUsers";

    private static final String      COUNT_OF_USERS  = "CountOfUsers";

    private static final String      NAMED_LICENCE   = "NamedUsersLicence";

    private static final String      NAMED_COUNT     = "NamedUsersCount";

    private static final String[]    KEYS            = { VERSION, MAX_USERS, COUNT_OF_USERS, NAMED_LICENCE, NAMED_COUNT };

    private static final LicenceInfo INSTANCE        = new LicenceInfo();

    private final Properties         data            = new Properties();

    /**
     * @return the licence data of this program
     */
    public static LicenceInfo getInstance() {
        return INSTANCE;
    }

    /**
     * Takes over the licence data that the properties hold; other properties are ignored.
     * @param props properties, e.g. the answers of the server
     */
    public synchronized void updateLicenceInformations( Properties props ) {
        if( props == null ) {
            return;
        }
        for( String key : KEYS ) {
            String value = props.getProperty( key );
            if( value != null ) {
                data.setProperty( key, value );
            }
        }
    }

    /**
     * Writes the licence data into the properties, e.g. the answers to a client.
     * @param props the target
     */
    public synchronized void setLicenceInformations( Properties props ) {
        for( String key : KEYS ) {
            String value = data.getProperty( key );
            if( value != null ) {
                props.setProperty( key, value );
            }
        }
    }

    /**
     * Asks the server for the licence data if they changed since the version that this instance holds.
     * @param questions the questions to the server
     */
    public synchronized void requestLicenceInformations( Properties questions ) {
        questions.setProperty( VERSION, data.getProperty( VERSION, "" ) );
    }

    /**
     * @return the version of the licence data, or null if there are none
     */
    public synchronized String getVersion() {
        return data.getProperty( VERSION );
    }

    /**
     * @return whether the licence counts named users
     */
    public boolean isNamedUserLicence() {
        return getNamedUserLicenceCount() > 0;
    }

    /**
     * @return the count of licensed named users, 0 if the licence is no named user licence
     */
    public int getNamedUserLicenceCount() {
        return getInt( NAMED_LICENCE );
    }

    /**
     * @return the count of named users
     */
    public int getNamedUserCount() {
        return getInt( NAMED_COUNT );
    }

    /**
     * @return the licensed count of users of the licence
     */
    public int getLicenceCount() {
        return isNamedUserLicence() ? getNamedUserLicenceCount() : getInt( MAX_USERS );
    }

    /**
     * @return the used count of users of the licence
     */
    public int getUsedLicences() {
        return isNamedUserLicence() ? getNamedUserCount() : getInt( COUNT_OF_USERS );
    }

    /**
     * @return whether more users are used than licensed
     */
    public boolean gotLicenceProblem() {
        return getUsedLicences() > getLicenceCount();
    }

    /**
     * @return whether one more user may be created
     */
    public boolean newUserPossible() {
        return isLicenceValid() && getUsedLicences() < getLicenceCount();
    }

    /**
     * @return whether a licence with at least one user is known
     */
    public boolean isLicenceValid() {
        return getInt( MAX_USERS ) > 0 || isNamedUserLicence();
    }

    /**
     * @return the key of the message that tells the licence problem, with the licensed and the used count as
     *         arguments
     */
    public String getI18nProblemKey() {
        return isNamedUserLicence() ? "msgLizenzNamed" : "msgLizenzUser";
    }

    private synchronized int getInt( String key ) {
        try {
            return Integer.parseInt( data.getProperty( key, "0" ).trim() );
        } catch( NumberFormatException e ) {
            return 0;
        }
    }
}
