// Stand-in for the platform's access to the Java preferences, written from the program's calls; not the maker's code.
package com.inet.lib.util;

import java.util.prefs.Preferences;

/**
 * Access to the Java preferences.
 */
public class PreferencesUtils {

    /**
     * @return the root of the user's preferences
     */
    public static Preferences userRoot() {
        return Preferences.userRoot();
    }

    /**
     * @return the root of the system's preferences
     */
    public static Preferences systemRoot() {
        return Preferences.systemRoot();
    }
}
