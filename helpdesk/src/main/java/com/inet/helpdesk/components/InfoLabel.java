package com.inet.helpdesk.components;

import com.inet.guilib.GUIUtilities;
import com.inet.helpdesk.core.provider.ResourceCache;

import java.awt.BorderLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * A JPanel that has a label, the caption and optional a information icon displayed. The infoText is only displayed as tool tip
 * if a infoText is set.
 */
public class InfoLabel extends JPanel
{

    private final JLabel label;

    private final JLabel infoButton;

    /**
     * Creates the label
     * 
     * @param label the label
     */
    public InfoLabel( String label )
    {
        this( label, null );
    }

    /**
     * Creates the label
     * 
     * @param label the label
     * @param infoText null or the infoText, see {@link #setInfoText(String)}
     */
    public InfoLabel( String label, String infoText )
    {
        this.label = new JLabel( label );
        infoButton = new JLabel( ResourceCache.getResourceImage( "iconinfo.gif" ) );
        // Instant tooltip, because the info text is only visible as the icon's tooltip.
        GUIUtilities.registerComponentForInstantTooltip( infoButton );

        setLayout( new BorderLayout() );
        add( this.label, BorderLayout.WEST );

        setInfoText( infoText );
    }

    /**
     * Change the info text.
     * 
     * @param infoText null or the infoText
     */
    public void setInfoText( String infoText )
    {
        // Any non-null text, even an empty one, shows the icon. The ancestor check keeps the icon
        // from being added twice.
        if( infoText != null )
        {
            infoButton.setToolTipText( infoText );
            if( !isAncestorOf( infoButton ) )
            {
                add( infoButton, BorderLayout.EAST );
            }
        }
        else if( isAncestorOf( infoButton ) )
        {
            // null removes the icon and its tooltip from view.
            remove( infoButton );
        }
    }
}
