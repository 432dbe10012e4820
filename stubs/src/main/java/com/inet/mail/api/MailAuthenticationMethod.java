// Stand-in for the platform's mail authentication method, written from the program's calls; not the maker's code.
package com.inet.mail.api;

/**
 * How the mail server is logged into; the ordinal is stored in the configuration key "mail.authentication".
 */
public enum MailAuthenticationMethod {
    /** No login. */
    NONE,
    /** User and password. */
    SMTP,
    /** OAuth 2 token. */
    XOAUTH2
}
