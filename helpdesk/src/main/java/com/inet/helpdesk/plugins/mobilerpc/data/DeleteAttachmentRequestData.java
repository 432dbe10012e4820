package com.inet.helpdesk.plugins.mobilerpc.data;

/**
 * Request data to delete an attachment
 *
 */
public class DeleteAttachmentRequestData extends AbstractRequestData {

    /**
     * ticketId and stepId default to -1, so a request that omits them carries -1 rather than 0.
     */
    private int ticketId = -1;

    private int stepId = -1;

    /**
     * The name is stored exactly as given and is null when absent.
     */
    private String name;

    /**
     * The default constructor needed for deserialize
     */
    private DeleteAttachmentRequestData() {
        // only for deserialize
    }

    /**
     * Create a new instance of this class
     *
     * @param ticketId the ticket id
     * @param stepId the step ID
     * @param name the name of the attachment to delete
     */
    public DeleteAttachmentRequestData(int ticketId, int stepId, String name) {
        this.ticketId = ticketId;
        this.name = name;
        this.stepId = stepId;

    }

    /**
     * Gets the ticket ID
     *
     * @return the ticket ID
     */
    public int getTicketId() {
        return ticketId;
    }

    /**
     * Gets the step ID
     *
     * @return the step ID
     */
    public int getStepId() {
        return stepId;
    }

    /**
     * Gets the name of the attachment to delete
     *
     * @return the name of the attachment to delete
     */
    public String getName() {
        return name;
    }
}
