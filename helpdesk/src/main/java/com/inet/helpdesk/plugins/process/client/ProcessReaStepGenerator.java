/*
 * Sends a change of a ticket's process field to the server, using the injected ProcessDataHandler
 * as its DBAccessor. reaStepFor returns null for every field and acts only on
 * "process.processfield", for which it calls updateProcessOfTicket. Failures are shown in a dialog
 * on the Swing event thread, and IOExceptions are also logged. The private helpers build "old ->
 * new" texts from display strings or from process names looked up by id.
 */
package com.inet.helpdesk.plugins.process.client;

import com.inet.helpdesk.core.ReaStepGenerator;
import com.inet.helpdesk.plugin.annotations.Inject;
import com.inet.helpdesk.plugin.process.model.ProcessDataVO;
import com.inet.helpdesk.plugins.ticketprocess.server.plugin.process.DBAccessor;
import com.inet.helpdesk.rpc.ServerMessageException;
import com.inet.helpdesk.shared.model.DataObjectDescription;
import com.inet.helpdesk.shared.model.ticket.ReaStepDefinition;
import com.inet.helpdesk.util.Logging;
import com.inet.id.GUID;

import java.io.IOException;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Passes changes of the process field of a ticket to the server.
 */
public class ProcessReaStepGenerator implements ReaStepGenerator {
    
    private DBAccessor dbAccessor;

    /**
     * Creates a REA step generator for the process field
     * @param dataHandler to communicate with the server
     */
    @Inject
    public ProcessReaStepGenerator(ProcessDataHandler dataHandler) {
        dbAccessor = dataHandler;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ReaStepDefinition reaStepFor(int ticketID, String customId, DataObjectDescription oldValue, DataObjectDescription newValue) {
        // The field id is compared ignoring case; for any other id, the method returns null
        // without contacting the server.
        if (customId.equalsIgnoreCase("process.processfield")) {
            // A field without a loaded value that shows the empty entry names no process: nothing changed.
            if (oldValue == null && newValue != null && "".equals(newValue.getValueString())) {
                return null;
            }
            try {
                // A null new value is passed on as a null process GUID string.
                dbAccessor.updateProcessOfTicket(ticketID, newValue == null ? null : newValue.getValueString());
            } catch (ServerMessageException e) {
                // Server messages are shown to the user via the Swing event thread.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        // Only the server's message text is shown, without logging.
                        JOptionPane.showMessageDialog(null, e.getMessage());
                    }
                });
                
            } catch (IOException e) {
                Logging.getStatic().error(e, "Prozess");
                // For other I/O failures the error is logged, and the exception's full toString is
                // shown to the user.
                SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(null, e.toString()));
            }
            // The process change is already sent directly, so no step definition is returned even
            // after a successful update.
            return null;
        } else {
            return null;

        }
    }

    private String generateChangesString(DataObjectDescription oldValue, DataObjectDescription newValue) {
        // A null value becomes the empty string, so a null old value and a new value "A" give " ->
        // A".
        String displayStringOld = oldValue == null ? "" : oldValue.getDisplayString();
        String displayStringNew = newValue == null ? "" : newValue.getDisplayString();
        return displayStringOld + " -> " + displayStringNew;
    }
    
    private String generateChangesStringForProcess(DataObjectDescription oldValue, DataObjectDescription newValue) {
        return getStringFrom(oldValue) + " -> " + getStringFrom(newValue);
    }

    /**
     * The value string is parsed as a GUID and resolved to a process name; a null value or value
     * string gives "", and an IOException gives "Unknown" and is logged.
     */
    private String getStringFrom(DataObjectDescription value) {
        String result = "";
        if (value != null && value.getValueString() != null) {
            ProcessDataVO process;
            try {
                process = dbAccessor.findById(GUID.valueOf(value.getValueString()));
                result = process.getName();
            } catch (IOException e) {
                result =  "Unknown";
                Logging.getStatic().error(e, "Prozess");
            }
        }
        return result;
    }
}
