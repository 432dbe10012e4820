package com.inet.helpdesk.plugins.ticketlist.server.reporting;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.report.formula.UserDefinedFunction;

/**
 * Replace for the report functions in {@link ReportingAttachmentFunctions} if no attachment plugin was found on the server.
 *
 */
public class ReportAttachmentDefaultFunctions implements UserDefinedFunction {

    /**
     * Report function called from helpdesk templates if the attachment plugin is not available on the server.
     *
     * @param ticketId id of the ticket, not used
     * @return -1 as default value
     * @throws ServerDataException declared to match {@link ReportingAttachmentFunctions#getAttachmentCount(int)}
     */
    public static Integer getAttachmentCount( Integer ticketId ) throws ServerDataException {
        // -1 can never be a real attachment count, so templates can tell a missing attachment
        // plugin apart from a ticket without attachments.
        return -1;
    }

    /**
     * Report function called from helpdesk templates if the attachment plugin is not available on the server.
     *
     * @param fileName byte array of the filename, not used
     * @return an empty string
     */
    public static String getAttachmentNameByByte( byte[] fileName ) {
        // This matches what the plugin-backed function returns for null or empty input.
        return new String( "" );
    }

}
