// Stand-in for the platform's incoming mail processor, written from the program's calls; not the maker's code.
package com.inet.mail.api.processor;

import jakarta.mail.Message;

/**
 * Changes an incoming mail before it is read (for example, decrypts it); registered as extension.
 */
public interface InMailProcessor {

    /**
     * @param mail the mail
     * @return the mail to read, the same or a new one
     * @throws Exception if the mail can't be processed
     */
    Message process( Message mail ) throws Exception;
}
