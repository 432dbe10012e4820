package com.inet.helpdesk.core.mail;

import jakarta.mail.Address;

/**
 * The interface for the auto mailer that send mails from the HelpDesk.
 */
public interface AutoMailer
{

    /**
     * Set the mail recipient.
     * 
     * @param recipient the new recipient
     * @return the auto mailer
     */
    public AutoMailer setTo( String recipient );

    /**
     * Sets the template
     * 
     * @param template the new template
     * @return the auto mailer
     */
    public AutoMailer setTemplate( String template );

    /**
     * Sets the sender by any help desk address of.
     * 
     * @param strings the strings
     * @return the auto mailer
     */
    public AutoMailer setSenderByAnyHelpDeskAddressOf( Address[] strings );

    /**
     * Send mail
     */
    public void send();
}
