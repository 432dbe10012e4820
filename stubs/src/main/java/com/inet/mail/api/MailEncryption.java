// Stand-in for the platform's mail encryption, written from the program's calls; not the maker's code.
package com.inet.mail.api;

/**
 * The encryption of the connection to the mail server; the name is stored in the configuration key
 * "mail.encryption".
 */
public enum MailEncryption {
    /** Plain connection. */
    NONE,
    /** Plain connection upgraded with STARTTLS. */
    STARTTLS,
    /** TLS from the start. */
    SSL
}
