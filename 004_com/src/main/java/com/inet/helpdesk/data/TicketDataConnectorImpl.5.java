package com.inet.helpdesk.data;

import com.inet.config.ConfigValue;
import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerOptions;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.data.TicketDataChangeListener;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.data.TicketViewController;
import com.inet.helpdesk.core.data.UserDataConnector;
import com.inet.helpdesk.core.model.ticket.Action;
import com.inet.helpdesk.core.model.ticket.QuickTicket;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.core.model.ticket.TicketPermissionFilter;
import com.inet.helpdesk.core.model.ticket.TicketPermissionsInfo;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.helpdesk.shared.model.ticket.ReaStepDefinition;
import com.inet.helpdesk.shared.model.ticket.ReaStepDefinitionImpl;
import com.inet.helpdesk.shared.model.user.User;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.UserModelConverter;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

import srv.ServerUtilities;
import srv.SpecialSqlCommand;
import srv.controller.MetaController;
import srv.controller.ticket.Auftrag;

public class TicketDataConnectorImpl implements TicketDataConnector {

    private final ConnectionFactory connectionFactory;
    private final UserDataConnector userDataConnector;
    private final ServerValuesConnector serverValuesConnector;
    private final ServerPluginManager spm;

    private static final ConfigValue<Boolean> MAIL_AUTORISIERUNG_USER = new ConfigValue<>(HDConfigKeys.MAIL_AUTORISIERUNG_USER);
    private static final ConfigValue<Boolean> MAIL_BEENDEN_USER = new ConfigValue<>(HDConfigKeys.MAIL_BEENDEN_USER);
    private static final ConfigValue<String> MAIL_HOST = new ConfigValue<>(HDConfigKeys.MAIL_HOST);

    /**
     * @see TicketDataConnector#getTicketPermissionsInfo(Ticket, int, ContextType)
     */
    @Override
    public TicketPermissionsInfo getTicketPermissionsInfo(Ticket ticket, int sessionId, ContextType contextType ) throws ServerDataException {
        // The current user is resolved before the ticket is checked, so a missing user fails
        // before a null ticket does.
        UserAccount currentUser = getCurrentUserAccountOrThrow();

        if (ticket == null) {
            throw new ServerDataException(new IllegalArgumentException("No ticket is provided."));
        }

        boolean editable = false;
        boolean readable = false;
        boolean finishable = false;
        boolean answerable = false;
        boolean escalatable = false;
        boolean deletable = false;
        boolean commentable = false;
        boolean bundable = false;

        int status = ticket.getValue(Field.TICKETDATA_STATUSID, Integer.class);

        ArrayList<Action> allActions = getTicketActions(ticket, true);

        if (contextType == ContextType.enduser) {
            // END USER

            User ticketOwner = ticket.getValue(Field.TICKETDATA_OWNER, User.class);
            // An end user can read a ticket they own, or, below, one owned by a member of a group
            // they supervise.
            readable = ticketOwner != null && ticketOwner.getUserID() == HDUsersAndGroups.getUserID(currentUser);

            // Check if it is one of the supervisors
            if (!readable) {
                HashMap<Integer, String> supervisorGroups = userDataConnector.getSupervisorGroups(HDUsersAndGroups.getUserID(currentUser));
                Integer group = ticketOwner != null ? ticketOwner.getValue(Field.USERDATA_GROUP, Integer.class) : null;
                if (group != null && supervisorGroups.containsKey(group)) {
                    readable = true;
                }
            }

            boolean isMaster = ticket.getValue(Field.TICKETDATA_MASTERTICKET, Boolean.class);
            boolean hasSubTickets = ticket.getValue(Field.TICKETDATA_HASSUBTICKETS, Boolean.class);
            // End users may delete only a master ticket that has no sub-tickets, and option 8
            // blocks this altogether.
            deletable = isMaster && !hasSubTickets;
            ServerOptions options = new ServerOptions();
            deletable &= !options.isOptionSet(8);

            // Finishing by end users needs option 512, a status from 100 up to but not including
            // 300, and an action with id 2.
            if (options.isOptionSet(512) && status >= 100 && status < 300) {
                for (Action action : allActions) {
                    if (action.getId() == 2) {
                        finishable = true;
                    }
                }
            }

            if (status >= 100 && status < 300) {
                for (Action action : allActions) {
                    if (action.getId() == -12) {
                        commentable = true;
                    }
                }
            }

            // Only status exactly 300 can reopen commenting here, and only the first row of
            // tblOptionen is read; a value of 0 or less turns the reactivation window off.
            if (!commentable && status == 300) {
                Connection con = null;
                Statement st = null;
                ResultSet rs = null;
                try {
                    con = connectionFactory.getConnection();
                    st = con.createStatement();
                    rs = st.executeQuery("SELECT reaktZeit FROM tblOptionen");
                    if (rs.next()) {
                        final int daysToReactivate = rs.getInt(1);
                        if (daysToReactivate > 0) {
                            Date lastModified = ticket.getValue(Field.TICKETDATA_LASTMODIFIED, Date.class);
                            // The long literal keeps the day count from overflowing int; 86400000
                            // ms is one day, so with reaktZeit 3 the window ends 259200000 ms
                            // after the last change.
                            long reactivatableUntil = lastModified.getTime() + 86400000L * daysToReactivate;
                            if (System.currentTimeMillis() < reactivatableUntil) {
                                commentable = true;
                            }
                        }
                    }
                } catch (SQLException e) {
                    throw new ServerDataException(e);
                } finally {
                    ServerDataConnectorImpl.closeAll(con, st, rs);
                }
            }

            // Applied after the checks above, so a status of 300 or more always blocks deletion.
            if (status >= 300) {
                deletable = false;
            }

        } else {
            // SUPPORTER

            Integer resourceIDValue = ticket.getValue(Field.TICKETDATA_RESOURCEID, Integer.class);
            // A ticket without a resource is treated as resource 0.
            int resourceId = resourceIDValue == null ? 0 : resourceIDValue;

            if (status == 0) {
                // New tickets
                // Dispatcher
                boolean isDispatcher = HDUsersAndGroups.isDispatcher(currentUser);
                // Status 0 tickets are readable and editable only by dispatchers; the other flags
                // stay false.
                editable = isDispatcher;
                readable = isDispatcher;
            } else {

                if (SystemPermissionChecker.hasAnyPermission(currentUser, HdPermissions.TICKET_RESOURCES_READ, HdPermissions.TICKET_RESOURCES_READ_WRITE)) {
                    // Supervisors can view everything
                    readable = true;
                } else if (!HDUsersAndGroups.isResourceMember(currentUser)) {
                    // No resource member and no dispatcher and no supervisor
                    readable = false;
                } else {
                    // User seems to be a resource member
                    int[] visibleResources = ServerUtilities.getOpenOrderController().getResources(HDUsersAndGroups.getUserID(currentUser), false);

                    // Resource member can see all of their resources
                    if (visibleResources != null) {
                        for (int resID : visibleResources) {
                            if (resID == resourceId) {
                                readable = true;
                                break;
                            }
                        }
                    }
                }

                // Resource member
                editable = serverValuesConnector.isResourceWritable(resourceId, HDUsersAndGroups.getUserID(currentUser), 0);
                // Statuses of 300 or more and status 251 are never editable, even with write
                // access to the resource.
                if (status >= 300 || status == 251) {
                    editable = false;
                }

                // Editable only if this session has opened the ticket or nobody has it open
                int openerTicketId = ServerUtilities.conti.getTicketAccessController().isOrderOpend(ticket.getId());
                // A value of -1 means no session holds the ticket; if any other session holds it,
                // this one may not edit.
                if (openerTicketId != sessionId && openerTicketId != -1) {
                    editable = false;
                }

                // Check, whether or not ticket is finishable
                if (allActions != null) {
                    for (Action action : allActions) {
                        // Bit 1 of getSpecial() limits the action to holders of ALL_ACTIONS.
                        // Finishable and escalatable copy editable, so this loop must stay after
                        // every change to editable above.
                        if (action.getId() == 2 && !action.isIntern() && !action.isDeleted()
                            && ((action.getSpecial() & (short) 1) == 0 // or only limited persons can execute this action
                                || SystemPermissionChecker.hasAnyPermission(currentUser, HdPermissions.ALL_ACTIONS)))
                        {
                            finishable = editable;
                        } else if (action.getId() == 8 && !action.isDeleted()
                            && ((action.getSpecial() & (short) 1) == 0 // or only limited persons can execute this action
                                || SystemPermissionChecker.hasAnyPermission(currentUser, HdPermissions.ALL_ACTIONS)))
                        {
                            // Escalation also needs a status from 100 up to but not including 300.
                            escalatable = editable && status >= 100 && status < 300;
                        } else if (action.getId() == -7 && !action.isDeleted()) {
                            answerable = true;
                        }
                    }
                }

                // Answering also needs a mail host that is neither null nor empty.
                answerable = answerable && editable && MAIL_HOST.get() != null && MAIL_HOST.get().length() > 0;
                bundable = status >= 100;
            }
        }

        TicketPermissionsInfo permInfo = new TicketPermissionsInfo(editable, finishable, answerable, escalatable, readable);
        if (deletable) {
            permInfo.addPermission(TicketPermissionsInfo.TicketPermission.DELETABLE);
        }
        if (commentable) {
            permInfo.addPermission(TicketPermissionsInfo.TicketPermission.COMMENTABLE);
        }

        // Check for extensions that can modify the permissions
        List<TicketPermissionFilter> permissionFilters = spm.get(TicketPermissionFilter.class);
        // Filters run after all built-in rules so they can override them; an IOException from one
        // filter is logged and the remaining filters still run.
        for (TicketPermissionFilter filter : permissionFilters) {
            try {
                filter.filterPermissions(ticket, permInfo);
            } catch (IOException e) {
                HDLogger.error(e);
            }
        }

        return permInfo;
    }

    @Override
    public void changeTicketStatus( int ticketId, int state, int action, MailNotification mailNotification ) throws ServerDataException {
        // The public overload always acts in supporter context.
        changeTicketStatus(ContextType.supporter, ticketId, state, action, mailNotification);
    }

    private void changeTicketStatus(ContextType contextType, int ticketId, int state, int actionId, MailNotification mailNotification )
        throws ServerDataException
    {
        Connection con = null;
        SpecialSqlCommand command = null;
        try {
            UserAccount account = getCurrentUserAccountOrThrow();
            User currentUser = UserModelConverter.convertUserAccount(account);

            con = connectionFactory.getConnection();
            command = new SpecialSqlCommand(con, "SetBuendelStatus", "UPDATE tblBuendel SET Status=? WHERE BunID=?", -1, 0, false, 5, false);
            command.setInt(1, 3);
            command.setInt(2, state);
            command.setInt(3, ticketId);

            int mailFlag = 0;
            // NEVER leaves mailFlag at 0 for every action.
            if (mailNotification != MailNotification.NEVER) {
                switch (actionId) {
                    case -12:
                    case -2:
                        mailFlag = 10;
                        break;
                    case 4:
                        mailFlag = 6;
                        break;
                    case 5:
                        // Action 5 with ALWAYS takes its flag from the MAIL_AUTORISIERUNG_USER
                        // setting; ONLY-like modes always use 2.
                        if (mailNotification == MailNotification.ALWAYS) {
                            boolean mailAutorisierungUser = MAIL_AUTORISIERUNG_USER.get();
                            mailFlag = mailAutorisierungUser ? 2 : 14;

                        } else {
                            mailFlag = 2;
                        }
                        break;
                    case 8:
                        mailFlag = 3;
                        break;
                    default:
                        // Usual mail
                        if (state >= 300 && state != 400) {

                            // As with action 5, ALWAYS reads the MAIL_BEENDEN_USER setting to
                            // choose between 4 and 16.
                            if (mailNotification == MailNotification.ALWAYS) {
                                boolean mailBeendenUser = MAIL_BEENDEN_USER.get();
                                mailFlag = mailBeendenUser ? 4 : 16;
                            } else {
                                mailFlag = 4;
                            }
                        }
                        break;
                }
            }
            command.setInt(4, mailFlag);

            if (contextType == ContextType.enduser) {
                // In end-user context no supporter id or email is recorded, so -1 and null are
                // passed.
                command.setInt(5, -1);
                command.setString(6, null);
            } else {
                command.setInt(5, currentUser.getValue(Field.USERDATA_USERID, Integer.class));
                String[] emails = currentUser.getValue(Field.USERDATA_EMAIL, String[].class);
                // Only the first address is used; with no address, parameter 6 is not set here.
                if (emails != null && emails.length > 0) {
                    command.setString(6, emails[0]);
                }
            }
            command.executeUpdate();
        } catch (SQLException ex) {
            throw new ServerDataException(ex);
        } finally {
            ServerDataConnectorImpl.closeAll(con, command, null);
        }

    }

    private void updateLastChanged(int ticketId, Connection con, UserAccount currentUser) throws SQLException {
        // The last-editor column gets the display name cut to 50 characters.
        PreparedStatement pst = con.prepareStatement(ServerUtilities.getJJServer().getCommand("letzterBearbeiterIndex").toString());
        pst.setString(1, get50CharacterDisplayName(currentUser));
        pst.setInt(2, ticketId);
        pst.execute();

        // The cached open ticket, if any, gets the same timestamp so it agrees with the database.
        Auftrag auf = ServerUtilities.getOpenOrderController().getAuftrag(ticketId);
        if (auf != null) {
            // update date in own object
            auf.setLastChanged(ServerUtilities.now());
        }
    }

    @Override
    public void editTicket(int ticketId, HashMap<String, String> fields, int sessionId, ArrayList<String> htmlFields, boolean shouldDispatch )
        throws ServerDataException
    {
        // The HTML flag is rewritten whenever a preview is sent, so plain preview text resets it
        // to false and HTML preview text sets it to true.
        boolean htmlContent = htmlFields != null && htmlFields.contains(Field.TICKETDATA_PREVIEW.name());
        boolean shouldUpdateHtmlFlag = htmlContent
            || fields != null && fields.containsKey(Field.TICKETDATA_PREVIEW.name());

        if (shouldDispatch) {
            Ticket ticket = getTicket(ContextType.supporter, ticketId, TicketText.NONE);
            if (ticket == null) {
                throw new ServerDataException(new Exception("Ticket could not be found."));
            }

            UserAccount currentAccount = UserManager.getInstance().getCurrentUserAccount();
            int userID = HDUsersAndGroups.getUserID(currentAccount);
            // In the dispatch path the fields map is changed in place, so it must be non-null and
            // mutable.
            fields.put(Field.TICKETDATA_DISPATCHERID.name(), String.valueOf(userID));

            String previewField = fields.get(Field.TICKETDATA_PREVIEW.name());
            String subjectField = fields.get(Field.TICKETDATA_SUBJECT.name());

            // Is there a subject?
            if ((subjectField == null || subjectField.length() == 0) && previewField != null && previewField.length() > 0) {
                // No subject, get the subject from text

                String plainText = null;
                if (htmlContent) {
                    plainText = HtmlConverter.html2text(previewField);
                } else {
                    plainText = previewField;
                }

                // Look for a '.' or a line break
                int pointIndex = plainText.indexOf('.');
                int breakIndex = plainText.indexOf('\n');

                // The cut prefers the first '.' and then the first line break, but only at index 5
                // or later. "Printer broken. Help" gives "Printer broken". "v1.2 notes\nmore" has
                // its dot at index 2, so it falls back to the break and gives "v1.2 notes".
                if (pointIndex >= 5) {
                    subjectField = plainText.substring(0, pointIndex);
                } else if (breakIndex >= 5) {
                    subjectField = plainText.substring(0, breakIndex);
                } else {
                    // Without a usable '.' or break, up to 255 characters are kept; the line below
                    // then trims this to 50.
                    subjectField = plainText.length() > 255 ? plainText.substring(0, 255) : plainText;
                }

                // Line breaks and tabs become single spaces so the subject stays on one line
                // before it is cut to 50 characters.
                subjectField = subjectField.replace("\r", "").replace("\n", " ").replace("\t", " ");
                subjectField = subjectField.substring(0, Math.min(50, subjectField.length()));

                fields.put(Field.TICKETDATA_SUBJECT.name(), subjectField);
            }

            // Save the ticket fields and update everything
            setTicketFields(ticketId, fields);

            if (shouldUpdateHtmlFlag) {
                updateHtmlFlag(ticketId, htmlContent);
            }

            MailNotification automailFlag = MailNotification.ALWAYS;
            // Check whether or not to go for mails
            String autoMail = fields.get(Field.TICKETDATA_AUTOMAILING.name());
            // Only the exact string "0" turns mails off; a missing or any other value keeps
            // ALWAYS.
            if ("0".equals(autoMail)) {
                automailFlag = MailNotification.NEVER;
            }

            // Add the additional step
            ReaStepDefinition reaStepDefinition = new ReaStepDefinitionImpl(5, "");
            // The step is added before the status changes to 100 with action 5, so the step
            // already exists when the status change runs.
            addRealisierung(ticketId, reaStepDefinition, HDUsersAndGroups.getUserID(currentAccount), currentAccount.getDisplayName());

            // Change the status and notify engine
            changeTicketStatus(ContextType.supporter, ticketId, 100, 5, automailFlag);
            // The engine is told after the database status change, using the same user and
            // session.
            ServerUtilities.conti.changeInRequest(ticketId, 100, userID, sessionId, 0);

        } else {
            setTicketFields(ticketId, fields);
            if (shouldUpdateHtmlFlag) {
                updateHtmlFlag(ticketId, htmlContent);
            }
        }

        // Both branches end here, so every edit refreshes views and sets the last editor, whether
        // or not it was dispatched.
        Connection con = null;
        try {

            con = connectionFactory.getConnection();

            // Refresh engine and all open views
            notifyChangeInTicket(ticketId);

            // Set last changed
            UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
            updateLastChanged(ticketId, con, currentUser);
        } catch (SQLException ex) {
            throw new ServerDataException(ex);
        } finally {
            ServerDataConnectorImpl.closeAll(con, null, null);
        }
    }

    /**
     * @see TicketDataConnector#notifyChangeInTicket(int)
     */
    @Override
    public void notifyChangeInTicket(int ticketID) throws ServerDataException {
        Connection con = null;
        try {
            con = connectionFactory.getConnection();

            // Increase engine version
            MetaController.NichtAutorisierteAnfrage request = ServerUtilities.conti.getRequest(ticketID);
            // A pending request only needs its version bumped; an open ticket is instead checked
            // again for the indexer. A ticket that is neither gets only the view refresh.
            if (request != null) {
                ServerUtilities.conti.setChanged(7, false);
                int version = ServerUtilities.conti.getVersion(7);
                request.setVersion(version);
            } else {
                Auftrag auftrag = ServerUtilities.getOpenOrderController().getAuftrag(ticketID);
                if (auftrag != null) {
                    // update indexer
                    ServerUtilities.getOpenOrderController().checkOrders(con, new int[] { ticketID }, true);
                }
            }

            // Refresh all open views
            try {
                // A failed view refresh is logged and does not fail the whole notification.
                TicketViewController controller = (TicketViewController) spm.getSingleInstance(TicketViewController.class);
                controller.updateForTicket(ticketID);
            } catch (ServerDataException e) {
                HDLogger.error(e);
            }

        } catch (SQLException ex) {
            throw new ServerDataException(ex);
        } finally {
            ServerDataConnectorImpl.closeAll(con, null, null);
        }
    }

    /**
     * @see TicketDataConnector#updateTicketInIndex(int)
     */
    @Override
    public void updateTicketInIndex( int ticketId ) throws ServerDataException {
        try {
            // The connection and statement are closed before the indexer and listeners are
            // notified, and any failure, even at runtime, is wrapped as ServerDataException.
            Connection con = connectionFactory.getConnection();
            PreparedStatement pst = con.prepareStatement((String) ServerUtilities.getJJServer().getCommand("IndexFlag"));
            try {
                pst.setInt(1, ticketId);
                pst.execute();
            } finally {
                ServerDataConnectorImpl.closeAll(con, pst, null);
            }

            if (ServerUtilities.indexer != null) {
                ServerUtilities.indexer.notifyChanges();
            }
            // Each listener gets a one-element list holding just this ticket.
            ServerPluginManager.getInstance().get(TicketDataChangeListener.class).forEach(l -> l.ticketsChanged(Arrays.asList(ticketId)));
        } catch (Exception e) {
            throw new ServerDataException(e);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.inet.helpdesk.core.data.TicketDataConnector#getAllQuickTickets()
     */
    @Override
    public List<QuickTicket> getAllQuickTickets() throws SQLException {
        // With no quick tickets the result is an empty list, never null.
        List<QuickTicket> result = new ArrayList<>();
        Connection con = null;
        PreparedStatement pst = null;
        try {
            con = connectionFactory.getConnection();
            pst = con.prepareStatement("SELECT QuiID, Bezeichnung FROM tblQuickTicket");
            ResultSet rs = pst.executeQuery();
            while (rs.next()) {
                int id = rs.getInt(1);
                String name = rs.getString(2);
                result.add(new QuickTicket(id, name));
            }
        } finally {
            ServerDataConnectorImpl.closeAll(con, pst, null);
        }
        return result;
    }

    /*
     * (non-Javadoc)
     * @see com.inet.helpdesk.core.data.TicketDataConnector#createNewTicketWithQuickTicket(com.inet.usersandgroups.api.user.UserAccount, int, java.lang.String)
     */
    @Override
    public Ticket createNewTicketWithQuickTicket( UserAccount userAccount, int quickTicketId,
                                                  String quickTicketSubject )
                                                                               throws SQLException,
                                                                               ServerDataException
    {
        Connection con = null;
        PreparedStatement pst = null;
        try {
            con = connectionFactory.getConnection();
            pst = con.prepareStatement(
                                       "SELECT ResID, PriID, Aufwand, Kategorie, Betreff, BunFeld1, BunFeld2, BunFeld3, BunFeld4, spezFeld, Auftrag, ishtml, BearbeitungsText, ishtmlBT, DefAktID, KlaID, Automails, ItiID FROM tblQuickTicket WHERE QuiID = ?");
            pst.setInt(1, quickTicketId);
            ResultSet rs = pst.executeQuery();

            int resID, priID, klaID, itiID;
            String kategorie, betreff, bunFeld1, bunFeld2, bunFeld3, bunFeld4, spezFeld, auftrag;
            boolean ishtml;
            if (rs.next()) {
                resID = rs.getInt(1);
                priID = rs.getInt(2);
                kategorie = rs.getString(4);
                betreff = rs.getString(5);
                // A null or empty subject falls back to the quick ticket's own Betreff.
                if (quickTicketSubject == null || quickTicketSubject.isEmpty()) {
                    quickTicketSubject = betreff;
                }

                bunFeld1 = rs.getString(6);
                bunFeld2 = rs.getString(7);
                bunFeld3 = rs.getString(8);
                bunFeld4 = rs.getString(9);
                spezFeld = rs.getString(10);
                auftrag = rs.getString(11);
                ishtml = rs.getBoolean(12);
                klaID = rs.getInt(16);
                itiID = rs.getInt(18);
            } else {
                // An unknown quick ticket id throws instead of creating an empty ticket.
                throw new ServerDataException(new IllegalArgumentException("No such QuickTicket found!"));
            }

            // Build the parameters for creation
            ContextType contextType = ContextType.supporter;
            UserAccount supporter = userAccount;
            int targetUser = HDUsersAndGroups.getUserID(supporter);
            HashMap<String, String> fields = new HashMap<>();
            fields.put(Field.TICKETDATA_RESOURCEID.name(), "" + resID);
            fields.put(Field.TICKETDATA_PRIORITYID.name(), "" + priID);
            fields.put(Field.TICKETDATA_CATEGORY.name(), kategorie);
            fields.put(Field.TICKETDATA_SUBJECT.name(), quickTicketSubject);
            fields.put(Field.TICKETDATA_TICKETFIELD1.name(), bunFeld1);
            fields.put(Field.TICKETDATA_TICKETFIELD2.name(), bunFeld2);
            fields.put(Field.TICKETDATA_TICKETFIELD3.name(), bunFeld3);
            fields.put(Field.TICKETDATA_TICKETFIELD4.name(), bunFeld4);
            fields.put(Field.TICKETDATA_SPECIALFIELD.name(), spezFeld);
            fields.put(Field.TICKETDATA_PREVIEW.name(), auftrag);
            fields.put(Field.TICKETDATA_CLASSIFICATIONID.name(), "" + klaID);
            fields.put(Field.TICKETDATA_ITILID.name(), "" + itiID);
            // Automailing follows the MAIL_AUTORISIERUNG_USER setting, which editTicket reads back
            // when it picks the mail mode.
            fields.put(Field.TICKETDATA_AUTOMAILING.name(), MAIL_AUTORISIERUNG_USER.get() ? "1" : "0");
            ArrayList<String> htmlFields = new ArrayList<>();
            if (ishtml) {
                htmlFields.add(Field.TICKETDATA_PREVIEW.name());
            }
            // Quick tickets are always dispatched, so editTicket-style subject derivation and
            // status 100 apply to them.
            boolean shouldDispatch = true;
            Consumer<Ticket> consumer = t -> {
            };

            // Create the ticket
            return createNewTicket(contextType, supporter, targetUser, fields, htmlFields, shouldDispatch, consumer);
        } finally {
            ServerDataConnectorImpl.closeAll(con, pst, null);
        }
    }
}
