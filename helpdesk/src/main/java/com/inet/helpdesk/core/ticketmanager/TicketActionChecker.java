package com.inet.helpdesk.core.ticketmanager;

import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.ActionCheckError;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;

import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Provides services which allow to check for an <tt>ActionVO</tt> if the current user is allowed to apply it and why
 * not, if notAllowed.
 *
 */
public interface TicketActionChecker {

    public List<ActionVO> getAllPossibleActionsForTicket(int ticketID);

    public ActionCheckError checkAction(ActionVO action, int ticketID);

    public ActionCheckError checkAction(ActionVO action,
                                        @Nonnull TicketVO ticket,
                                        TicketPermissionContext contextWithMoreInformation);

    /**
     * Prueft, ob der Benutzer die Berechtigung hat das angegebene Ticket-Bundel zu erzeugen.
     *
     * @param masterID die ID des Master-Tickets
     * @param slaveIDs die IDs der Slave-Tickets
     * @return der Fehler oder <tt>null</tt>, wenn die Aktion erlaubt ist
     */
    public ActionCheckError checkAktionBuendeln(int masterID, List<Integer> slaveIDs);

    public ActionCheckError checkAktionEditReastepText(int ticketID);

    /**
     * Bezieht sich auf die explizite Aktion, um Ticket-Informationen zu updaten.
     *
     * @param ticketID die ID des Tickets
     * @return der Fehler oder <tt>null</tt>, wenn die Aktion erlaubt ist
     */
    public ActionCheckError checkAktionUpdateTicketData(int ticketID);

    public ActionCheckError checkAktionUpdateTicketData(int ticketID, final MutableTicketData newData);

    public ActionCheckError checkAktionUpdateTicketData(TicketVO changedTicket, final MutableTicketData newData);

    public ActionVO getActionByUniqueID(String uniqueActionID, int ticketID);

    public Set<Integer> getEffectiveAllowedActionsForCurrentUser();

    public boolean checkCurrentUserHasPermissionToExecuteAction(int actionID);

    /**
     * True when every included field is Tickets.FIELD_LINKS, compared by identity. Data without
     * any fields also yields true, and null data throws NullPointerException.
     */
    public static boolean ticketDataOnlyContainsTicketLinkings(MutableTicketData ticketData) {
        for (TicketField<?> f : ticketData.getIncludedFields()) {
            if (f != Tickets.FIELD_LINKS) {
                return false;
            }
        }
        return true;
    }

    boolean checkActionIndirectlyAllowed(ActionVO actionVO, int ticketId);

    public ActionCheckError checkEditReastepData(TicketVOSingle ticket);

}
