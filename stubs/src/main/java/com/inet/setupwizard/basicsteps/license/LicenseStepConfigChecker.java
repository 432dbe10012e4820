// Stand-in for the platform's licence step check, written from the program's calls; not the maker's code.
package com.inet.setupwizard.basicsteps.license;

/**
 * Checks a licence key entered in the setup. This stand-in knows no valid key.
 */
public class LicenseStepConfigChecker {

    /**
     * @param key a licence key
     * @return false: no key is valid here
     */
    public boolean isValid( String key ) {
        return false;
    }
}
