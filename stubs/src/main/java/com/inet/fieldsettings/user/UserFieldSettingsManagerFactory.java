// Stand-in for the platform's factory of the user field settings manager, written from the program's calls; not the maker's code.
package com.inet.fieldsettings.user;

/**
 * Makes the manager of the user field settings; a plugin registers it to use its own manager.
 */
@FunctionalInterface
public interface UserFieldSettingsManagerFactory {

    /** @return a new manager */
    UserFieldSettingsManager create();
}
