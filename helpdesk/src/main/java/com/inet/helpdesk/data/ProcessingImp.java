/*
 * Serves the remote Processing calls that write ticket processing steps. It inserts steps, creates
 * a ticket with its first step, edits step text and reactivates tickets, and it hands auto text
 * and auto mail work to other managers. Every database call takes a connection named "HDS" from
 * the server connector. Every step goes through writeStep, which announces the coming change,
 * inserts the row, updates the search index, runs the plugin action handlers and then announces
 * the finished change. Failures are logged and rethrown as IOException; createTicket runs its
 * inserts as one transaction, and reactivateTicket only acts on tickets whose status is above 299.
 */
package com.inet.helpdesk.data;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ReactivationListener;
import com.inet.helpdesk.core.data.TicketDataChangeListener;
import com.inet.helpdesk.core.model.ticket.TicketActionHandler;
import com.inet.helpdesk.core.servlets.rpc.ProxyPacketHandler;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.shared.communication.Processing;
import com.inet.helpdesk.shared.model.ticket.NewTicketData;
import com.inet.helpdesk.shared.model.ticket.ReaStepData;
import com.inet.helpdesk.shared.util.UtilityFunctions;
import com.inet.helpdesk.ticketmanager.trigger.StatusAndItilChangeTrigger;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.jj.srv.JJServer;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import srv.ServerUtilities;
import srv.SpecialSqlCommand;
import srv.controller.TicketAccessController;
import srv.controller.UserSession;
import srv.controller.ticket.Auftrag;
import srv.controller.ticket.AuftragsReferenz;
import srv.controller.ticket.attributes.User;
import srv.mail.AutoMailSender;

/**
 * Server side implementation of the {@link Processing} remote interface.
 */
@SuppressWarnings("deprecation")
public class ProcessingImp extends ProxyPacketHandler implements Processing {

    /** one minute in milliseconds */
    final static long ONE_MINUTE = 1000 * 60;

    /**
     * Source of database connections and of the named SQL command run by insertProcessingStep.
     */
    private final JJServer hdServerConnector;

    /**
     * Plugin manager used to find reactivation listeners and the auto text manager.
     */
    private final ServerPluginManager spm;

    /**
     * Bit flags read on every reactivation; only bit 0x80 is tested here, and it enables the
     * deadline reset.
     */
    private static final ConfigValue<Integer> CLIENT_START_OPTION = new ConfigValue<>(HDConfigKeys.CLIENT_START_OPTION);

    /**
     * @param hdServerConnector the HD-Server which used the ProcessingImp
     * @param spm the {@link ServerPluginManager} needed to notify reactivation listeners
     */
    public ProcessingImp(JJServer hdServerConnector, ServerPluginManager spm)
    {
        this.hdServerConnector = hdServerConnector;
        this.spm = spm;
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("resource")
    @Override
    public Integer insertProcessingStep(String commandName, ReaStepData step) throws IOException
    {
        // Declared outside the resource list because it is only prepared for steps not written by
        // "HelpDesk". It is closed in the finally block, and any close error is ignored.
        PreparedStatement stm = null;
        try (Connection con = hdServerConnector.getConnection("HDS"))
        {
            // The step is written before the named command runs, so its reaId is set on every
            // successful path and is what the method returns.
            writeStep(con, step);
            if (!"HelpDesk".equals(step.getDisplayName()))
            {
                String command = (String) hdServerConnector.getCommand(commandName);
                stm = con.prepareStatement(command);
                stm.setString(1, step.getDisplayName());
                stm.setInt(2, step.getBunId());
                stm.execute();

                // Spans are in milliseconds. With von 0 and bis 90000 the span is 90000, at least
                // ONE_MINUTE, so the ticket's processing time is recalculated; a 30000 span is
                // not. This check only runs for steps not written by "HelpDesk".
                if (step.getBis() - step.getVon() >= ONE_MINUTE)
                {
                    ServerUtilities.calculateProcessingTime(con, step.getBunId());
                }

            }
        }
        catch (Exception e)
        {
            HDLogger.error(e);
            throw new IOException(e);
        }
        finally
        {
            if (stm != null)
            {
                try
                {
                    stm.close();
                }
                catch (Throwable t)
                {
                }
            }
        }
        return new Integer(step.getReaId());
    }

    @Override
    public ReaStepData createTicket(NewTicketData ticketData, ReaStepData initialStep) throws IOException
    {
        Connection con = null;
        Statement st = null;
        ResultSet rs = null;
        try
        {
            con = hdServerConnector.getConnection("HDS");
            // Auto-commit is off so the ticket row, its first step and its order row are committed
            // together or rolled back together on any exception.
            con.setAutoCommit(false);
            st = con.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE);
            // The query returns no rows; it only gives an updatable result set with the table's
            // columns to build an insert row from.
            rs = st.executeQuery("Select * From tblBuendel Where 1 = 0");
            rs.moveToInsertRow();
            rs.updateInt("Status", ticketData.getStatus());
            rs.updateInt("DisID", ticketData.getDisId());
            rs.updateString("Bearbeiter", ticketData.getProcessor());
            updateIfNotNull(rs, "BunFeld1", ticketData.getCustomizationField1());
            updateIfNotNull(rs, "BunFeld2", ticketData.getCustomizationField2());
            updateIfNotNull(rs, "BunFeld3", ticketData.getCustomizationField3());
            updateIfNotNull(rs, "BunFeld4", ticketData.getCustomizationField4());
            updateIfNotNull(rs, "BunFeld5", ticketData.getCustomizationField5());
            rs.updateInt("SollZeit", ticketData.getTargetTime());
            rs.insertRow();
            // After insertRow the cursor moves to the last row to read the generated BunID. That
            // id becomes the step's ticket id and also its slave id, since the step belongs to the
            // new ticket itself.
            rs.last();
            initialStep.setBunId(rs.getInt("BunID"));
            initialStep.setSlaveId(initialStep.getBunId());
            try
            {
                rs.close();
            }
            catch (Throwable t)
            {
            }

            // Written on the same connection, so the step is part of the transaction and its reaId
            // is ready for AnfReaID below.
            writeStep(con, initialStep);

            rs = st.executeQuery("SELECT * FROM tblAuftraege WHERE 1 = 0");
            rs.moveToInsertRow();
            rs.updateInt("UsrID", ticketData.getUserId());
            rs.updateInt("ResID", ticketData.getResourceId());
            rs.updateInt("PriID", ticketData.getPriorityId());
            rs.updateInt("ItiID", ticketData.getItilId());
            rs.updateInt("BunID", initialStep.getBunId());
            // AufID repeats the BunID, and AnfReaID links the order row to the first step written
            // above.
            rs.updateInt("AufID", initialStep.getBunId());
            rs.updateInt("ishtml", ticketData.isHtml() ? 1 : 0);
            rs.updateInt("KlaID", ticketData.getClassificationId());
            rs.updateInt("Master", 1);
            rs.updateInt("AnfReaID", initialStep.getReaId());
            rs.updateString("Auftrag", ticketData.getTicketText());
            rs.updateString("Betreff", ticketData.getCategory());
            // the category is given by its path; the ticket holds it by its id
            CategoryVO category = ticketData.getCategory() == null || ticketData.getCategory().isEmpty() ? null : CategoryManager.getInstance().getCategoryByPath( ticketData.getCategory() );
            if (category != null)
            {
                rs.updateInt("BetID", category.getId());
            }
            rs.updateString("DerBetreff", ticketData.getSubject());
            rs.updateString("spezFeld", ticketData.getIdentifier());
            // Workflow and deadline columns are only set for positive values, so 0 leaves them at
            // their column defaults. The deadline is a millisecond time turned into a Timestamp.
            if (ticketData.getWorkflowId() > 0)
            {
                rs.updateInt("WFID", ticketData.getWorkflowId());
            }
            if (ticketData.getDeadline() > 0)
            {
                rs.updateTimestamp("DeadlineZeit", new Timestamp(ticketData.getDeadline()));
            }
            rs.updateString("EmailEingang", ticketData.getTicketType());
            rs.insertRow();
            con.commit();

            // This update runs after the commit while auto-commit is still off. Under JDBC it is
            // committed when the finally block turns auto-commit back on.
            if (ticketData.getWorkflowId() > 0)
            {
                SpecialSqlCommand command = new SpecialSqlCommand(con, "SetBuendelStatus", null, -1, 0, false,
                    5, false);
                command.setInt(1, -2);
                command.setInt(2, ticketData.getStatus());
                command.setInt(3, initialStep.getBunId()); //BunID
                command.setInt(4, 9); //Sequence

                int responsible = ticketData.getDisId();
                User user = new User(HDUsersAndGroups.getUserAccount(responsible));
                command.setInt(5, user != null ? responsible : -1);
                command.setString(6, user != null ? user.getEmail() : null);
                command.executeUpdate();
                command.close();
            }
            // Listeners hear of the new ticket only after its rows are written.
            TicketDataChangeListener.sendTicketsAdded(Arrays.asList(initialStep.getSlaveId()));
        }
        catch (Exception e)
        {
            // Rollback undoes whatever is uncommitted. A rollback failure is logged, but the
            // original exception is still the one rethrown.
            try
            {
                if (con != null)
                {
                    con.rollback();
                }
            }
            catch (SQLException e1)
            {
                HDLogger.error(e1);
            }
            HDLogger.error(e);
            throw new IOException(e);
        }
        finally
        {
            // Cleanup ignores every failure so that the result or the original exception reaches
            // the caller.
            try
            {
                con.setAutoCommit(true);
            }
            catch (Throwable t)
            {
            }
            try
            {
                st.close();
            }
            catch (Throwable t)
            {
            }
            try
            {
                st.close();
            }
            catch (Throwable t)
            {
            }
            try
            {
                con.close();
            }
            catch (Throwable t)
            {
            }
        }
        return initialStep;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean updateReastepText(int reaId, String text, boolean isHtml) throws IOException
    {
        try (Connection con = hdServerConnector.getConnection("HDS");
             PreparedStatement pst = con.prepareStatement("UPDATE tblRealisierung SET was = ?, ishtml = ? WHERE ReaID = ?"))
        {
            pst.setString(1, text);
            pst.setInt(2, isHtml ? 1 : 0);
            pst.setInt(3, reaId);
            // True only if a step with this reaId exists; only then is the search index told of
            // the change.
            boolean updated = pst.executeUpdate() > 0;
            if (updated)
            {
                ServerUtilities.indexer.notifyChanges();
            }
            return updated;
        }
        catch (SQLException e)
        {
            throw new IOException(e);
        }
    }

    /**
     * {@inheritDoc}
     * The client calls this when the new step's action kept the status, so the status before is also the
     * status setting of the action.
     */
    @Override
    public void executeStatusTriggerIfActionDidNotChangeStatus(int ticketId, int statusBeforeChange) throws IOException
    {
        TicketVO ticket = TicketManager.getReader().getTicket(ticketId);
        if (ticket != null)
        {
            // The same ticket object is passed twice; an unknown ticket id skips the trigger.
            StatusAndItilChangeTrigger.executeStatusTriggerIfActionDidNotChangeStatus(ticket, ticket, statusBeforeChange);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String fillAutoTextPlaceholders(String text, Integer ticketId, Integer stepId) throws IOException
    {
        // The auto text manager is looked up through the plugin manager on every call; ticketId
        // and stepId are passed through unchanged, nulls included.
        return spm.getSingleInstance(AutoTextManager.class).fillPlaceholders(text, ticketId, stepId);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendAutoMail(int ticketId, int mailType) throws IOException
    {
        // The account of the user making this call is passed to the sender along with the ticket
        // id and mail type.
        AutoMailSender.sendIfNeeded(ticketId, mailType, UserManager.getInstance().getCurrentUserAccount());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void sendAutoMailAndNotifyResourceIfNeeded(int ticketId, int mailType) throws IOException
    {
        AutoMailSender.sendAutoMailAndNotifyResourceIfNeeded(ticketId, mailType, UserManager.getInstance().getCurrentUserAccount());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<?> getRemoteInterface()
    {
        return Processing.class;
    }

    /**
     * A null value leaves the column untouched, so it keeps the default of the new row.
     */
    private void updateIfNotNull(ResultSet rs, String column, String value) throws SQLException
    {
        if (value != null)
        {
            rs.updateString(column, value);
        }
    }

    /**
     * Runs on the caller's connection, so in createTicket the insert belongs to the open
     * transaction. It stores the new id with setReaId for the caller to read.
     */
    private void writeStep(Connection con, ReaStepData step) throws SQLException
    {
        // The will-change event goes out before the insert and the changed event after the
        // handlers, so listeners see both sides of the change for the step's slave ticket.
        TicketDataChangeListener.sendTicketsWillChange(Arrays.asList(step.getSlaveId()));

        // Zero or negative amounts are stored as null rather than 0: a lump sum of 0 becomes null,
        // while 12.5 is kept.
        Double lumpSum = (step.getLumpSum() > 0) ? new Double(step.getLumpSum()) : null;
        Double hourlyRate = (step.getHourlyRate() > 0) ? new Double(step.getHourlyRate()) : null;
        int html = step.isHtml() ? 1 : 0;
        Timestamp von = new Timestamp(step.getVon());
        Timestamp bis = new Timestamp(step.getBis());
        int reaid = ServerUtilities.addRealisierung(con, null, step.getBunId(), step.getSlaveId(), step.getActionId(),
            step.getBillingResource(), von, bis, hourlyRate, step.getUserID(), step.getDisplayName(), step.getSender(),
            step.getEmailTo(), step.getEmailCC(), step.getEmailBCC(), step.getAttachmentsId(), step.getWas(), html,
            step.getDescription(), lumpSum);
        step.setReaId(reaid);
        // Only a step with text triggers a search index update.
        if (step.getWas() != null && step.getWas().length() > 0)
        {
            ServerUtilities.indexer.notifyChanges();
        }
        // Each plugin action handler gets the slave ticket and action id. An IOException from one
        // handler is logged, so the remaining handlers still run.
        ServerPluginManager.getInstance().get(TicketActionHandler.class).stream().forEach(h -> {
            try
            {
                h.actionPerformed(step.getSlaveId(), step.getActionId());
            }
            catch (IOException e)
            {
                HDLogger.error(e);
            }
        });
        TicketDataChangeListener.sendTicketsChanged(Arrays.asList(step.getSlaveId()));
    }

    /**
     * Returns two values: the reaId of the written step and the result of setBundelStatus. Both
     * stay 0 when the ticket is not reactivated.
     */
    @SuppressWarnings("resource")
    @Override
    public int[] reactivateTicket(ReaStepData step, int resource, int status, boolean hasDeadline,
            Integer sessionOfOwnerId) throws IOException
    {
        Connection con = null;
        PreparedStatement pst = null;
        try
        {
            int[] result = new int[] {0, 0};
            con = hdServerConnector.getConnection("HDS");

            // A negative resource keeps the current resource; otherwise the order row is moved to
            // the new resource before the status changes.
            if (resource > -1)
            {
                pst = con.prepareStatement("UPDATE tblAuftraege SET ResID = ? WHERE AufID = ?");
                pst.setInt(1, resource);
                pst.setInt(2, step.getBunId());
                pst.execute();
                try
                {
                    pst.close();
                }
                catch (Throwable t)
                {
                }
            }

            // The Status > 299 guard means only tickets with a status above 299 are changed. For
            // any other ticket the count is 0 and nothing else happens.
            pst = con.prepareStatement(
                "UPDATE tblBuendel SET Bearbeiter = ?, BearbeitungsDatum = ?, Status = ? WHERE BunID = ? AND Status > 299");
            pst.setString(1, step.getDisplayName());
            pst.setTimestamp(2, new Timestamp(step.getVon()));
            pst.setInt(3, status);
            pst.setInt(4, step.getBunId());

            int count = pst.executeUpdate();
            if (count > 0)
            {
                // The deadline is reset only when the ticket has one and bit 0x80 of the start
                // option is set: 0x81 resets it, 0x01 does not.
                if (hasDeadline && (CLIENT_START_OPTION.get() & 0x80) != 0)
                {
                    ServerUtilities.resetDeadline(step.getBunId());
                }

                writeStep(con, step);
                result[0] = step.getReaId();

                // change status and reactivate child tickets
                UserSession session = sessionOfOwnerId != null ? ServerUtilities.conti
                    .getUserSession(sessionOfOwnerId) : null;
                // Without a session of the owner, processor id -1 and a null email are passed to
                // setBundelStatus.
                int processorId = -1;
                String processorEmail = null;
                if (session != null)
                {
                    UserAccount usr = session.getOwner();
                    processorEmail = usr.getValue(UsersAndGroups.FIELD_EMAIL);
                    processorId = HDUsersAndGroups.getUserID(usr);
                }
                result[1] = ServerUtilities.getOpenOrderController().setBundelStatus(con, step.getBunId(), status,
                    0, 10, processorId, processorEmail);

                //send reactivation notification to plugins
                List<ReactivationListener> listeners = spm.get(ReactivationListener.class);
                // Reactivation listeners get the same connection and the ticket id after the
                // status change.
                for (ReactivationListener listener : listeners)
                {
                    listener.ticketReactivated(con, step.getBunId());
                }

                // handle sub tickets
                Auftrag ticket = ServerUtilities.getOpenOrderController().getAuftrag(step.getBunId());
                // Sub tickets reuse the prepared update with the same name, time and status, so
                // the Status > 299 guard applies to each of them too. A null reference list skips
                // this step.
                ArrayList<AuftragsReferenz> subOrderRefs = ticket.getSubOrderReferences();
                if (subOrderRefs != null)
                {
                    for (AuftragsReferenz subOrderRef : subOrderRefs)
                    {
                        pst.setString(1, step.getDisplayName());
                        pst.setTimestamp(2, new Timestamp(step.getVon()));
                        pst.setInt(3, status);
                        pst.setInt(4, subOrderRef.getReferencedTicketId());
                        pst.execute();
                    }
                }

                // add ticket to user tickets
                if (session != null && (status == 103))
                {
                    // For status 103 the ticket is added to the session's opened tickets. With {4,
                    // 7} open and ticket 9, the list becomes {4, 7, 9}; if 9 is already there the
                    // list is kept, and with no open tickets it is just {9}.
                    TicketAccessController accessController = ServerUtilities.conti.getTicketAccessController();
                    int[] opendOrders = null;
                    if (session.getCountOfOpenOrders() > 0)
                    {
                        int[] opend = accessController.getOpenedTicketsOfSession(session);
                        if (UtilityFunctions.contains(step.getBunId(), opend))
                        {
                            opendOrders = opend;
                        }
                        else
                        {
                            opendOrders = new int[opend.length + 1];
                            System.arraycopy(opend, 0, opendOrders, 0, opend.length);
                            opendOrders[opend.length] = step.getBunId();
                        }
                    }
                    else
                    {
                        opendOrders = new int[] {step.getBunId()};
                    }
                    accessController.handleOpendOrders(session, opendOrders, null);
                }
            }
            return result;
        }
        catch (Exception e)
        {
            HDLogger.error(e);
            throw new IOException(e);
        }
        finally
        {
            // Statement and connection are closed with every error ignored. pst or con may still
            // be null here when an early step failed, and the Throwable catch absorbs that too.
            try
            {
                pst.close();
            }
            catch (Throwable t)
            {
            }
            try
            {
                con.close();
            }
            catch (Throwable t)
            {
            }
        }
    }

}
