/*
 * Detaches a reactivated ticket from its process by resetting the process id to 0 and clearing its
 * task and process start date in tblBuendel. The two-argument call only clears these fields. With
 * a callback, the old process and task are read first, so they can be reported as change steps
 * after the clear. Both paths use the caller's connection and leave it open.
 */
package com.inet.helpdesk.plugins.process.server;

import com.inet.helpdesk.core.data.ReactivationListener;
import com.inet.helpdesk.plugins.process.server.manager.ProcessManager;
import com.inet.helpdesk.plugins.process.server.model.ProcessVO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

/**
 * This class reset the Process related fields if a Ticket is reactivated.
 */
public class ProcessReactivationListener implements ReactivationListener {

    @Override
    public void ticketReactivated(Connection connection, int bunID) throws SQLException {
        // A null callback means no change steps are reported.
        ticketReactivated(connection, bunID, null);
    }

    public void ticketReactivated(Connection connection, int bunID, @Nullable BiConsumer<Integer, String> reaStepAdder)
                                                                                                                      throws SQLException {
        if (reaStepAdder == null) {
            updateProcessFields(connection, bunID);
        } else {
            int processID = 0;
            String task = null;
            try (PreparedStatement pstm = connection.prepareStatement("SELECT ProID, Task FROM tblBuendel WHERE BunID = ?");) {
                pstm.setInt(1, bunID);
                try (ResultSet rs = pstm.executeQuery()) {
                    if (rs.next()) {
                        processID = rs.getInt(1);
                        task = rs.getString(2);
                    }
                }
            }
            updateProcessFields(connection, bunID);
            if (processID > 0) {
                ProcessVO processVO = ProcessManager.getInstance().get(processID);
                // A process the manager no longer knows is shown with an empty name.
                String processDisplayName = processVO == null ? "" : processVO.getDisplayValue();
                String processChangeDesc = processDisplayName + " -> "; //$NON-NLS-1$
                // -19: change type id of the process field
                reaStepAdder.accept(Integer.valueOf(-19), processChangeDesc);
                if (task != null) {
                    String taskChangeDesc = task + " -> "; //$NON-NLS-1$
                    // -18: change type id of the task field
                    reaStepAdder.accept(Integer.valueOf(-18), taskChangeDesc);
                }
            }
        }
    }

    /**
     * Updates nothing when no ticket row has this id.
     */
    private void updateProcessFields(Connection connection, int bunID) throws SQLException {
        try (PreparedStatement st = connection.prepareStatement(
                                                           "UPDATE tblBuendel SET ProID = 0, Task=null, ProcessStartDate=null WHERE BunID = ?",
                                                           ResultSet.TYPE_SCROLL_SENSITIVE,
                                                           ResultSet.CONCUR_UPDATABLE)) {
            st.setInt(1, bunID);
            st.execute();
        }
    }
}
