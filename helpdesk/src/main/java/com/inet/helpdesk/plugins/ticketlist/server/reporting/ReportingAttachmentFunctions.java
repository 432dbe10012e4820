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
 * Implement the UDF {@link UserDefinedFunction} with report functions for the attachments of tickets
 *
 */
public class ReportingAttachmentFunctions implements UserDefinedFunction {

    /**
     * Get the attachments count without the inline images.
     *
     * @param ticketID ticket id
     * @return count of the matched attachments of the ticket bundle
     * @throws ServerDataException if the request to {@link TicketAttachmentProvider} failed.
     */
    public static Integer getAttachmentCount( int ticketID ) throws ServerDataException {
        // This is only reached when the attachments plugin is loaded, because ReportingAdditions
        // registers this class only in that case.
        TicketAttachmentProvider tap = ServerPluginManager.getInstance().getSingleInstance( TicketAttachmentProvider.class );
        // The count covers the attachments of the whole ticket bundle, not just the given ticket.
        AttachmentDescriptionList attachmentsForTicket = tap.getAllTicketBundleAttachments( ticketID );
        List<AttachmentDescription> matched = attachmentsForTicket.getAttachments().getMatched( BooleanMatcher.ONLY_TRUE, BooleanMatcher.ONLY_FALSE );
        return matched.size();
    }

    /**
     * Report function called from helpdesk templates to convert byte arrays into strings
     *
     * @param fileNameAsByte byte array of the filename
     * @return The filename as string
     */
    public static String getAttachmentNameByByte( byte[] fileNameAsByte ) {
        // Null and empty arrays both give an empty string. Bytes are decoded as UTF-8, and
        // malformed sequences become replacement characters instead of throwing.
        if( fileNameAsByte != null && fileNameAsByte.length != 0 ) {
            return new String( fileNameAsByte, StandardCharsets.UTF_8 );
        }
        return new String( "" );
    }

}
