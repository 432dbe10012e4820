/*
 * Builds in-memory tabular result sets of quick tickets for the Swing client. It reads the
 * constrained quick tickets from the QuickTicketManager under a privileged user scope. Each quick
 * ticket becomes one row whose values line up with QT_COLUMNS and QT_COLUMN_TYPES. Both public
 * methods set up the same columns and share toObjectArray for building rows. The manager lookup
 * and the resource-id lookup go through protected methods that a subclass can override.
 */
package com.inet.helpdesk.plugins.quickticket.swing;

import com.inet.helpdesk.core.data.SwingClientQuickTicketResultSetGenerator;
import com.inet.helpdesk.core.data.TicketDataConnector;
import srv.ListResultSet;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.plugins.quickticket.api.ApplicableActionDataVO;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketManager;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketVO;
import com.inet.helpdesk.plugins.quickticket.swing.shared.ConstrainedQuickTicketVO;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

public class SwingClientQuickTicketResultSetGeneratorImpl implements SwingClientQuickTicketResultSetGenerator {

    /**
     * Twenty column names. Their order must match the position of each value in the array built by
     * toObjectArray and the entry at the same index in QT_COLUMN_TYPES.
     */
    public static final String[] QT_COLUMNS                      = new String[] { "QuiID", "ResID", "ItiID", "PriID",
            "BetID", "Betreff", "BunFeld1", "BunFeld2", "BunFeld3", "BunFeld4", "spezFeld", "KlaID", "Aufwand",
            "DefAktID", "Automails", "Auftrag", "ishtml", "BearbeitungsText", "Bezeichnung", "ishtmlBT"            };

    /**
     * SQL types matched to QT_COLUMNS by index; for example index 16, "ishtml", is BOOLEAN and
     * holds htmlAuftrag.
     */
    public static final int[]      QT_COLUMN_TYPES               = new int[] { Types.INTEGER, Types.INTEGER,
            Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR,
            Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.INTEGER, Types.VARCHAR,
                                                                                                Types.BOOLEAN, Types.VARCHAR, Types.VARCHAR, Types.BOOLEAN };

    /**
     * Sorts by quick ticket name, ignoring case, and treats a null name as an empty string so it
     * sorts first; "alpha" comes before "Beta".
     */
    private static final Comparator<QuickTicketVO> QUICK_TICKET_VO_COMPARATOR = (o1, o2) -> {
                                                                                                  String qn1 = o1.getQuickTicketName();
                                                                                                  String qn2 = o2.getQuickTicketName();
                                                                                                  return String.CASE_INSENSITIVE_ORDER.compare(qn1 == null ? "" : qn1,
                                                                                                          qn2 == null ? "" : qn2);
                                                                                              };

    @Override
    public ResultSet getAllQuickTicketsOrderedByBezeichnung() {
        QuickTicketManager qt = getQTManager();
        // The whole result set is built inside this try, so every manager call runs while the
        // privileged scope is open, and the scope is closed on return.
        try (UserAccountScope admin = UserAccountScope.createPrivileged()) {
            List<GUID> guids = qt.getConstrainedQuickTicketIDs();
            // Null lookups are filtered out before sorting, so the comparator never receives a
            // null quick ticket.
            return convertToResultSet(guids.stream()
                                           .map(qt::getQuickTicket)
                                           .filter(Objects::nonNull)
                                           .sorted(QUICK_TICKET_VO_COMPARATOR)
                                           .collect(Collectors.toList()));
        }
    }

    /**
     * Looks the manager up again on each call rather than caching it.
     */
    protected QuickTicketManager getQTManager() {
        return ServerPluginManager.getInstance().getSingleInstance(QuickTicketManager.class);
    }

    private ResultSet convertToResultSet(List<QuickTicketVO> qts) {
        ListResultSet rs = new ListResultSet();
        rs.setColumns(QT_COLUMNS);
        rs.setColumnTypes(QT_COLUMN_TYPES);
        // The cast expects every quick ticket returned here to be a ConstrainedQuickTicketVO; any
        // other type throws ClassCastException.
        List<Object[]> collect = qts.stream().map(q -> toObjectArray((ConstrainedQuickTicketVO) q)).collect(Collectors.toList());
        rs.setValues(new ArrayList<>(collect));
        return rs;
    }

    private Object[] toObjectArray(ConstrainedQuickTicketVO q) {
        MutableTicketData ticketData = q.getTicketData();
        GUID resourceGUID = ticketData.get(Tickets.FIELD_RESOURCE_GUID);
        int resourceId = getResourceId(resourceGUID);
        Integer itilId = ticketData.get(Tickets.FIELD_ITIL_ID);
        List<ApplicableActionDataVO> actions = q.getActionsData();
        // These defaults stay in the row when the quick ticket has fewer than two actions: effort
        // 0, default action 0, empty texts and autoMail 1.
        int effort = 0;
        int defAktId = 0;
        String auftrag = "";
        boolean htmlAuftrag = false;
        String editText = "";
        boolean htmlEditText = false;
        int autoMail = 1;
        // Action 1 supplies the edit text, effort and default action, and action 0 supplies the
        // initial request text. With only one action, even that first text is left empty.
        if (actions.size() > 1) {
            ApplicableActionDataVO a = actions.get(1);
            ReaStepTextVO editTextVO = a.getReaStepText();
            editText = editTextVO.getText();
            htmlEditText = editTextVO.hasHtmlContent();

            MutableReaStepData reaStepData = a.getReaStepData();
            ProcessingTime processingTime = reaStepData.get(ReaStepVO.FIELD_PROCESSING_TIME);
            if (processingTime != null) {
                // The cast to int drops any fractional minutes of the effort.
                effort = (int) processingTime.getEffortInMin();
            }
            String uniqueActionID = a.getUniqueActionID();
            if (uniqueActionID != null && !uniqueActionID.isEmpty()) {
                // The unique action id is parsed as a decimal integer, so "7" becomes 7, and a
                // non-numeric id throws NumberFormatException.
                defAktId = Integer.valueOf(uniqueActionID);
            }
            ApplicableActionDataVO initialAction = actions.get(0);
            ReaStepTextVO initialReaStepText = initialAction.getReaStepText();
            auftrag = initialReaStepText.getText();
            htmlAuftrag = initialReaStepText.hasHtmlContent();

            TicketDataConnector.MailNotification mailNotification = q.getExtensionArguments().get(ExtensionArguments.EXTARG_AUTO_MAIL);
            // Only NO_MAILS_TO_ENDUSER gives 0; any other value, including a missing argument,
            // gives 1.
            autoMail = mailNotification == TicketDataConnector.MailNotification.NO_MAILS_TO_ENDUSER ? 0 : 1;
        }
        // Positions follow QT_COLUMNS: effort at index 12 ("Aufwand"), autoMail at 14, the name at
        // 18 ("Bezeichnung") and htmlEditText last.
        return new Object[] { q.getIdint(), resourceId, itilId, ticketData.get(Tickets.FIELD_PRIORITY_ID),
                ticketData.get(Tickets.FIELD_CATEGORY_ID),
                ticketData.get(Tickets.FIELD_SUBJECT), ticketData.get(Tickets.FIELD_CUSTOM_1),
                ticketData.get(Tickets.FIELD_CUSTOM_2), ticketData.get(Tickets.FIELD_CUSTOM_3),
                ticketData.get(Tickets.FIELD_CUSTOM_4), ticketData.get(Tickets.FIELD_IDENTIFIER),
                ticketData.get(Tickets.FIELD_CLASSIFICATION_ID), effort, defAktId, autoMail, auftrag, htmlAuftrag,
                editText, q.getQuickTicketName(), htmlEditText };
    }

    protected int getResourceId(GUID resourceGUID) {
        return HDUsersAndGroups.getResourceId(resourceGUID);
    }

    @Override
    public ResultSet getQuickTicketById(int id) {
        // Columns are set before the lookup, so an unknown id returns an empty result set that
        // still has its column metadata, never null.
        ListResultSet rs = new ListResultSet();
        rs.setColumns(QT_COLUMNS);
        rs.setColumnTypes(QT_COLUMN_TYPES);
        QuickTicketManager qt = getQTManager();
        try (UserAccountScope admin = UserAccountScope.createPrivileged()) {
            List<GUID> guids = qt.getConstrainedQuickTicketIDs();
            List<QuickTicketVO> qts = guids.stream().map(qt::getQuickTicket).filter(Objects::nonNull).collect(Collectors.toList());
            // Linear scan on the integer id; if two quick tickets share an id, the first one in
            // manager order wins.
            Optional<QuickTicketVO> first = qts.stream().filter(q -> ((ConstrainedQuickTicketVO) q).getIdint() == id).findFirst();
            if (first.isPresent()) {
                ArrayList<Object[]> result = new ArrayList<>();
                result.add(toObjectArray((ConstrainedQuickTicketVO) first.get()));
                rs.setValues(result);
            }
        }
        return rs;
    }

}
