/*
 * Adjusts report request properties in two passes. The properties-only pass resolves a bare
 * "report" name against the print directory when that file exists, and copies the value under
 * "hdreportfilename" into "filename". The engine pass runs when an export format is set but no
 * file name is given. It builds a default export name from the ticket id, the ticket subject and
 * the report title, and stores it under both keys.
 */
package com.inet.helpdesk.plugins.reporting.server;

import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.report.Engine;
import com.inet.report.PropertiesChecker;
import com.inet.report.ReportException;

import java.io.File;
import java.nio.file.InvalidPathException;
import java.util.Properties;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * A checker for HelpDesk report.
 */
class HelpDeskPropertiesChecker implements PropertiesChecker {

    private static final String INTERMEDIATE_FILENAME = "hdreportfilename";

    @Override
    @SuppressFBWarnings(value="PATH_TRAVERSAL_IN",justification="File location is fixed")
    public void checkProperties(Properties props, Object req) throws ReportException {
        String report = props.getProperty("report");
        // A name flagged by isPathTraversal is left as given and never joined to the print
        // directory.
        if(report != null && !IOFunctions.isPathTraversal(report)) {
            // An InvalidPathException while building the path leaves the "report" property
            // unchanged.
            try {
                File reportFile = new File(AppDataLocation.getPrintDirLocationPath().toFile(), report);
                // Only an existing regular file replaces the property; otherwise the original
                // value stays.
                if(reportFile.isFile()) {
                    String url = reportFile.toString();
                    props.put("report", url);
                }
            } catch (InvalidPathException e){
                // don't set the file
            }
        }
        String fileNameProperty = props.getProperty(INTERMEDIATE_FILENAME);
        if (fileNameProperty != null) {
            props.setProperty("filename", fileNameProperty);
        }
    }

    @Override
    public void checkProperties(Engine eng, Properties props, Object req) throws ReportException {
        String exportFormat = props.getProperty("export_fmt");
        // Without an export format nothing is changed.
        if (exportFormat != null && !StringFunctions.isEmpty(exportFormat)) {
            String _fileName = props.getProperty("filename");
            // A non-empty file name that is already set is kept as it is.
            if (_fileName == null || StringFunctions.isEmpty(_fileName)) {
                StringBuilder filename = new StringBuilder();
                String ticketId = props.getProperty("promptticketid");
                // Example: ticket id 42 with subject "Printer" and title "Ticket" gives "#42 -
                // Printer - Ticket". An unknown ticket gives "#42 - Ticket", and no ticket id
                // leaves only "Ticket".
                if (ticketId != null && !StringFunctions.isEmpty(ticketId)) {
                    filename.append('#');
                    filename.append(ticketId);
                    TicketVO ticket = TicketManager.getReader().getTicket(Integer.valueOf(ticketId));
                    if (ticket != null) {
                        filename.append(" - ");
                        filename.append(ticket.getSubject());
                    }
                }
                String reportTitle = eng.getReportTitle();
                if (!StringFunctions.isEmpty(reportTitle)) {
                    if (filename.length() > 0) {
                        filename.append(" - ");
                    }
                    filename.append(reportTitle);
                }
                // With neither a ticket id nor a title the builder stays empty, and no property is
                // set.
                if (!filename.isEmpty()) {
                    props.setProperty("filename", filename.toString());
                    props.setProperty(INTERMEDIATE_FILENAME, filename.toString());
                }
            }
        }
    }
}
