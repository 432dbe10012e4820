package com.inet.helpdesk.data;
import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerDataConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.model.general.Sorting;
import com.inet.helpdesk.core.model.ticket.Action;
import com.inet.helpdesk.core.model.ticket.ReaStep;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.shared.model.user.User;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.UserModelConverter;
import com.inet.usersandgroups.api.user.UserAccount;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;

import srv.ServerUtilities;
import srv.controller.MetaController;
import srv.controller.UserSession;
import srv.controller.ticket.Auftrag;
import srv.controller.ticket.attributes.Category;
import srv.controller.ticket.attributes.Classification;
import srv.controller.ticket.attributes.Itil;
import srv.controller.ticket.attributes.LastEditor;
import srv.controller.ticket.attributes.Priority;
import srv.controller.ticket.attributes.Resource;
import srv.controller.ticket.attributes.UserDefined;

public class TicketDataConnectorImpl implements TicketDataConnector {
    private final ConnectionFactory connectionFactory;
    private final ServerDataConnector serverDataConnector;

    /**
     * Holds one tblAuftraege row as used to gather the reaction steps.
     */
    private static class TicketEnvelope {
        private int id;
        private int bunid;
        private int anfreadid;
        private boolean ishtml;
    }

    /**
     * Create a ticket for ticket the overview queries
     */
    private Auftrag getAuftragForRS(ResultSet rs, Sorting sorting, Connection con, int usrID) throws SQLException {
        int id = rs.getInt("AufID");
        // A ticket already held by the open order controller is returned as it is, and the rest of
        // the row is not read.
        Auftrag auftrag = ServerUtilities.getOpenOrderController().getAuftrag(id);
        if(auftrag != null) {
            return auftrag;
        }
        int stat = rs.getInt("Status");

        // A usrID of -1 means the owner comes from the row's UsrID column.
        int userID = (usrID == -1 ? rs.getInt("UsrID") : usrID);
        srv.controller.ticket.attributes.User user = new srv.controller.ticket.attributes.User(HDUsersAndGroups.getUserAccount(userID));
        // Owner and priority are only filled when the overview is sorted by that field. All other
        // sort-irrelevant attributes stay null.
        srv.controller.ticket.attributes.User usr = (sorting.getSortField() == Sorting.SortField.TICKETOWNER ? user : null);

        Resource res = ServerUtilities.getOpenOrderController().getResource(rs.getInt("ResID"), con);

        Priority pri = (sorting.getSortField() == Sorting.SortField.PRIOID ? ServerUtilities.getOpenOrderController().getPriority(rs.getInt("PriID")) : null);

        // here we will set all the "Einstellungen" items to null
        Category kat = null;
        Classification kla = null;
        Itil iti = null;
        UserDefined frei = null;

        int currentVersion = -1;
        // The version comes from a pending request if there is one. Otherwise it falls back to the
        // last change time below.
        MetaController.NichtAutorisierteAnfrage request = ServerUtilities.conti.getRequest(id);
        if(request != null){
            currentVersion = request.getVersion();
        }

        String subj = null;
        if (sorting.getSortField() == Sorting.SortField.SUBJECT) {
            String subject = rs.getString("DerBetreff");
            
            // if there is no BETREFF use the task (Auftrag) as subject
            // at least the beginning as betreff
            if(subject == null || subject.trim().length() ==0) {
                boolean htmlContent = false;
                String aufText = "";
                
                // we need to work a bit to get the aufText  ;-(
                PreparedStatement innerPst = null;
                ResultSet innerRS = null;
                try {
                    // This assumes the ticket row with this id exists. next() is called once and
                    // its result is not checked.
                    innerPst = con.prepareStatement("SELECT tblAuftraege.*, tblBuendel.* FROM tblBuendel, tblAuftraege WHERE tblAuftraege.AufID = ? AND tblAuftraege.BunID = tblBuendel.BunID");
                    innerPst.setInt(1, id);
                    innerRS =  innerPst.executeQuery();
                    innerRS.next();
                    htmlContent =  innerRS.getInt("ishtml") != 0;;
                    aufText = innerRS.getString("Auftrag");
                } finally {
                    // The connection is passed as null so the caller's connection stays open.
                    ServerDataConnectorImpl.closeAll(null, innerPst, innerRS);
                }
                if(aufText != null && aufText.length() > 0) {
                    if(htmlContent) {
                        aufText =  HtmlConverter.getCompactHtmlText(aufText, null);
                        aufText = HtmlConverter.html2text(aufText);
                    } else {
                        aufText = aufText.trim();
                    }
                    // At most the first 50 characters are used, for example a 120-character text
                    // gives 50.
                    subject = aufText.substring(0, Math.min(50, aufText.length()));
                }else {
                    subject = ""; // ultimativ fallback
                }
            }
            
            // some extra clean up for Betreff if it contains control chars etc
            if(subject == null) {
                subject = "";
            } else {
                // Removing \r first turns \r\n into one space, and runs of whitespace then shrink
                // to one space. For example "a\r\n\tb" becomes "a b".
                subject = subject.replace("\r", "").replace("\n", " ").replace("\t",  " ").replaceAll("\\s+", " ");
                subject = subject.trim();
            }
            subj = subject;
        }
        
        
        LastEditor lastProcessor =  null;
        Timestamp lastChange = rs.getTimestamp("BearbeitungsDatum");
        // Seconds since the epoch, for example 1700000000123 ms gives 1700000000.
        if(currentVersion == -1) {
            // fall back to the last change time in seconds
            currentVersion = (int)(lastChange.getTime()/1000);
        } 
        String inAccount = null;
        return new Auftrag(null, id, stat, usr, res, pri, kat, kla, iti, frei, currentVersion, subj, lastProcessor, lastChange, null, inAccount, false);
    }
    
    
    /**
     * Sort and partialize tickets
     * @param sorting
     * @param cursor  id of the ticket after which to start, or -1 to start at the beginning
     * @param limit  maximum number of tickets, 0 or less for all
     * @param resultTickets
     * @return
     */
    private ArrayList<Ticket>sortAndPartializeTickets(Sorting sorting, int cursor, int limit, ArrayList<Ticket>resultTickets ) {  
        // This sorts the caller's list in place.
        Collections.sort(resultTickets, sorting.getComparator(Ticket.class));
        // partialize, if necessary
        ArrayList<Ticket> result = new ArrayList<>();
        
        // Adding starts with the ticket after the cursor. The cursor ticket itself is not
        // returned, and an unknown cursor gives an empty list.
        boolean canAdd = cursor == -1;
        for (int i = 0; i < resultTickets.size(); i++) {
            Ticket ticket = resultTickets.get(i);
            if (canAdd) {
                result.add(ticket);
            } else if (ticket.getId() == cursor) {
                canAdd = true;
            }
            // The limit is checked after each ticket, so a result never holds more than the limit.
            if (limit > 0 && result.size() >= limit) {
                break;
            }
        }
        return result;

    }
  
    
    @Override
    public ArrayList<ReaStep> getReaSteps(ContextType contextType, int ticketID) throws ServerDataException {
        Connection con = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        
        ArrayList<TicketEnvelope> tickets = new ArrayList<>();
        try {
            con = connectionFactory.getConnection();
            // This matches the requested ticket itself (AufID) and every row whose BunID equals
            // the requested id, so the list can hold the ticket plus the tickets bundled under it.
            pst = con.prepareStatement("SELECT AufID, BunID, AnfReaID, ishtml FROM tblAuftraege WHERE AufID = ? OR BunID = ?");
            pst.setInt(1, ticketID);
            pst.setInt(2, ticketID);
            rs = pst.executeQuery();

            while (rs.next()) {
                TicketEnvelope te = new TicketEnvelope();
                te.id = rs.getInt(1);
                te.bunid = rs.getInt(2);
                te.anfreadid = rs.getInt(3);
                te.ishtml = rs.getBoolean(4);
                // In the enduser context only the requested ticket's own row is kept, so the loop
                // below then runs just once.
                if (contextType == ContextType.enduser && te.id != ticketID) {
                    continue;
                }
                tickets.add(te);
            }
        } catch (SQLException ex) {
            throw new ServerDataException(ex);
        } finally {
            ServerDataConnectorImpl.closeAll(null, pst, rs);
        }
        // The connection stays open after the first query because closeAll got null for it. The
        // loop below reuses it, and the second finally closes it.
        ArrayList<ReaStep> result = new ArrayList<ReaStep>();
        try {
            for (TicketEnvelope te : tickets) {
                if (contextType == ContextType.supporter) {
                    pst = con.prepareStatement("SELECT ReaID, BunID, OrgBunID, EndZeit, UserID, DisplayName, Description, ishtml, tblRealisierung.AktID, tblAktionen.Status as aktStatus "
                            + "FROM tblRealisierung "
                            + "INNER JOIN tblAktionen ON tblRealisierung.AktID = tblAktionen.AktID "
                            + "WHERE BunID = ?");
                    pst.setInt(1, te.id);
                } else {
                    pst = con.prepareStatement("SELECT ReaID, BunID, OrgBunID, EndZeit, UserID, DisplayName, Description, ishtml, tblRealisierung.AktID, tblAktionen.Status as aktStatus "
                            + "From tblRealisierung "
                            + "INNER JOIN tblAktionen ON tblRealisierung.AktID = tblAktionen.AktID "
                            + "WHERE tblAktionen.UserInVis=0 AND  "
                            + "(OrgBunID = ? OR (BunID = ? AND tblRealisierung.AktID NOT IN (-17, -16, -15, -14, -13, -10, -8, -6, -5, -4, -2, -1, 3, 4, 5, 6)))");
                    pst.setInt(1, te.id);
                    pst.setInt(2, te.bunid);
                }
                rs = pst.executeQuery();
                while (rs.next()) {
                    int orgBunId = rs.getInt("OrgBunID");
                    int bunId = rs.getInt("BunID");
                    int reaStepId = rs.getInt("ReaID");
                    int stateId = rs.getInt("aktStatus");
                    // EndZeit is read without a null check, so every step row needs one.
                    Date endDate = new Date(rs.getTimestamp("Endzeit").getTime());

                    User sender = null;
                    int userID = rs.getInt("UserID");
                    // getInt returns 0 for SQL NULL, so wasNull is what tells a missing UserID
                    // apart from id 0.
                    if(! rs.wasNull()) {
                        UserAccount userAccount = HDUsersAndGroups.getUserAccount(userID);
                        if(userAccount != null && userAccount.isActive()) { // deleted or disables use the fallback
                            sender = UserModelConverter.convertUserAccount(userAccount);
                        }
                    }
                    if(sender == null) {
                        sender = new User();
                        String senderName = rs.getString("DisplayName");
                        sender.addData(Field.USERDATA_USERID, -1);
                        sender.addData(Field.USERDATA_USERNAME, senderName);
                        sender.addData(Field.USERDATA_DISPLAYNAME, senderName);
                    }
                    
                    Action action = serverDataConnector.getAction(rs.getInt("AktID"));
                    String stepDescription = rs.getString("Description");
                    String content = null;
                    boolean htmlContent = rs.getBoolean("ishtml");
                    // The inquiry step takes its html flag from the ticket row, not from the step
                    // row.
                    if (te.anfreadid == reaStepId) {
                        htmlContent = te.ishtml;
                    }
                    // For a row of another ticket in the bundle, only its inquiry step (AnfReaID)
                    // is kept. All its other steps are skipped.
                    if (te.id != ticketID) {
                        if (te.anfreadid == reaStepId) {
                            // eigentlich egal, da nie im Enduser Kontext wegen Aktionen
                            // wird einfach gemacht
                        } else {
                            // also der aufgeframte Schritt von einem Slave
                            continue;
                        }

                    } else {
                        // For the requested ticket in the supporter context, a step whose OrgBunID
                        // differs from its BunID is dropped when its action is listed in
                        // SLAVE_TICKET_INTERNAL.
                        if (contextType == ContextType.supporter && orgBunId != bunId) {
                            boolean blocked = false;
                            for (int blockedSlaveAction : Actions.SLAVE_TICKET_INTERNAL) {
                                if (blockedSlaveAction == action.getId()) {
                                    blocked = true;
                                    break;
                                }
                            }
                            if (blocked) {
                                // we ignore all slave ACTIONS
                                continue;
                            }
                        }
                    }
                    // Content is left null here. The last argument is true when the step came from
                    // another ticket than the requested one.
                    ReaStep reaStep = new ReaStep(reaStepId, action, stateId, endDate, sender, stepDescription, content, htmlContent, orgBunId != ticketID);
                    result.add(reaStep);
                }
            }
        } catch (SQLException ex) {
            throw new ServerDataException(ex);
        } finally {
            ServerDataConnectorImpl.closeAll(con, pst, rs);
        }
        if (contextType == ContextType.supporter) {
            Collections.sort(result, new Comparator<ReaStep>() {
                @Override
                public int compare(ReaStep o1, ReaStep o2) {
                    if (o1 == null) {
                        return o2 == null ? 0 : -1;
                    }
                    if (o2 == null) {
                        return 1;
                    }

                    // If either step has state 0, the inquiry step of the requested ticket sorts
                    // first. Otherwise steps go in ascending ReaID order.
                    if (o1.getStateId() == 0 || o2.getStateId() == 0) {
                        // we may oriented it to the order of queries, but this is not save

                        boolean master1 = false;
                        boolean master2 = false;
                        for (TicketEnvelope te : tickets) {
                            if (te.id == ticketID) {
                                if (te.anfreadid == o1.getReaStepId()) {
                                    master1 = true;
                                }
                                if (te.anfreadid == o2.getReaStepId()) {
                                    master2 = true;
                                }
                            }
                        }
                        if (master1) {
                            return -1;
                        }
                        if (master2) {
                            return 1;
                        }
                    }

                    return o1.getReaStepId() - o2.getReaStepId();
                }
            });
        } 
        if (contextType == ContextType.enduser) {
            Collections.sort(result, new Comparator<ReaStep>() {
                @Override
                public int compare(ReaStep o1, ReaStep o2) {
                    if (o1 == null) {
                        return o2 == null ? 0 : -1;
                    }
                    if (o2 == null) {
                        return 1;
                    }

                    // Newest end date comes first. Equal dates fall back to ascending ReaID.
                    long diff = o1.getEndDate().getTime() - o2.getEndDate().getTime();
                    if (diff == 0) {
                        return o1.getReaStepId() - o2.getReaStepId();
                    }
                    return diff < 0 ? 1 : -1;
                }
            });
            // we can not display redactions in end user mode which are older then the request.
            // so find the request for this ticket (if any)
            Date inquiryDate = null;
            // The inquiry step of the requested ticket sets the lower bound. Steps that ended
            // before it are removed. If the inquiry step is not in the result, nothing is removed.
            for (TicketEnvelope te : tickets) {
                if (te.id == ticketID) {
                    for (ReaStep reaStep : result) {
                        if (reaStep.getReaStepId() == te.anfreadid) {
                            inquiryDate = reaStep.getEndDate();
                            break;
                        }
                    }
                    break;
                }
            }
            if (inquiryDate != null) {
                Iterator<ReaStep> iterator = result.iterator();
                while (iterator.hasNext()) {
                    ReaStep reaStep = iterator.next();
                    if (reaStep.getEndDate().before(inquiryDate)) {
                        iterator.remove();
                    }
                }
            }
            return result;
        }
        // For a context that is neither supporter nor enduser, the list comes back unsorted.
        return result;
    }

    /**
     * Logs the current user of the given session into the given ticket.
     *
     * @throws ServerDataException
     */
    @Override
    public void logIntoTicket(int ticketId, int sessionId) throws ServerDataException {
        UserAccount currentAccount = getCurrentUserAccountOrThrow();
        try {
            UserSession userSession = ServerUtilities.conti.aktualisiereUserSession(sessionId, HDUsersAndGroups.getUserID(currentAccount), null);
            // Sessions logged in through this connector are marked as mobile.
            userSession.setHdMobile(true);
            // If the ticket is not an open order, the session is logged out of all tickets,
            // because no ids are passed.
            if (ServerUtilities.getOpenOrderController().getAuftrag(ticketId) == null) {
                // well this is problem
                logOutFromTicket(sessionId);
                return;
            }
            // we use this, as we want to login one ticket an no one else
            ServerUtilities.conti.getTicketAccessController().handleOpendOrders(userSession, new int[]{ticketId}, null);
        } catch (SQLException e) {
            throw new ServerDataException(e);
        }
    }

    /**
     * Updates the opened tickets of the given session to the given ticket ids.
     *
     * @throws ServerDataException
     */
    @Override
    public void logOutFromTicket(int sessionId, int... ticketIDs) throws ServerDataException {
        UserAccount currentAccount = getCurrentUserAccountOrThrow();
        try {
            UserSession userSession = ServerUtilities.conti.aktualisiereUserSession(sessionId, HDUsersAndGroups.getUserID(currentAccount), null);
            // The session's opened tickets are set to exactly these ids. Passing none clears them.
            ServerUtilities.conti.getTicketAccessController().handleOpendOrders(userSession, ticketIDs, null);
        } catch (SQLException e) {
            throw new ServerDataException(e);
        }
    }

    @Override
    public ArrayList<UserAccount> getUsersInTicket(int ticketId) {
        return ServerUtilities.conti.getTicketAccessController().getUsersInTicket(ticketId);
    }

    /**
     * Hier geht es zu den details eines Ticket
     */
    @Override
    public Ticket getTicket(ContextType context, int ticketId, TicketText ticketText) throws ServerDataException {
        Connection con = null;
        PreparedStatement pst = null;
        ResultSet rs = null;
        try {
            con = connectionFactory.getConnection();
            pst = con.prepareStatement("SELECT tblAuftraege.*, tblBuendel.* FROM tblBuendel, tblAuftraege WHERE tblAuftraege.AufID = ? AND tblAuftraege.BunID = tblBuendel.BunID");
            pst.setInt(1, ticketId);
            rs = pst.executeQuery();
            // Returns null when no ticket with this id exists.
            if (!rs.next()) {
                return null;
            }
            // The inquiry text is only loaded when TicketText.INQUIRY is asked for.
            Ticket ticket = getTicketForResultSet(rs, con, ticketText == TicketText.INQUIRY, -1);

            // For LASTSTEP, the newest step's content is set for the preview.
            if (ticketText == TicketText.LASTSTEP) {
                setNewestReastepContentForPreview(context, ticket);
            }
            return ticket;
        } catch (SQLException ex) {
            throw new ServerDataException(ex);
        } finally {
            ServerDataConnectorImpl.closeAll(con, pst, rs);
        }
    }

    @Override
    public String getReaStepContent(int reaStepId) throws ServerDataException {
        Connection con = null;
        PreparedStatement pst = null;
        ResultSet rs = null;

        String content = null;
        try {
            con = connectionFactory.getConnection();
            // When this step is a ticket's inquiry step, that ticket's Auftrag text is used.
            // Otherwise the step's own text is used. Returns null for an unknown step id.
            pst = con.prepareStatement("SELECT was, Auftrag FROM tblRealisierung LEFT JOIN tblAuftraege ON tblRealisierung.ReaID=tblAuftraege.AnfReaID WHERE ReaID = ?");
            pst.setInt(1, reaStepId);
            rs = pst.executeQuery();
            if (rs.next()) {
                content = rs.getString("Auftrag");

                if (content == null) {
                    content = rs.getString("was");
                }
            }

        } catch (SQLException ex) {
            throw new ServerDataException(ex);
        } finally {
            ServerDataConnectorImpl.closeAll(con, pst, rs);
        }
        return content;
    }

}
