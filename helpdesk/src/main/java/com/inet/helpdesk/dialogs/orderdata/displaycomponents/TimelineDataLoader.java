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

/**
 * Helper class to load informations about the tickets that is needed for the
 * display.
 */
public class TimelineDataLoader implements Runnable {

    private GeneralFormattingInformation generalInfos;

    private HelpDeskClient instance;

    private JTable table;

    /**
     * Static, so throttling is shared across all loader instances.
     */
    private static long lastExec;


    /**
     * 
     * 
     * @param generalInfos holds the information about the data to be loaded
     * @param table the table which data is to load
     * @param instance the main client holding the communication channel
     */
    public TimelineDataLoader(GeneralFormattingInformation generalInfos, JTable table, HelpDeskClient instance) {
        this.generalInfos = generalInfos;
        this.instance = instance;
        this.table = table;
    }

    /**
     * Starts a new data loading thread if both the information and the order
     * dialog are needed
     * 
     * @param async true to load the data in a separate thread
     */
    public void startIfNeeded(boolean async) {
        if (generalInfos.isOrderViewShowing() && generalInfos.areSpecialColumnsVisible()) {
            if (async) {
                // Only an async start records the time. This delays the next synchronous state
                // check by up to 90 seconds.
                lastExec = System.currentTimeMillis();
            }
            // Loading runs on the caller when synchronous and on a client thread otherwise. When
            // nothing needs loading, only the synchronous path checks for icon changes.
            if (generalInfos.areTicketInformationsNeeded()) {
                if (!async) {
                    run();
                } else {
                    instance.startThread(this);
                }
            } else if (!async) {
                checkForStateChanges();
            }
        }
    }

    /**
     * checks for state changes of the timeline icons
     */
    private void checkForStateChanges() {
        // Skips unless 90 seconds have passed since the last run, or the clock is within the first
        // 5 seconds of a minute. Example: last run 30 s ago at second 3 of a minute runs; at
        // second 20 it is skipped.
        long test = System.currentTimeMillis() % 60000;
        if (System.currentTimeMillis() - lastExec < 90000 && test > 5000) {
            return;
        }
        if (HelpDeskClient.isDebugSession()) {
            System.out.println("CHECK FOR CHANGES");
        }
        lastExec = System.currentTimeMillis();
        if (generalInfos.isDeadlineImageColumnVisible()) {
            // deadline image column
            checkColumnn(2);
        }
        if (generalInfos.isEscalationImageColumnVisible()) {
            // escalation image column
            checkColumnn(43);
        }
    }

    /**
     * checks the image column corresponding to the given column
     * 
     * @param column the column to check
     */
    private void checkColumnn(int column) {
        OrderDataTableModel odtm = (OrderDataTableModel)table.getModel();
        for (int row = 0; row < odtm.getRowCount(); row++) {
            TimelineImageDisplay tid = (TimelineImageDisplay)odtm.getValueAt(row, column);
            if (tid != null) {
                // The last key must be read before getImageKey, which overwrites it.
                int last = tid.getLastRequestedKey();
                int key = tid.getImageKey();
                if (last != key) {
                    if (HelpDeskClient.isDebugSession()) {
                        System.out.println("Ticket image state changed " + tid.getTicketId());
                    }
                    fireCellChanged(odtm, row, column);
                }
            }
        }
    }

    /**
     * Fires an update for the given cell
     * 
     * @param model the model to update
     * @param row the row to update
     * @param column the column to update
     */
    private void fireCellChanged(final AbstractTableModel model, final int row, final int column) {
        // Table events must fire on the event dispatch thread, while this may run on a loader
        // thread.
        SwingUtilities.invokeLater(new Runnable() {

            @Override
            public void run() {
                model.fireTableCellUpdated(row, column);
            }
        });

    }

    /**
     * Contacts the server and expects that escalation and deadline informations
     * are needed. The data that is returned will be used to update the visual
     * state of the ticket.
     */
    @Override
    public void run() {
        if (HelpDeskClient.isDebugSession()) {
            System.out.println("CHECK FOR DATA NEEDED");
        }
        int[] availableIDs = generalInfos.getTicketIdsInformationsAreNeededFor();
        if (availableIDs.length > 0) {
            if (HelpDeskClient.isDebugSession()) {
                for (int id : availableIDs) {
                    System.out.println("REQUEST DATA FOR: " + id);
                }
            }
            // Any failure, such as an id with no registered entry, stops handling the remaining
            // answers. It is printed, and the state check below still runs.
            try {
                JsonRpcClient rpc = instance.getJsonRpcClient();
                ServerDataAccess serverData = rpc.createRPCProxy(ServerDataAccess.class);
                // The answer may hold an escalation entry and a deadline entry for the same ticket
                // id.
                ArrayList<TicketTimelineInformations> answer = serverData.getTimelinesForTicket(availableIDs);
                for (TicketTimelineInformations tl : answer) {
                    if (HelpDeskClient.isDebugSession()) {
                        System.out.println("GOT DATA FOR: " + tl.getTicketId() + " " + tl.getTimelineType());
                    }
                    if (tl.getTimelineType() == TicketTimelineInformations.TimelineType.ESCALATION) {
                        EscalationDisplay escalationToDisplay = generalInfos.getEscalationInformations(tl.getTicketId());
                        // Order matters: setLastChanged comes last. A newer reference time sets
                        // the request flag again, and a null one clears the escalation date and
                        // thresholds set just before.
                        escalationToDisplay.setEscalation(tl.getTargetTime());
                        escalationToDisplay.setThresholdValues(tl.getFirstThreshold(), tl.getSecondThreshold());
                        escalationToDisplay.setLastChanged(tl.getReferenceTime());
                    } else {
                        DeadlineDisplay deadlineDisplay = generalInfos.getDeadlineInformations(tl.getTicketId());
                        // The deadline value itself comes from setDeadlineValue. Here only the
                        // thresholds and the failed flag are updated.
                        deadlineDisplay.setThresholdValues(tl.getFirstThreshold(), tl.getSecondThreshold());
                        deadlineDisplay.setDeadlineFailed(tl.isExpired());
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Runs after loading succeeds or fails, but it is still subject to the throttle in
            // checkForStateChanges.
            checkForStateChanges();
            table.repaint();
        }
    }

}
