/*
 * Adds one welcome ticket to an empty ticket table, built from an HTML resource, with an embedded
 * image when the attachments plugin is loaded. It first counts the rows in tblAuftraege over a
 * connection from the current configuration. It then loads the text, checks that the image
 * resource exists, and finally creates the ticket under a privileged user-account scope. Each
 * failure before creation is logged and ends the method without a ticket instead of throwing.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.initnewinstallation;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketManipulator;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.plugins.attachments.server.AttachmentsServerPlugin;
import com.inet.helpdesk.plugins.attachments.server.extensions.AddAttachmentsExtensionData;
import com.inet.helpdesk.plugins.setupwizard.steps.database.DatabaseConnectionFactory;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.lib.util.IOFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.shared.http.upload.AttachmentType;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Creates a welcome ticket if there are no tickets yet
 *
 */
public class WelcomeTicketCreator {

    private DatabaseConnectionFactory connectionFactory;

    public WelcomeTicketCreator(DatabaseConnectionFactory connectionFactory) {
        this.connectionFactory = connectionFactory;
    }

    /**
     * Creates a welcome ticket if there are no tickets yet
     */
    public void createWelcomeTicket() {
        try (Connection con = connectionFactory.getConnectionFromCurrentConfiguration();
             Statement stmt = con.createStatement()) {
            try (ResultSet set = stmt.executeQuery("Select COUNT(*) FROM tblAuftraege")) {
                boolean isEmpty = true;
                // If the query returns no row, the table is treated as empty; only a count above
                // zero, for example 3, stops the method.
                if (set.next() && set.getInt(1) > 0) {
                    isEmpty = false;
                }
                if(!isEmpty) {
                    SetupLogger.LOGGER.info("[FreshInstallationTickets] There were already tickets present. Will not add the Welcome Ticket");
                    return;
                }
            }
        } catch (ClassNotFoundException | SQLException e) {
            // A database or driver-loading failure skips the ticket, so it is never created
            // without the emptiness check having succeeded.
            SetupLogger.LOGGER.error("[FreshInstallationTickets] an exception occurred: " + e.getLocalizedMessage());
            SetupLogger.LOGGER.error(e);
            return;
        }
        URL url = WelcomeTicketCreator.class.getResource("tickets/welcome.html");
        if(url == null) {
            SetupLogger.LOGGER.error("[FreshInstallationTickets] welcome.html not found");
            return;
        }
        String imagName = "Ticketsystem_fuer_unterwegs.png";
        // The image must be present even when the attachments plugin is not loaded, because this
        // check runs before the plugin test.
        URL imageUrl = WelcomeTicketCreator.class.getResource("tickets/" + imagName);
        if(imageUrl == null) {
            SetupLogger.LOGGER.error("[FreshInstallationTickets] " + imagName + " not found");
            return;
        }

        String welcomeText;
        try {
            welcomeText = IOFunctions.readAsciiString(url.openStream());
        } catch (IOException e) {
            SetupLogger.LOGGER.error("[FreshInstallationTickets] Could not read text: " + e.getMessage());
            return;
        }

        TicketManipulator manipulator = TicketManager.getManipulator();

        MutableTicketData data = new MutableTicketData();
        // The owner field is set explicitly to null, so the ticket starts without an owner.
        data.put(Tickets.FIELD_OWNER_GUID, null);

        ExtensionArguments args = ExtensionArguments.create();
        if (ServerPluginManager.getInstance().isPluginLoaded("attachments")) {
            // The image is supplied through a provider, and each call to getStream opens a new
            // stream on the resource.
            LargeContent lc = new LargeContent(new LargeContent.InputStreamProvider(){
                @Override
                @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "Constant argument")
                public InputStream getStream()
                {
                    try
                    {
                        return imageUrl.openStream();
                    }
                    catch( IOException e )
                    {
                        SetupLogger.LOGGER.error("[FreshInstallationTickets] Could not open image stream: " + e.getMessage());
                    }
                    // Null is returned when opening fails; the error is only logged.
                    return null;
                }

                @Override
                @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "Constant argument")
                public long getSize()
                {
                    try
                    {
                        URLConnection conn = imageUrl.openConnection();
                        // The size comes from the content length reported by the resource
                        // connection, and any exception yields 0.
                        return conn.getContentLength();
                    }
                    catch( Exception e )
                    {
                        return 0l;
                    }
                }
            });


            lc.setName(imagName);
            // The content is marked as an embedded image, and it goes into the extension arguments
            // under the attachments key that createTicket receives.
            lc.setContentType(AttachmentType.EmbeddedImage);

            List<LargeContent> list = Arrays.asList(lc);
            args.put(AttachmentsServerPlugin.EXTARG_ATTACHMENTS, new AddAttachmentsExtensionData(list));
        }

        // Creation runs inside a privileged user-account scope, which try-with-resources closes
        // even if createTicket throws.
        try (UserAccountScope ua = UserAccountScope.createPrivileged()) {
            manipulator.createTicket(ReaStepTextVO.of(welcomeText, true), data, null, args);
            SetupLogger.LOGGER.info("[FreshInstallationTickets] Successfully created the welcome ticket.");
        }
    }

}
