package com.inet.helpdesk.data;

import com.inet.helpdesk.core.data.ServerDataException;

/**
 * Callback handed to TicketDataConnectorImpl.applyAnswer. Once the answer's step exists, the
 * implementation stores the attachments for that step and returns them for the outgoing mail.
 */
public interface AttachmentsProvider {

    /**
     * @param stepId the id of the step the answer created
     * @return two rows matched by position: row 0 holds the attachments' paths, row 1 their names
     * @throws ServerDataException in case of an error
     */
    String[][] createAttachmentsForStep( int stepId ) throws ServerDataException;

}
