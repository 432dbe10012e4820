// Stand-in for the platform's PGP key listener, written from the program's calls; not the maker's code.
package com.inet.mail.api;

import jakarta.mail.Address;

/**
 * Told when an incoming mail carried a PGP public key; registered as extension.
 */
public interface PGPPublicKeyFoundListener {

    /**
     * @param recipients the recipients of the mail with the key (the own addresses)
     * @param sender the address of the sender whose key was found
     */
    void foundPublicKey( Address[] recipients, String sender );
}
