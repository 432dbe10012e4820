package com.inet.helpdesk.core.ticketmanager;

/**
 * The email addresses of a step: the sender of an incoming email, and the receivers of the email it sent.
 * Each is a list of addresses as stored, can be null.
 */
public class ReaStepEmailAddresses
{
    private final String emailIn;

    private final String emailAn;

    private final String emailCC;

    /**
     * @param emailIn the sender of an incoming email
     * @param emailAn the receivers (To)
     * @param emailCC the receivers (CC)
     */
    public ReaStepEmailAddresses( String emailIn, String emailAn, String emailCC )
    {
        this.emailIn = emailIn;
        this.emailAn = emailAn;
        this.emailCC = emailCC;
    }

    /** @return the sender of an incoming email, can be null */
    public String getEmailIn()
    {
        return emailIn;
    }

    /** @return the receivers (To), can be null */
    public String getEmailAn()
    {
        return emailAn;
    }

    /** @return the receivers (CC), can be null */
    public String getEmailCC()
    {
        return emailCC;
    }
}
