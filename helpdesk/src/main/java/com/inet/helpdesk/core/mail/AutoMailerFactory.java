package com.inet.helpdesk.core.mail;

/**
 * Creates the senders of automatic mails from templates; registered at the server plugin manager.
 */
public interface AutoMailerFactory
{
    /**
     * @return a new sender of an automatic mail
     */
    AutoMailer create();
}
