/*
 * Report formula functions backed by the attachments plugin, registered only when that plugin is
 * loaded. One counts a ticket's attachments using the TicketAttachmentProvider found through the
 * plugin manager. The other turns raw file name bytes into a string.
 */
package com.inet.helpdesk.plugins.ticketlist.server.reporting;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.plugins.attachments.server.api.TicketAttachmentProvider;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescriptionList;
import com.inet.helpdesk.plugins.attachments.shared.BooleanMatcher;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.formula.UserDefinedFunction;

import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Attachment functions for reports.
 */
public class ReportingAttachmentFunctions implements UserDefinedFunction {
    public static Integer getAttachmentCount(int ticketId) throws ServerDataException {
        // The provider is looked up again on every call, so each report evaluation uses whichever
        // instance is currently registered.
        TicketAttachmentProvider tap = ServerPluginManager.getInstance()
                .getSingleInstance(TicketAttachmentProvider.class);
        AttachmentDescriptionList attachmentsForTicket = tap.getAllTicketBundleAttachments(ticketId);
        // Only attachments accepted by both matcher arguments are counted, so 0 means no matching
        // attachment, unlike the fallback's -1.
        List<AttachmentDescription> matched = attachmentsForTicket.getAttachments()
                                                        .getMatched(BooleanMatcher.ONLY_TRUE, BooleanMatcher.ONLY_FALSE);
        return new Integer(matched.size());
    }

    public static String getAttachmentNameByByte(byte[] fileName) {
        // Null or empty input returns an empty string. Any other input is decoded as UTF-8, with
        // malformed byte sequences replaced rather than thrown.
        if (fileName == null || fileName.length == 0) {
            return new String();
        }
        return new String(fileName, StandardCharsets.UTF_8);
    }
}
