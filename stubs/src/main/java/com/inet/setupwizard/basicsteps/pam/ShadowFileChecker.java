// Stand-in for the platform's shadow file check, written from the program's calls; not the maker's code.
package com.inet.setupwizard.basicsteps.pam;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Checks whether the server may read the password file of the system, which the PAM login needs.
 */
public class ShadowFileChecker {

    private static final Path SHADOW = Paths.get( "/etc/shadow" );

    /**
     * @return true if the file exists and can't be read
     */
    public boolean isShadowFileUnreadable() {
        return Files.exists( SHADOW ) && !Files.isReadable( SHADOW );
    }
}
