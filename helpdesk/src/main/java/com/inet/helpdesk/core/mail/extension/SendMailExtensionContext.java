package com.inet.helpdesk.core.mail.extension;

import java.util.ArrayList;
import java.util.List;

import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;

/**
 * The mail of a step that the {@link SendMailExtension}s may change: its text and its attachments.
 */
public class SendMailExtensionContext
{
    private final ReaStepTextVO                          reaStepText;

    private String                                       mailContextText;

    private final List<SendMailExtension.AttachmentInfo> attachmentsForMail = new ArrayList<>();

    /**
     * @param reaStepText the text of the step
     * @param mailContextText the text of the mail
     */
    public SendMailExtensionContext( ReaStepTextVO reaStepText, String mailContextText )
    {
        this.reaStepText = reaStepText;
        this.mailContextText = mailContextText;
    }

    /** @return the text of the step */
    public ReaStepTextVO getReaStepText()
    {
        return reaStepText;
    }

    /** @return the text of the mail */
    public String getMailContextText()
    {
        return mailContextText;
    }

    /** @param mailContextText the text of the mail */
    public void setMailContextText( String mailContextText )
    {
        this.mailContextText = mailContextText;
    }

    /** @return the attachments of the mail, to add to */
    public List<SendMailExtension.AttachmentInfo> getAttachmentsForMail()
    {
        return attachmentsForMail;
    }
}
