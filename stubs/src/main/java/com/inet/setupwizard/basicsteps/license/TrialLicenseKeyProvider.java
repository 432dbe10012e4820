// Stand-in for the platform's trial licence key provider, written from the program's calls; not the maker's code.
package com.inet.setupwizard.basicsteps.license;

/**
 * Would supply a trial licence key. This stand-in holds no key.
 */
public class TrialLicenseKeyProvider {

    /**
     * @return null: there is no trial key
     */
    public String getTrialKey() {
        return null;
    }
}
