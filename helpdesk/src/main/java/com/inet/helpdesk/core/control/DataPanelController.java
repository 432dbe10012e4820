package com.inet.helpdesk.core.control;

import javax.swing.JPanel;

/**
 * Provider for a panel that extend the TicketDataPanel.
 */
public interface DataPanelController
{

    /**
     * The panel that is added to the TicketDataPanel.
     */
    public JPanel getPanel();

    /**
     * Where the panel is placed within the TicketDataPanel.
     */
    public int getPanelPosition();

    /**
     * Get the description of the panel.
     *
     * @return the description used in the layout dialog
     */
    public String getPanelDescription();
}
