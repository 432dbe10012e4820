/*
 * Adds the links panel of the ticket page, offered to supporters and hidden on tickets that end
 * users can access. A ticket's relations come from three sources: bundle membership (a master with
 * its bundle, or a slave with its master), free links from getLinkedTickets, and ITIL master and
 * slave links from the ItilLinkManager plugin instance. Free and ITIL links count only when the
 * current user can read the linked ticket and the ticket reader still returns it. Bundle tickets
 * of a master are taken without per-ticket checks. getHint returns a hint for the first matching
 * relation, while getCountPreview adds all of them into a numeric string.
 */
package com.inet.helpdesk.plugins.ticketlist.server.ticketpageextensions.links;

import com.inet.helpdesk.core.data.ItilLinkManager;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketPageExtension;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketPageHint;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

import java.net.URL;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link TicketPageExtension} that shows links to other tickets.
 */
public class LinksExtension implements TicketPageExtension {

    /**
     * Serves as the extension name and as each hint's extension key, while the hint key varies by
     * relation kind: links.masterinbundle, links.slaveinbundle or links.freelinks.
     */
    public static final String EXTENSION_KEY = "links";

    @Nonnull
    @Override
    public String getExtensionName() {
        return EXTENSION_KEY;
    }

    @Override
    public String getDisplayName() {
        return TicketListServerPlugin.SERVER_MSG.getMsg("ticketlist.ticketpage.extension.links.displayname");
    }

    @Override
    public String getDescription() {
        return TicketListServerPlugin.SERVER_MSG.getMsg("ticketlist.ticketpage.extension.links.description");
    }

    @Override
    public URL getTemplateURL() {
        return this.getClass()
                   .getResource("/com/inet/helpdesk/plugins/ticketlist/client/ticketpage/extensions/linksextension.html");
    }

    @Override
    public boolean isDefaultVisible() {
        return true;
    }

    @Override
    public boolean isAvailable(UserAccount userAccount) {
        return HDUsersAndGroups.isSupporter(userAccount);
    }

    /**
     * Queries the permission checker again on each call, so a ticket that end users can access
     * never shows this panel.
     */
    @Override
    public boolean isVisibleForTicket(int ticketID) {
        // not shown on tickets with enduser access
        return !TicketManager.getTicketPermissionChecker().getTicketPermissionInfo(ticketID).hasEnduserAccessToTicket();
    }

    /**
     * Checks relations in a fixed order and returns the first hint found: bundle master, else
     * bundle slave, then free links. A master or slave that yields no bundle hint still falls
     * through to the free-link check. ITIL links play no part here, only in getCountPreview. A
     * null ticket gives null.
     */
    @Override
    public TicketPageHint getHint(UserAccount userAccount, TicketVO ticket) {
        if (ticket != null) {
            /**
             * The ticket is in a bundle and its the master
             */
            if (ticket.isMasterInBundle()) {
                TicketPermissionContext permissionInfo = TicketManager.getTicketPermissionChecker()
                                                                      .getTicketPermissionInfo(ticket.getID());
                // The master hint needs the permission info to exist and the ticket to have no
                // end-user access; otherwise the bundle is skipped.
                if (permissionInfo != null && !permissionInfo.hasEnduserAccessToTicket()) {
                    List<TicketVOSingle> slaves = TicketManager.getReader()
                                                               .getTicketsInBundle(ticket.getBundleID(), false);
                    // An empty result from the bundle lookup gives no bundle hint.
                    if (!slaves.isEmpty()) {
                        return new TicketPageHint(EXTENSION_KEY, getDisplayName(),
                                "links.masterinbundle",
                                TicketListServerPlugin.SERVER_MSG.getMsg("ticketlist.ticketpage.extension.links.hint.masterinbundle.title"),
                                TicketListServerPlugin.SERVER_MSG.getMsg("ticketlist.ticketpage.extension.links.hint.masterinbundle.message"));
                    }
                }
            }
            /**
             * Ticket is in a bundle and its the slave
             */
            else if (ticket.isSlaveInBundle()) {
                // For a slave, the bundle ID is used as the master's ticket ID, and the hint
                // appears only if the current user can read that ticket.
                int masterID = ticket.getBundleID();
                boolean masterIsReadable = TicketManager.getTicketPermissionChecker()
                                                        .checkCurrentUserCanReadTicket(masterID);
                if (masterIsReadable) {
                    return new TicketPageHint(EXTENSION_KEY, getDisplayName(),
                            "links.slaveinbundle",
                            TicketListServerPlugin.SERVER_MSG.getMsg("ticketlist.ticketpage.extension.links.hint.slaveinbundle.title"),
                            TicketListServerPlugin.SERVER_MSG.getMsg("ticketlist.ticketpage.extension.links.hint.slaveinbundle.message"));
                }
            }
            /**
             * The ticket has freelinks and at minimum one linked ticket can be read by user
             */
            Set<Integer> ticketAndMasterLinks = ticket.getLinkedTickets();
            // A null free-link set ends the method with no hint.
            if (ticketAndMasterLinks == null) {
                return null;
            }
            // Stops at the first linked ticket that is both readable and still returned by the
            // reader. With links {7, 9}, where 7 is unreadable and 9 exists, ticket 9 alone
            // produces the freelinks hint.
            for (Integer ticketID : ticketAndMasterLinks) {
                // check if user can read the ticket
                boolean readable = TicketManager.getTicketPermissionChecker().checkCurrentUserCanReadTicket(ticketID);
                if (readable) {
                    // check if ticket still exists
                    TicketVO linkedTicket = TicketManager.getReader().getTicket(ticketID);
                    if (linkedTicket == null) {
                        // ticket was deleted
                        continue;
                    }
                    return new TicketPageHint(EXTENSION_KEY, getDisplayName(),
                            "links.freelinks",
                            TicketListServerPlugin.SERVER_MSG.getMsg("ticketlist.ticketpage.extension.links.hint.freelinks.title"),
                            TicketListServerPlugin.SERVER_MSG.getMsg("ticketlist.ticketpage.extension.links.hint.freelinks.message"));
                }
            }

        }
        return null;
    }

    @Nullable
    @Override
    public String getCountPreview(UserAccount userAccount, TicketVO ticket) {
        // Adds up bundle, free and ITIL links separately; no set is shared between the sources, so
        // a ticket found in two sources is counted once in each.
        int linkCount = 0;
        if (ticket != null) {
            /**
             * The ticket is in a bundle and its the master, counts the tickets in the bundle
             */
            if (ticket.isMasterInBundle()) {
                TicketPermissionContext permissionInfo = TicketManager.getTicketPermissionChecker()
                                                                      .getTicketPermissionInfo(ticket.getID());
                if (permissionInfo != null && !permissionInfo.hasEnduserAccessToTicket()) {
                    List<TicketVOSingle> slaves = TicketManager.getReader()
                                                               .getTicketsInBundle(ticket.getBundleID(), false);
                    // Every ticket the bundle lookup returns is counted, with no read check on
                    // each one, once the master passes the end-user check.
                    linkCount += slaves.size();
                }
            }
            /**
             * Ticket is in a bundle and its the slave, counts the master if it can be read by user
             */
            else if (ticket.isSlaveInBundle()) {
                int masterID = ticket.getBundleID();
                boolean masterIsReadable = TicketManager.getTicketPermissionChecker()
                                                        .checkCurrentUserCanReadTicket(masterID);
                if (masterIsReadable) {
                    linkCount += 1;
                }
            }
            /**
             * The ticket has freelinks, counts each readable and existing linked ticket
             */
            Set<Integer> ticketAndMasterLinks = ticket.getLinkedTickets();
            if (ticketAndMasterLinks != null) {
                // Uses the same readable-and-existing test as getHint, but counts every link that
                // qualifies instead of stopping at the first.
                for (Integer ticketID : ticketAndMasterLinks) {
                    // check if user can read the ticket
                    boolean readable = TicketManager.getTicketPermissionChecker().checkCurrentUserCanReadTicket(ticketID);
                    if (readable) {
                        // check if ticket still exists
                        TicketVO linkedTicket = TicketManager.getReader().getTicket(ticketID);
                        if (linkedTicket == null) {
                            // ticket was deleted
                            continue;
                        }
                        linkCount += 1;
                    }
                }
            }
            /**
             * ITIL links
             */
            ItilLinkManager itilManager = ServerPluginManager.getInstance().getSingleInstance(ItilLinkManager.class);
            //slaves
            Set<Integer> itilSecondarys = itilManager.getItilSlavesLinkedTo(ticket.getID()).stream().filter(
                    t -> TicketManager.getTicketPermissionChecker().checkCurrentUserCanReadTicket(t)).collect(
                            Collectors.toSet());
            // ITIL slaves are first filtered to those the user can read. At most 15 of them, an
            // arbitrary pick from an unordered set, are then checked for existence and counted.
            // For example, 20 readable slaves, 2 of the picked 15 deleted, add 13.
            for (Integer slaveId : itilSecondarys.stream().limit(15).collect(Collectors.toSet())) {
                TicketVO linkedTicket = TicketManager.getReader().getTicket(slaveId);
                if (linkedTicket == null) {
                    // ticket was deleted
                    continue;
                }
                linkCount += 1;
            }
            //MASTER
            Integer itilMaster = itilManager.getItilMasterOf(ticket.getID());
            // A null ITIL master adds nothing; otherwise it adds one when it is readable and the
            // reader still returns it.
            if (itilMaster != null) {
                boolean readable = TicketManager.getTicketPermissionChecker()
                                                .checkCurrentUserCanReadTicket(itilMaster);
                if (readable) {
                    // check if ticket still exists
                    TicketVO linkedTicket = TicketManager.getReader().getTicket(itilMaster);
                    if (linkedTicket == null) {
                        // ticket was deleted
                    } else {
                        linkCount += 1;
                    }
                }
            }

        }
        // Zero yields null rather than "0"; otherwise the total is returned as a decimal string. A
        // master with 2 bundled tickets, 1 readable free link and a readable ITIL master gives
        // "4".
        return linkCount == 0 ? null : "" + linkCount;
    }
}
