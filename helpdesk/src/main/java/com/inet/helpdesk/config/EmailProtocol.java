package com.inet.helpdesk.config;

/**
 * Protocols for reading e-mail accounts
 */
public enum EmailProtocol {

    /**
     * EmailAccount.setProtocol resolves stored text through valueOf, so renaming a constant makes
     * existing stored values fail to parse.
     */
    IMAP, POP3;

}
