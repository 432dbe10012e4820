package com.inet.helpdesk.plugins.ticketlist.server.reporting;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.report.formula.UserDefinedFunction;

/**
 * Fallback attachment functions, used when the attachments plugin is not loaded.
 */
public class ReportAttachmentDefaultFunctions implements UserDefinedFunction {
    /**
     * Returns -1 rather than 0, so a report can tell that attachment counts are unavailable from a
     * ticket with no attachments.
     */
    public static Integer getAttachmentCount(Integer ticketId) throws ServerDataException {
        return new Integer(-1);
    }

    public static String getAttachmentNameByByte(byte[] fileName) {
        // Always an empty name, whatever the input.
        return new String("");
    }
}
