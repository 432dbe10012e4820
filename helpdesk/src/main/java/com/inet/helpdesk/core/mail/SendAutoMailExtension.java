package com.inet.helpdesk.core.mail;

import java.util.List;

/**
 * Changes an automatic mail before it is sent (e.g. adds the attachments of the ticket); registered at the
 * server plugin manager.
 */
public interface SendAutoMailExtension
{
    /**
     * @param emailText the text of the mail
     * @param emailAttachmentsList the attachments of the mail, to add to
     * @param mailMetaData the data of the mail
     * @return the changed text of the mail
     */
    String extendEmail( String emailText, List<MailAttachment> emailAttachmentsList, MailMetaData mailMetaData );
}
