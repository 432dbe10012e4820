package com.inet.helpdesk.core.mail;

import java.sql.SQLException;
import java.util.Locale;

/**
 * Changes a mail that a client sends with the mail send command before it is sent (e.g. adds attachments);
 * registered at the server plugin manager.
 */
public interface MailSendCommandExtension
{
    /**
     * @param context the content of the mail, to change
     * @param reaStepId the ID of the step of the mail
     * @param properties the properties of the mail
     * @param locale the language of the mail
     * @throws SQLException if the database fails
     */
    void extend( MailSendCommandExtensionContext context, int reaStepId,
                 MailSendCommandPropertiesCreator.MailSendCommandProperties properties, Locale locale ) throws SQLException;
}
