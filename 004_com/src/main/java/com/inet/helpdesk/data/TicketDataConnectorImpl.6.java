package com.inet.helpdesk.data;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerDataConnector;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerOptions;
import com.inet.helpdesk.core.data.TicketDataChangeListener;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.data.TicketViewController;
import com.inet.helpdesk.core.model.ticket.Action;
import com.inet.helpdesk.core.model.ticket.BillingInformation;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.core.model.ticket.TicketActionFilter;
import com.inet.helpdesk.core.model.ticket.TicketActionHandler;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.shared.model.ticket.ReaStepDefinition;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.jj.srv.JavaCommand;
import com.inet.jj.srv.JavaCommandFactory;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Vector;
import java.util.function.BiConsumer;
import javax.mail.internet.AddressException;

import srv.ServerUtilities;
import srv.controller.MetaController;
import srv.controller.ticket.Auftrag;
import srv.controller.ticket.attributes.Resource;
import srv.mail.Mail;

/**
 * Implements TicketDataConnector over JDBC. Each public method takes its own connection from the
 * connection factory and closes it in a finally block through ServerDataConnectorImpl.closeAll, so
 * callers never receive an open connection.
 */
public class TicketDataConnectorImpl implements TicketDataConnector {
    private final ConnectionFactory connectionFactory;
    private final ServerDataConnector serverDataConnector;

    private final ServerPluginManager spm;

    private void updateHtmlFlag(int aufID, boolean ishtml) throws ServerDataException
    {
        Connection con = null;
        PreparedStatement stmt = null;
        try
        {
            con = connectionFactory.getConnection();
            stmt = con.prepareStatement("UPDATE tblAuftraege SET ishtml=? WHERE AufID = ?");
            stmt.setInt(1, ishtml ? 1 : 0);
            stmt.setInt(2, aufID);
            stmt.executeUpdate();
        }
        catch (SQLException ex)
        {
            throw new ServerDataException(ex);
        }
        finally
        {
            ServerDataConnectorImpl.closeAll(con, stmt, null);
        }
    }

    @Override
    public void escalateTicket(int ticketID, int resourceid) throws ServerDataException
    {
        Connection con = null;
        PreparedStatement pst = null;
        try
        {
            // The old resource is read before the UPDATE so the step text can show "old -> new".
            Auftrag auftrag = ServerUtilities.getOpenOrderController().getAuftrag(ticketID);
            Resource dr1 = auftrag.getResource();
            Resource dr2 = ServerUtilities.getOpenOrderController().getResource(resourceid);
            con = connectionFactory.getConnection();
            pst = con.prepareStatement("UPDATE tblAuftraege SET ResID=? WHERE AufID=?");
            pst.setQueryTimeout(25000);
            pst.setInt(1, resourceid);
            pst.setInt(2, ticketID);
            pst.executeUpdate();
            // Escalation writes a step for action 8 with no effort and no post-back date.
            Action escalateAction = serverDataConnector.getAction(8);
            createReaStepForAction(con, ContextType.supporter, getTicket(ContextType.supporter, ticketID, TicketText.NONE), escalateAction, 0, null, null, false, dr1
                    .getDisplayValue()
                    + " -> " + dr2.getDisplayValue(),
                    "", "", "", null);

            // The orders are rechecked on the same connection after the step has been written.
            ServerUtilities.getOpenOrderController().checkOrders(con, new int[] { ticketID }, true);
        }
        catch (SQLException ex)
        {
            throw new ServerDataException(ex);
        }
        catch (IOException ex)
        {
            throw new ServerDataException(ex);
        }
        finally
        {
            ServerDataConnectorImpl.closeAll(con, pst, null);
        }
    }

    /**
     * Internal actions are included, but plugin filters still apply. Returns null when the ID is
     * absent or has been filtered out.
     */
    @Override
    public Action getTicketAction(Ticket ticket, int actionId) throws ServerDataException
    {
        ArrayList<Action> actions = getTicketActions(ticket, true);
        for( Action action : actions )
        {
            if (action.getId() == actionId)
                return action;
        }
        return null;
    }

    @Override
    public ArrayList<Action> getTicketActions(Ticket ticket, boolean includeInternal) throws ServerDataException
    {
        ArrayList<Action> result = getAllActions(includeInternal);
        // Filters change the list in place. If one filter throws an IOException, it is logged and
        // the remaining filters still run.
        List<TicketActionFilter> filters = spm.get(TicketActionFilter.class);
        for( TicketActionFilter filter : filters )
        {
            try
            {
                filter.filterActions(ticket, result);
            }
            catch (IOException e)
            {
                HDLogger.error(e);
            }
        }
        // Sorting happens after filtering, so the order does not depend on what the filters did.
        Collections.sort(result, LexicalComperator.getComparator());
        return result;
    }

    /**
     * Return all actions that are not deleted and accessible for the current user, without applying the action filters.
     *
     * @param includeInternal if internal actions should be included
     * @return the actions
     * @throws ServerDataException if an error occurs
     */
    private ArrayList<Action> getAllActions(boolean includeInternal) throws ServerDataException
    {
        ArrayList<Action> result = new ArrayList<>();
        ArrayList<Action> actions = serverDataConnector.getAllActions();
        UserAccount user = UserManager.getInstance().getCurrentUserAccount();
        for( Action action : actions )
        {
            // Actions with bit 1 of getSpecial set are visible only to users with ALL_ACTIONS; all
            // others are visible to everyone.
            boolean hasPermission = (action.getSpecial() & 1) == 0
                    || SystemPermissionChecker.hasAnyPermission(user, new Permission[] { HdPermissions.ALL_ACTIONS });
            if ((!action.isIntern() || includeInternal) && !action.isDeleted() && hasPermission)
                result.add(action);
        }
        return result;
    }

    @Override
    public int applyAction(ContextType contextType, int ticketId, Action action, int effortInMinutes, Date postbackDate, String displayText)
            throws ServerDataException
    {
        // Plain text only: no body and no callback.
        return createStepByApplyingAction(contextType, ticketId, action, effortInMinutes, postbackDate, displayText, false, null, null);
    }

    @Override
    public int createStepByApplyingAction(ContextType contextType, int ticketId, Action action, int effortInMinutes, Date postbackDate, String displayText, boolean ishtml, String bodyText, BiConsumer<Ticket, Integer> updateAction)
            throws ServerDataException
    {
        Connection con = null;
        try
        {
            con = connectionFactory.getConnection();
            // The step method uses this connection but does not close it; the finally block below
            // does.
            return createReaStepForAction(con, contextType, getTicket(contextType, ticketId, TicketText.NONE), action, effortInMinutes, postbackDate, displayText,
                    ishtml, bodyText, null, null, null, updateAction);
        }
        catch (SQLException e)
        {
            throw new ServerDataException(e);
        }
        catch (IOException e)
        {
            throw new ServerDataException(e);
        }
        finally
        {
            ServerDataConnectorImpl.closeAll(con, null, null);
        }
    }

    /**
     * Create a REA Step for an Action.
     * 
     * @param con database connection
     * @param contextType the context in which the step is created
     * @param ticket ticket
     * @param action action
     * @param effortInMinutes effort in minutes, this might be 0
     * @param postbackDate date when the ticket should released from "Post back", this might be set only for certain kind of actions,
     *            other actions can ignore the value
     * @param answer logging text for this step, might be <code>null</code> if step has no special comment
     * @param ishtml is the answer a HTML text
     * @param bodyText the text for body, might be <code>null</code>.
     * @param emailto any expected receivers of an e-mail.
     * @param emailcc any expected CC receivers of an e-mail.
     * @param emailfrom any expected Sender of an e-mail.
     * @param updateAction an optional BiConsumer to update the created ReaSteps after creation but before ticket update is performed (e.g fill Rea Step with custom values)
     * @return the ID of the created step
     * @throws SQLException if a database error occurs
     * @throws IOException if an I/O error occurs
     * @throws ServerDataException if the ticket data can't be accessed or changed
     */
    protected int createReaStepForAction(Connection con, ContextType contextType, Ticket ticket, Action action, int effortInMinutes, Date postbackDate,
            String answer, boolean ishtml, String bodyText, String emailto, String emailcc, String emailfrom, BiConsumer<Ticket, Integer> updateAction)
            throws SQLException, IOException, ServerDataException
    {
        UserAccount user = UserManager.getInstance().getCurrentUserAccount();
        int masterTicketID = -1;
        // A ticket that is not itself a master looks up its BunID. If no row is found,
        // masterTicketID stays -1, which means "no master" everywhere below.
        if (!ticket.getValue(Field.TICKETDATA_MASTERTICKET, Boolean.class))
        {
            PreparedStatement pst = null;
            ResultSet rs = null;
            try
            {
                pst = con.prepareStatement("SELECT BunID FROM tblAuftraege WHERE AufID = ?");
                pst.setInt(1, ticket.getId());
                rs = pst.executeQuery();
                if (rs.next())
                    masterTicketID = rs.getInt(1);
            }
            finally
            {
                ServerDataConnectorImpl.closeAll(null, pst, rs);
            }
        }
        Resource resource = ServerUtilities.getOpenOrderController().getResource(ticket.getValue(Field.TICKETDATA_RESOURCEID, Integer.class));
        int ticketId = ticket.getValue(Field.TICKETDATA_TICKETID, Integer.class);
        int statusId = ticket.getValue(Field.TICKETDATA_STATUSID, Integer.class);
        // Listeners are told before any row is written.
        TicketDataChangeListener.sendTicketsWillChange(Arrays.asList(ticketId));
        Timestamp ende = new Timestamp(System.currentTimeMillis());
        Timestamp start = ende;
        // Parameter bit 1 books effort backwards from now. For example, 30 minutes gives start =
        // end - 1,800,000 ms. Bit 2 is checked only when bit 1 is clear; a post-back date then
        // sets both start and end and stores the follow-up date on the ticket.
        if ((action.getParameters() & 1) == 1)
        {
            if (effortInMinutes > 0)
                start = new Timestamp(start.getTime() - effortInMinutes * 60 * 1000);
        }
        else if ((action.getParameters() & 2) == 2)
        {
            if (postbackDate != null)
            {
                start = ende = new Timestamp(postbackDate.getTime());
                ServerUtilities.setWiedervorlage(con, postbackDate, ticketId);
            }
        }
        /*
         * TicketActionHandler can change the action to an other action.
         */
        List<TicketActionHandler> handlerList = spm.get(TicketActionHandler.class);
        // A handler can replace the action ID. The Action object passed in is changed in place,
        // each later handler gets the ID as already changed, and the last change wins. Billing,
        // the step row and the status change below all use this final ID.
        for( TicketActionHandler actionHandler : handlerList )
        {
            int actionID = actionHandler.actionPerformed(ticketId, action.getId());
            if (actionID != action.getId())
            {
                action.setId(actionID);
            }
        }
        BillingInformation billingInformation = serverDataConnector.getBilling(action, user);
        BigDecimal pauschale = billingInformation.getLumpSum();
        // The resource is recorded only when there is a lump sum or a positive effort; otherwise 0
        // is stored. The hourly rate below is likewise only set for positive effort on an
        // hourly-rated action.
        int ress = pauschale == null && effortInMinutes <= 0 ? 0 : resource.getKey();
        // When a master exists, the step is booked under the master's ID as BunID, with the
        // ticket's own ID as BuAufID.
        int realisierung = ServerUtilities.addRealisierung(con, null, masterTicketID != -1 ? masterTicketID : ticketId, // BunID
                ticketId, // BuAufID
                action.getId(), // AktID
                ress, // ResID
                start, // Von
                ende, // Bis
                effortInMinutes > 0 && billingInformation.isHourlyRated() ? resource.getHourlyRate() : null, // Hourly rate
                Integer.valueOf(HDUsersAndGroups.getUserID(user)), // BenutzerID
                get50CharacterDisplayName(user), // BenutzerName
                emailfrom, // Von
                emailto, // An
                emailcc, // CC
                null, // BCC
                0, // Art
                answer, // Beschreibung
                ishtml ? 1 : 0, // ISHTML
                bodyText,
                pauschale);

        /*
         * reset the deadlines if the option is set and the closed ticket gets the action -12
         */
        if (statusId >= 300 && action.getId() == -12)
        {
            ServerOptions opts = new ServerOptions();
            if (opts.isOptionSet(128))
            {
                JavaCommandFactory command = (JavaCommandFactory) ServerUtilities.getJJServer().getCommand("resetDeadline");
                JavaCommand prepareCallCommand = command.prepareCallCommand(con);
                prepareCallCommand.setObject("id", new Integer(ticketId));
                prepareCallCommand.execute();
            }
        }
        // State IDs above 99 replace the ticket status; smaller values keep the current status.
        int newStatus = action.getStateId() > 99 ? action.getStateId() : statusId;
        // The same prepared statement runs twice with the same display name: first for the ticket,
        // then for its master if there is one.
        PreparedStatement pst = con.prepareStatement((String) ServerUtilities.getJJServer().getCommand("letzterBearbeiterIndex"));
        try
        {
            String bearbFullName = get50CharacterDisplayName(user);
            pst.setString(1, bearbFullName);
            pst.setInt(2, ticketId);
            pst.execute();
            if (masterTicketID != -1)
            {
                pst.setString(1, bearbFullName);
                pst.setInt(2, masterTicketID);
                pst.execute();
            }
        }
        finally
        {
            ServerDataConnectorImpl.closeAll(null, pst, null);
        }
        if (effortInMinutes > 0)
            ServerUtilities.calculateProcessingTime(con, ticketId);
        // The order and request are fetched before changeTicketStatus so that the objects present
        // before the change are the ones updated afterwards.
        Auftrag auf = ServerUtilities.getOpenOrderController().getAuftrag(ticketId);
        Auftrag auf2;
        MetaController.NichtAutorisierteAnfrage anfrage = ServerUtilities.conti.getRequest(ticketId);
        ticket.setData(Field.TICKETDATA_STATUSID, newStatus);
        // The callback runs after the step row exists and the new status is set on the Ticket
        // object, but before changeTicketStatus writes it.
        if (updateAction != null)
        {
            updateAction.accept(ticket, realisierung);
        }
        // Only the ticket itself may send notification mail, as the server setting decides; the
        // master is updated with MailNotification.NEVER.
        changeTicketStatus(contextType, ticketId, newStatus, action.getId(), MailNotification.SERVERSETTING);
        if (auf != null)
            auf.setLastChanged(ServerUtilities.now());
        // The ticket is re-read and a change event is sent only when a request exists for it. The
        // master branch below re-reads it but sends no change event.
        if (anfrage != null)
        {
            ServerUtilities.conti.readAuftrag(ticketId, true);
            if (ServerUtilities.indexer != null)
                ServerUtilities.indexer.notifyChanges();
            TicketDataChangeListener.sendTicketsChanged(Arrays.asList(ticketId));
        }
        if (masterTicketID != -1)
        {
            auf2 = ServerUtilities.getOpenOrderController().getAuftrag(masterTicketID);
            anfrage = ServerUtilities.conti.getRequest(masterTicketID);
            changeTicketStatus(contextType, masterTicketID, newStatus, action.getId(), MailNotification.NEVER);
            if (auf2 != null)
                auf2.setLastChanged(ServerUtilities.now());
            if (anfrage != null)
            {
                ServerUtilities.conti.readAuftrag(masterTicketID, true);
                if (ServerUtilities.indexer != null)
                    ServerUtilities.indexer.notifyChanges();
            }
        }
        return realisierung;
    }

    /**
     * Writes a step with start equal to end, no resource and no hourly rate. The ticket ID is used
     * as both BunID and BuAufID. The view controller is updated before the row is inserted.
     */
    @Override
    public int addRealisierung(int ticketId, ReaStepDefinition reaStepDefinition, Integer userId, String userDisplayName) throws ServerDataException
    {
        Connection con = null;
        try
        {
            Timestamp current = new Timestamp(System.currentTimeMillis());
            con = connectionFactory.getConnection();
            ((TicketViewController) spm.getSingleInstance(TicketViewController.class)).updateForTicket(ticketId);
            return ServerUtilities.addRealisierung(con, null, ticketId, ticketId, reaStepDefinition.getActionID(), 0, current, current, null, userId, userDisplayName,
                    null, null, null, null, 0, null, 0, reaStepDefinition.getDescription(), null);
        }
        catch (SQLException ex)
        {
            throw new ServerDataException(ex);
        }
        finally
        {
            ServerDataConnectorImpl.closeAll(con, null, null);
        }
    }

    @Override
    public void applyAnswer(int ticketId, int sklId, String to, String cc, String from, String subject, String textOrHTML,
            boolean isHTML, int timeSpend, AttachmentsProvider attProvider) throws ServerDataException
    {
        // A followupActionId of 0 means no follow-up action is applied.
        applyAnswer(ticketId, sklId, to, cc, from, subject, textOrHTML, isHTML, timeSpend, 0, attProvider);
    }

    @Override
    public void applyAnswer(int ticketId, int sklId, String to, String cc, String from, String subject, String textOrHTML,
            boolean isHTML, int timeSpend, int followupActionId, AttachmentsProvider attProvider) throws ServerDataException
    {
        applyAnswer(ticketId, to, cc, from, subject, textOrHTML, isHTML, timeSpend, followupActionId, attProvider);
    }

    @Override
    public void applyAnswer(int ticketId, String to, String cc, String from, String subject, String textOrHTML,
            boolean isHTML, int timeSpend, int followupActionId, AttachmentsProvider attProvider) throws ServerDataException
    {
        Connection con = null;
        Ticket ticket = getTicket(ContextType.supporter, ticketId, TicketText.NONE);
        Action action = getTicketAction(ticket, -7);
        try
        {
            if (to != null)
            {
                try
                {
                    // Commas are turned into semicolons before validation, so either separator is
                    // accepted. The converted value is the one stored in the step and used for the
                    // mail.
                    to = to.replace(',', ';');
                    UserDataConnectorImpl.checkEmailReceivers(to);
                }
                catch (AddressException ae)
                {
                    // The message is rethrown with the field name so the caller can tell which
                    // list failed.
                    throw new AddressException("Invalid \"to\" address: " + ae.getMessage());
                }
            }
            if (cc != null)
            {
                try
                {
                    cc = cc.replace(',', ';');
                    UserDataConnectorImpl.checkEmailReceivers(cc);
                }
                catch (AddressException ae)
                {
                    throw new AddressException("Invalid \"cc\" address: " + ae.getMessage());
                }
            }

            con = connectionFactory.getConnection();
            // The step is created before the mail is sent so that its ID can key the attachments
            // and the mail.
            int reaStepId = createReaStepForAction(con, ContextType.supporter, ticket, action, timeSpend, null, textOrHTML, isHTML,
                    null, to, cc, from, null);
            // Without a provider, two empty arrays are used. Row 0 holds paths and row 1 holds
            // names, matched by position.
            String[][] attachmentsPath = attProvider == null ? new String[2][0] : attProvider.createAttachmentsForStep(reaStepId);
            Vector<Object> attachments = new Vector<>();
            for( String att : attachmentsPath[0] )
                attachments.add(att);

            Vector<Object> attachmentsName = new Vector<>();
            for( String name : attachmentsPath[1] )
                attachmentsName.add(name);

            // BCC is always empty, and the sender address is passed for both sender parameters.
            Mail.send(ticketId, reaStepId, textOrHTML, isHTML, subject, to, cc, "", from, from, attachments,
                    attachmentsName);
            // The follow-up runs after the mail, on its own connection, with zero effort and empty
            // text.
            if (followupActionId != 0)
                applyAction(ContextType.supporter, ticketId, getTicketAction(ticket, followupActionId), 0, null, "");
        }
        catch (SQLException ex)
        {
            throw new ServerDataException(ex);
        }
        catch (IOException ex)
        {
            throw new ServerDataException(ex);
        }
        catch (AddressException ex)
        {
            throw new ServerDataException(ex);
        }
        finally
        {
            ServerDataConnectorImpl.closeAll(con, null, null);
        }
    }

}
