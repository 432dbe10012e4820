package com.inet.helpdesk.core.mail;

import com.inet.annotations.InternalApi;

/**
 * MailMetaData
 */
@InternalApi
public class MailMetaData
{

    /**
     * Plain holder of per-mail flags. Every field keeps its Java default, 0 or false, until its
     * setter is called; nothing here checks the values or how they combine.
     */
    private int ticketId;

    private boolean blackListedBecauseofSize;

    private boolean sendMailAsHtml;

    private boolean sendAttachments;

    private java.util.Set<Integer> listOfReaIDsWhoseTextIsUsedInMail;

    /**
     * @return the IDs of the steps whose text the mail quotes, or null
     */
    public java.util.Set<Integer> getListOfReasWhoseTextIsUsedInMail()
    {
        return listOfReaIDsWhoseTextIsUsedInMail;
    }

    /**
     * @param reaIDs the IDs of the steps whose text the mail quotes
     */
    public void setListOfReaIDsWhoseTextIsUsedInMail( java.util.Set<Integer> reaIDs )
    {
        this.listOfReaIDsWhoseTextIsUsedInMail = reaIDs;
    }

    /**
     * @return the ticketID
     */
    public int getTicketId()
    {
        return ticketId;
    }

    /**
     * @param ticketId the ticketID to set
     */
    public void setTicketId( int ticketId )
    {
        this.ticketId = ticketId;
    }

    /**
     * @return the blacklistedBecauseofSize
     */
    public boolean isBlackListedBecauseofSize()
    {
        return blackListedBecauseofSize;
    }

    /**
     * @param blackListedBecauseofSize the blacklistedBecauseofSize to set
     */
    public void setBlackListedBecauseofSize( boolean blackListedBecauseofSize )
    {
        this.blackListedBecauseofSize = blackListedBecauseofSize;
    }

    /**
     * @return the sendMailAsHtml
     */
    public boolean isSendMailAsHtml()
    {
        return sendMailAsHtml;
    }

    /**
     * @param sendMailAsHtml the sendMailAsHtml to set
     */
    public void setSendMailAsHtml( boolean sendMailAsHtml )
    {
        this.sendMailAsHtml = sendMailAsHtml;
    }

    /**
     * @return the sendAttachments
     */
    public boolean isSendAttachments()
    {
        return sendAttachments;
    }

    /**
     * @param sendAttachments the sendAttachments to set
     */
    public void setSendAttachments( boolean sendAttachments )
    {
        this.sendAttachments = sendAttachments;
    }

}
