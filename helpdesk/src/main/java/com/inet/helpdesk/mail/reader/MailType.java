package com.inet.helpdesk.mail.reader;

/**
 * The type of the text of a read mail.
 */
public enum MailType {
    /** plain text */
    TEXT,
    /** HTML */
    HTML;

    /**
     * Returns the type for the int code of srv.mail.MessagePartsChecker (0 = text, 1 = HTML).
     * @param code the int code
     * @return HTML for 1, else TEXT
     */
    public static MailType of( int code ) {
        return code == 1 ? HTML : TEXT;
    }
}
