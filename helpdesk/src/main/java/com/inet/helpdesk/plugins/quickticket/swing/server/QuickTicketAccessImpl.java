/*
 * Handles the Swing client's quick ticket remote calls on the server. It translates the old
 * integer-id QuickTicketDataSet into GUID-based calls on the QuickTicketManager passed to the
 * constructor. Integer ids are resolved by scanning the constrained quick tickets, and an unknown
 * id throws IllegalArgumentException. Data sets are converted through
 * ConstrainedQuickTicketVO.convertOldQuickTicketDataSetAndDo, whose callback does the actual
 * update, insert or apply. Applying creates or changes a ticket and returns the ids of its initial
 * step and of the step carrying the data set's action.
 */
package com.inet.helpdesk.plugins.quickticket.swing.server;

import com.inet.helpdesk.core.servlets.rpc.ProxyPacketHandler;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.plugins.quickticket.api.ApplicableQuickTicketVO;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketManager;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketVO;
import com.inet.helpdesk.plugins.quickticket.swing.shared.ConstrainedQuickTicketVO;
import com.inet.helpdesk.shared.communication.QuickTicketAccess;
import com.inet.helpdesk.shared.model.QuickTicketDataSet;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class QuickTicketAccessImpl extends ProxyPacketHandler implements QuickTicketAccess {

    private QuickTicketManager quickticketmanager;

    public QuickTicketAccessImpl(QuickTicketManager quickticketmanager) {
        this.quickticketmanager = quickticketmanager;
    }

    @Override
    public QuickTicketDataSet updateQuickTicketData(@Nonnull QuickTicketDataSet data) throws IOException {
        // The lookup runs before the conversion, so an unknown id throws before anything is
        // updated.
        QuickTicketVO qt = getQuickTicketFromIntId(data.getQuiID());
        ConstrainedQuickTicketVO.convertOldQuickTicketDataSetAndDo(data, false, (name, ticketData, extArgs, actionsData) -> {
            // Keeps the existing GUID and the data set's integer id, so the manager replaces the
            // stored quick ticket instead of adding a new one.
            QuickTicketVO vo = QuickTicketVO.createConstrained(qt.getID(), name, ticketData, actionsData, data.getQuiID(), extArgs);
            quickticketmanager.updateQuickTicket(vo);
            return null;
        });
        return data;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public QuickTicketDataSet insertQuickTicketData(@Nonnull QuickTicketDataSet data) throws IOException {
        // After creation, the quick ticket is read back by GUID to get its assigned integer id,
        // which is written into the data set that the method returns.
        ConstrainedQuickTicketVO.convertOldQuickTicketDataSetAndDo(data, false, (name, ticketData, extArgs, actionsData) -> {
            GUID guid = quickticketmanager.createQuickTicketFromOldSwingClientData(name, ticketData, extArgs, actionsData);
            ConstrainedQuickTicketVO quickTicket = (ConstrainedQuickTicketVO) quickticketmanager.getQuickTicket(guid);
            data.setQuiID(quickTicket.getIdint());
            return null;
        });
        return data;
    }

    @Override
    public Class<?> getRemoteInterface() {
        return QuickTicketAccess.class;
    }

    @Override
    public void deleteQuickTicketData(int id) throws IOException {
        QuickTicketVO qt = getQuickTicketFromIntId(id);
        // An unknown id throws IllegalArgumentException before any delete is attempted.
        quickticketmanager.deleteQuickTicket(qt.getID());
    }

    private QuickTicketVO getQuickTicketFromIntId(int id) {
        // Makes one getQuickTicket call per id until a match is found, so the cost grows with the
        // number of quick tickets; the cast expects constrained quick tickets.
        for (GUID mguid : quickticketmanager.getConstrainedQuickTicketIDs()) {
            QuickTicketVO quickTicket = quickticketmanager.getQuickTicket(mguid);
            if (quickTicket != null && ((ConstrainedQuickTicketVO) quickTicket).getIdint() == id) {
                return quickTicket;
            }
        }
        throw new IllegalArgumentException("No such QT: " + id);
    }

    public void checkAvailable() {
        //intentionally empty
    }

    public QuickTicketAccess.ApplyQTResult applyConstrainedQuickTicket(@Nullable Integer ticketId, @Nonnull QuickTicketDataSet quickTicketData,
            int ownerId) throws IOException {

        QuickTicketVO quickTicketVO = getQuickTicketFromIntId(quickTicketData.getQuiID());

        return ConstrainedQuickTicketVO.convertOldQuickTicketDataSetAndDo(quickTicketData, true,  (name, ticketData, extArgs, actionData) -> {
            GUID ownerID = HDUsersAndGroups.getUserAccount(ownerId).getID();

            // deadline and target time are taken out here and set again on the applicable ticket data
            boolean specifiedDeadline = ticketData.containsKey(Tickets.FIELD_DEADLINE);
            // containsKey separates an absent key from an explicit null: a null deadline that was
            // present is put back as null, while an absent one stays absent.
            Long deadline = ticketData.get(Tickets.FIELD_DEADLINE);
            ticketData.remove(Tickets.FIELD_DEADLINE);
            boolean specifiedTargetTime = ticketData.containsKey(Tickets.FIELD_TARGET_TIME);
            Integer targetTime = ticketData.get(Tickets.FIELD_TARGET_TIME);
            ticketData.remove(Tickets.FIELD_TARGET_TIME);

            // The name comes from the stored quick ticket, not from the data set, and the integer
            // id passed here is 0.
            QuickTicketVO changedQT = QuickTicketVO.createConstrained(quickTicketVO.getID(), quickTicketVO.getQuickTicketName(), ticketData, actionData, 0, extArgs);
            ApplicableQuickTicketVO appQT = changedQT.toApplicable();
            MutableTicketData applicableTicketData = appQT.getTicketData();


            // The owner is always set from ownerId and overrides any owner in the converted ticket
            // data.
            applicableTicketData.put(Tickets.FIELD_OWNER_GUID, ownerID);
            if (specifiedDeadline) {
                applicableTicketData.put(Tickets.FIELD_DEADLINE, deadline);
            }
            if (specifiedTargetTime) {
                applicableTicketData.put(Tickets.FIELD_TARGET_TIME, targetTime);
            }
            // The applicable quick ticket is rebuilt from the modified ticket data and keeps the
            // same id, actions and extension arguments.
            appQT = ApplicableQuickTicketVO.createConstrained(appQT.getID(), applicableTicketData, appQT.getActionsData(),
                    appQT.getExtensionArguments());
            // A null ticketId creates a new ticket; otherwise the quick ticket is applied to the
            // existing ticket.
            if (ticketId == null) {
                int newTicketId = quickticketmanager.createNewTicketWithQuickTicket(appQT);
                return generateResult(quickTicketData, newTicketId);
            } else {
                quickticketmanager.applyQuickTicket(ticketId, appQT);
                return generateResult(quickTicketData, ticketId);
            }
        });
    }

    private ApplyQTResult generateResult(QuickTicketDataSet quickTicketData, int ticketId) {
        // Reads through the system reader, so the ticket is found regardless of the caller's own
        // rights.
        TicketVO ticket = TicketManager.getReaderForSystem().getTicket(ticketId);
        int anfrageReaId = ticket.getInitialReaStepID();
        // Looks for the step whose action id equals the data set's AktID.
        int actionReaId = findLastStepWithAction(quickTicketData.getAktID(), ticketId);
        return new ApplyQTResult(ticketId, anfrageReaId, actionReaId);
    }

    private int findLastStepWithAction(int aktID, int ticketId) {
        List<ReaStepVO> steps = TicketManager.getReaderForSystem().getReaStepsForTicket(ticketId);
        // Returns the first matching step in the order given by getReaStepsForTicket, and throws
        // IllegalStateException if no step matches.
        for (ReaStepVO reaStepVO : steps) {
            if (reaStepVO.getActionID() == aktID) {
                return reaStepVO.getID();
            }
        }
        throw new IllegalStateException("Action not found: " + aktID);
    }

    public boolean isQuickTicketNameAlreadyTaken(@Nonnull String name) throws IOException {
        // Checks all quick tickets, not only the constrained ones. The comparison is exact and
        // case-sensitive, and quick tickets with a null name never match.
        List<GUID> guids = quickticketmanager.getAllQuickTicketIDs();
        for (GUID guid : guids) {
            QuickTicketVO qt = quickticketmanager.getQuickTicket(guid);
            if (qt != null && name.equals(qt.getQuickTicketName())) {
                return true;
            }
        }
        return false;
    }

}
