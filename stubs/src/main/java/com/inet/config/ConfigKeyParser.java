// Stand-in for the platform's licence key parser, written from the program's calls; not the maker's code.
package com.inet.config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The licence source. It holds no licence and makes none: every key is answered with an invalid licence.
 */
public class ConfigKeyParser {

    /** @return the licence of the current configuration: never valid */
    public static LicenseInfo getCurrent() {
        return new ConfigKeyParser().getLicenseInfo( ConfigKey.LICENSEKEY.getCurrent() ).getCurrent();
    }

    /**
     * Checks licence keys.
     * @param licenseKeys the keys
     * @return one invalid licence information for each key
     */
    @SuppressWarnings( "rawtypes" )
    public List validate( String licenseKeys ) {
        List<LicenseInfo> result = new ArrayList<>();
        if( licenseKeys != null ) {
            for( String key : licenseKeys.split( "[,;\\s]+" ) ) {
                if( !key.isEmpty() ) {
                    result.add( invalid( key ) );
                }
            }
        }
        return result;
    }

    /**
     * @param licenseKeys the keys
     * @return the licences of the keys
     */
    public Licenses getLicenseInfo( String licenseKeys ) {
        @SuppressWarnings( "unchecked" )
        List<LicenseInfo> list = validate( licenseKeys );
        return new Licenses( list );
    }

    private static LicenseInfo invalid( String key ) {
        return new LicenseInfo( "", null, "No licence can be checked here.", Collections.singletonMap( "key", key ) );
    }

    /**
     * The licences of a set of keys.
     */
    public static class Licenses {

        private final List<LicenseInfo> licenses;

        Licenses( List<LicenseInfo> licenses ) {
            this.licenses = licenses;
        }

        /** @return the licence in force: there is none, so an invalid one */
        public LicenseInfo getCurrent() {
            return licenses.isEmpty() ? new LicenseInfo( "", null, "No licence key.", null ) : licenses.get( 0 );
        }
    }
}
