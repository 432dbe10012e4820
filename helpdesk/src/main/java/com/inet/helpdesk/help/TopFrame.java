/*
 * Shows a header panel with one bold, 20 point label on its right side, reading the product name
 * followed by the translated word for help.
 */
package com.inet.helpdesk.help;

import inet.HelpDeskClient;

import java.awt.BorderLayout;
import java.awt.Font;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * Titel der Hilfe.
 * 
 */
public class TopFrame extends JPanel
{

    private static final long serialVersionUID = 1L;

    /**
     * Titel der Hilfeseite.
     */
    public TopFrame()
    {
        // The label sits in the EAST region, so it stays at the panel's right edge, and the
        // non-opaque panel lets the parent's background show through.
        super(new BorderLayout(10, 10));
        setOpaque(false);

        final JLabel lblText = new JLabel("i-net HelpDesk " + HelpDeskClient.getTranslation("Hilfe"));
        lblText.setFont(lblText.getFont().deriveFont(Font.BOLD, 20f));
        // The colour comes from the look and feel key controlDkShadow, so the title follows the
        // active look and feel.
        lblText.setForeground(UIManager.getColor("controlDkShadow"));
        lblText.setBorder(new EmptyBorder(5, 5, 5, 5));
        add(lblText, BorderLayout.EAST);
    }

}
