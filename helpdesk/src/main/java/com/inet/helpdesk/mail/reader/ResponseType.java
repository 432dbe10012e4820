/*
 * Collects four independent flags that say which replies and actions are suppressed for one mail.
 * Each flag starts false and can only be switched on; no method resets it. The combined methods
 * set several flags at once, and copy() gives ProcessingMailData.backup() its own separate
 * instance.
 */
package com.inet.helpdesk.mail.reader;

/**
 * The different ways of answering to a mail-message
 */
public class ResponseType
{

    private boolean suppressAutoMailsToSenderOnly = false;

    private boolean suppressAutoMailsToAnyone = false;

    private boolean suppressErrorMails = false;

    private boolean suppressTicketActions = false;

    /**
     * Reads the sender-only flag, which suppressAllAutoMails() and suppressAutoMailsToSenderOnly()
     * both set.
     */
    public boolean isSuppressAutoMailsToSender()
    {
        return suppressAutoMailsToSenderOnly;
    }

    public boolean isSuppressAutoMailsToAnyone()
    {
        return suppressAutoMailsToAnyone;
    }

    public boolean isSuppressErrorMails()
    {
        return suppressErrorMails;
    }

    public boolean isSuppressTicketActions()
    {
        return suppressTicketActions;
    }

    public void suppressAllAutoMails()
    {
        suppressAutoMailsToAnyone = true;
        suppressAutoMailsToSenderOnly = true;
    }

    /**
     * Sets every mail flag (both auto-mail flags plus error mails) but leaves ticket actions
     * untouched.
     */
    public void suppressAllMails()
    {
        suppressAllAutoMails();
        suppressErrorMails = true;
    }

    public void suppressTicketActions()
    {
        suppressTicketActions = true;
    }

    public void suppressErrorMails()
    {
        suppressErrorMails = true;
    }

    public void suppressAutoMailsToSenderOnly()
    {
        suppressAutoMailsToSenderOnly = true;
    }

    public void suppressAutoMailsToAnyone()
    {
        suppressAutoMailsToAnyone = true;
    }

    /**
     * Returns a separate object carrying the same four flags, so changes to one do not reach the
     * other.
     */
    public ResponseType copy()
    {
        ResponseType copy = new ResponseType();
        copy.suppressAutoMailsToAnyone = this.suppressAutoMailsToAnyone;
        copy.suppressAutoMailsToSenderOnly = this.suppressAutoMailsToSenderOnly;
        copy.suppressErrorMails = this.suppressErrorMails;
        copy.suppressTicketActions = this.suppressTicketActions;
        return copy;
    }
}
