package com.inet.helpdesk.plugins.mobilerpc.data;

/**
 * The data for the request to edit the content of a ticket step
 *
 */
public class EditReaStepRequestData extends AbstractRequestData {

    /**
     * Only deserialization fills these fields. The ints default to 0 and the content to null when
     * absent.
     */
    private int ticketId;

    private int reaStepId;

    private String reaStepContent;

    private boolean isHtmlContent;

    public EditReaStepRequestData(){
        // for deserialize only
    }

    public int getTicketId() {
        return ticketId;
    }

    public int getReaStepId() {
        return reaStepId;
    }

    public String getReaStepContent() {
        return reaStepContent;
    }

    public boolean isHtmlContent() {
        return isHtmlContent;
    }
}
