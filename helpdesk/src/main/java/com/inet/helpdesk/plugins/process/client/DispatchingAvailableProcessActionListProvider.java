package com.inet.helpdesk.plugins.process.client;

import inet.HelpDeskClient;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * Shows a simple message popup instead of a process list for the dispatching toolbar.
 */
public class DispatchingAvailableProcessActionListProvider extends AbstractAction {
    /**
     * The event is ignored; with a null parent the message is not tied to any ticket window.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        JOptionPane.showMessageDialog(null, HelpDeskClient.getTranslation("NoDispatchingProcess"));
    }
}
