// Stand-in for the platform's mail attachment data source, written from the program's calls; not the maker's code.
package com.inet.mail.api;

import jakarta.activation.DataSource;

/**
 * An attachment of a mail to send.
 */
public interface MailDataSource extends DataSource {

    /**
     * @return the content id by which the HTML text refers to an inline attachment
     */
    String getContentId();

    /**
     * @return whether the attachment is shown inside the HTML text
     */
    boolean isInlined();
}
