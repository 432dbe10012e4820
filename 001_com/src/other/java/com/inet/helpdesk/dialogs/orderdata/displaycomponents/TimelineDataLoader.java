/*
 * Keeps the deadline and escalation image cells of the order table current. startIfNeeded reads
 * the shared formatting state and either fetches timeline data over a JSON-RPC proxy (inline or on
 * a client thread) or only looks for changed images. run writes each answer into the display
 * objects held by that state, marks unanswered tickets invalid, then checks for changed images and
 * repaints. The static lastExec timestamp, shared by every loader, throttles the change check.
 */
package com.inet.helpdesk.dialogs.orderdata.displaycomponents;

import com.inet.helpdesk.dialogs.orderdata.ticketlist.OrderDataTableModel;
import com.inet.helpdesk.rpc.JsonRpcClient;
import com.inet.helpdesk.shared.communication.ServerDataAccess;
import com.inet.helpdesk.shared.model.ticket.TicketTimelineInformations;

import inet.HelpDeskClient;

import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;

public class TimelineDataLoader implements Runnable {

    private GeneralFormattingInformation generalInfos;

    private HelpDeskClient instance;

    private JTable table;

    /**
     * Static, so all loaders share one throttle clock; starting at zero lets the first check run
     * at once.
     */
    private static long lastExec = 0;

    public TimelineDataLoader(GeneralFormattingInformation generalInfos, JTable table, HelpDeskClient instance) {
        super();
        this.generalInfos = generalInfos;
        this.instance = instance;
        this.table = table;
    }

    public void startIfNeeded(boolean async) {
        if (!generalInfos.isOrderViewShowing() || !generalInfos.areSpecialColumnsVisible()) {
            return;
        }
        if (async) {
            // An async call stamps lastExec even when nothing is loaded, so a following
            // synchronous check is skipped for 90 seconds except in the first five seconds of a
            // minute.
            lastExec = System.currentTimeMillis();
        }
        if (generalInfos.areTicketInformationsNeeded()) {
            if (!async) {
                run();
            } else {
                instance.startThread(this);
            }
        } else {
            if (!async) {
                checkForStateChanges();
            }
        }
    }

    private void checkForStateChanges() {
        // The check runs once 90 seconds have passed since lastExec, or when the remainder is at
        // most 5000 ms; e.g. 20 s after the last run it goes ahead at a remainder of 3000 and
        // returns at 30000.
        long test = System.currentTimeMillis() % 60000;
        if (System.currentTimeMillis() - lastExec < 90000 && test > 5000) {
            return;
        }
        if (HelpDeskClient.isDebugSession()) {
            System.out.println("CHECK FOR CHANGES");
        }
        lastExec = System.currentTimeMillis();
        // deadline image column
        if (generalInfos.isDeadlineImageColumnVisible()) {
            checkColumnn(2);
        }

        // escalation image column
        if (generalInfos.isEscalationImageColumnVisible()) {
            checkColumnn(43);
        }

    }

    private void checkColumnn( int column ) {
        // The model must be an OrderDataTableModel and each non-null cell in the column a
        // TimelineImageDisplay, or the casts throw ClassCastException.
        final OrderDataTableModel odtm = (OrderDataTableModel)table.getModel();
        for( int row = 0; row < odtm.getRowCount(); row++ ) {
            final TimelineImageDisplay tid = (TimelineImageDisplay)odtm.getValueAt(row, column);
            if (tid == null) {
                continue;
            }
            int last = tid.getLastRequestedKey();
            int key = tid.getImageKey();
            // A differing key means the cell no longer shows the image it last asked for, so only
            // that cell is redrawn.
            if (last != key) {
                if (HelpDeskClient.isDebugSession()) {
                    System.out.println("Ticket image state changed " + tid.getTicketId());
                }
                fireCellChanged(odtm, row, column);
            }
        }
    }

    private void fireCellChanged( final AbstractTableModel model, final int row, final int column ) {
        // Queued on the event dispatch thread because this may run on the thread started by
        // startIfNeeded.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                model.fireTableCellUpdated(row, column);
            }
        });
    }

    @Override
    public void run() {
        if (HelpDeskClient.isDebugSession()) {
            System.out.println("CHECK FOR DATA NEEDED");
        }
        // An empty array ends the call with no request, no state check and no repaint.
        int[] availableIDs = generalInfos.getTicketIdsInformationsAreNeededFor();
        if (availableIDs.length > 0) {
            if (HelpDeskClient.isDebugSession()) {
                for( int id : availableIDs ) {
                    System.out.println("REQUEST DATA FOR: " + id);
                }
            }
            try {
                JsonRpcClient rpc = instance.getJsonRpcClient();
                ServerDataAccess serverData = rpc.createRPCProxy(ServerDataAccess.class);
                ArrayList<TicketTimelineInformations> answer = serverData.getTimelinesForTicket(availableIDs);
                for( TicketTimelineInformations tl : answer ) {
                    if (HelpDeskClient.isDebugSession()) {
                        System.out.println("GOT DATA FOR: " + tl.getTicketId() + " " + tl.getTimelineType());
                    }
                    // Zeroing the first matching id leaves only unanswered ids positive; this
                    // relies on real ticket ids being above zero.
                    for( int i = 0; i < availableIDs.length; i++ ) {
                        if (availableIDs[i] == tl.getTicketId()) {
                            availableIDs[i] = 0;
                            break;
                        }
                    }
                    // Any type other than ESCALATION is handled as a deadline.
                    if (tl.getTimelineType() == TicketTimelineInformations.TimelineType.ESCALATION) {
                        EscalationDisplay escalationToDisplay = generalInfos.getEscalationInformations(tl.getTicketId());
                        escalationToDisplay.setEscalation(tl.getTargetTime());
                        escalationToDisplay.setThresholdValues(tl.getFirstThreshold(), tl.getSecondThreshold());
                        escalationToDisplay.setLastChanged(tl.getReferenceTime());
                    } else {
                        DeadlineDisplay deadlineDisplay = generalInfos.getDeadlineInformations(tl.getTicketId());
                        deadlineDisplay.setThresholdValues(tl.getFirstThreshold(), tl.getSecondThreshold());
                        deadlineDisplay.setDeadlineFailed(tl.isExpired());
                    }
                }
                // Unanswered tickets get only their escalation display marked invalid, and only
                // when one exists.
                for( int id : availableIDs ) {
                    if (id > 0) {
                        EscalationDisplay escalationToDisplay = generalInfos.getEscalationInformations(id);
                        if (escalationToDisplay != null) {
                            System.out.println("NO DATA FOR: " + id);
                            escalationToDisplay.markInvalid();
                        }
                    }
                }
            } catch( Exception ex ) {
                ex.printStackTrace();
            }
            // Runs even when the request failed, then repaints the whole table so updated display
            // objects show.
            checkForStateChanges();
            table.repaint();
        }
    }
}
