// Stand-in for the platform's look-and-feel font policies, written from the program's calls; not the maker's code.
package com.inet.looks;

/**
 * Factory of font policies.
 */
public final class FontPolicies {

    private FontPolicies() {
    }

    /**
     * @param fontSet the fonts
     * @return a policy that always uses the given fonts
     */
    public static FontPolicy createFixedPolicy( final FontSet fontSet ) {
        return () -> fontSet;
    }
}
