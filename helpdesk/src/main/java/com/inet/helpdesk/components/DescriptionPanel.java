/*
 * Builds a header-style panel on a gradient background, with an optional bold title, description
 * and icon. It hands the panel out through getPanel instead of being a component itself. The grid
 * holds an optional full-width icon in row 0, the title in row 1 and the description in row 2,
 * with the side icon in column 1 spanning rows 1 and 2. prevWidth is passed to the gradient panel
 * and also sets the width at which the description wraps. showWarning switches the gradient end
 * colour between red and the look-and-feel colour.
 */
package com.inet.helpdesk.components;

import com.inet.helpdesk.util.LaF;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Panel fuer Hintergurndinformationen
 */
public class DescriptionPanel 
{

    /** Haupt container */
    private final ColorGradientPanel pnlMain;

    /** Beschreibung */
    private JLabel lblDescription;

    /** Titel */
    private JLabel lblTitle;

    /** Bild */
    private JLabel lblIcon, lblIconOben;

    /**
     * Wrap width for setDescription, also passed to the gradient panel on creation.
     */
    int prevWidth;

    /**
     * werte belegen
     */
    public DescriptionPanel( String titel, String descriptionText, Icon icon, int prevWidth)
    {
        pnlMain = ColorGradientPanel.createLimitedBorderGradientPanel(Color.WHITE, LaF.getGradientColor(),
        		1, 
        		2, 2, prevWidth);
        this.prevWidth = prevWidth;
        
        pnlMain.setLayout( new GridBagLayout() );
        // Left inset is 10, or 20 for the description when a title sits above it.
        int vorn = 10;
        if ( titel != null )
        {
            lblTitle = new JLabel();
            lblTitle.setFont( lblTitle.getFont().deriveFont( Font.BOLD ) ); // NOI18N
            lblTitle.setText( titel );

            pnlMain.add(lblTitle, new GridBagConstraints( 0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
                                                                          GridBagConstraints.HORIZONTAL,
                                                                          new Insets( 5, vorn, 2, 5 ), 0, 0 ) );
            vorn += 10;
        }
        if ( descriptionText != null )
        {
            lblDescription = new JLabel();
            lblDescription.setVerticalAlignment(SwingConstants.TOP);
            pnlMain.add(lblDescription, new GridBagConstraints( 0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.NORTHWEST,
                                                                         GridBagConstraints.HORIZONTAL,
                                                                         new Insets( 5, vorn, 5, 5 ), 0, 0 ) );

            setDescription(descriptionText);        
        }

        if ( icon != null )
        {
            lblIcon = new JLabel();
            pnlMain.add(lblIcon, new GridBagConstraints( 1, 1, 1, 2, 0.0, 0.0,
                                                                          GridBagConstraints.EAST,
                                                                          GridBagConstraints.BOTH,
                                                                          new Insets( 5, 0, 5, 5 ), 0, 0 ) );
            lblIcon.setIcon( icon );
        }

        pnlMain.setBorder( LaF.getBorder( 1 ) );
    }

    public void addCenterIcon( Icon icon )
    {
        lblIconOben = new JLabel();
        // Spans both columns above the title, centred and not stretched.
        pnlMain.add(lblIconOben, new GridBagConstraints( 0, 0, 2, 1, 0.0, 0.0,
                                                                      GridBagConstraints.CENTER,
                                                                      GridBagConstraints.NONE,
                                                                      new Insets( 5, 5, 0, 5 ), 0, 0 ) );
        lblIconOben.setIcon( icon );
    }
    
    public JPanel getPanel()
    {
        return pnlMain;
    }
    
    /**
     * Current warning state; showWarning returns early when asked for the state it already has, so
     * no repaint is made.
     */
    boolean errorSet = false;
    
    public void showWarning( boolean b )
    {
    	if ( b == errorSet )
    	{
    		return;
    	}
    	errorSet = b;
        if (errorSet)
        {
        	pnlMain.setEndColor( Color.RED );
        }
        else
        {
        	pnlMain.setEndColor( LaF.getGradientColor() );
        }
        pnlMain.repaint();
    }

    /**
     * Setzt die neue Beschreibung, es wird anhand von <code>prevWidth</code> der Text zurecht geschnitten, so das der 
     * Dialog ggf. keine waagerechtenscrollbalken bekommt
     * @param description
     */
    public void setDescription(String description)
    {
        // Needs the description label, so it only works on panels built with non-null
        // descriptionText. It measures the text at a fixed width (prevWidth 300 gives width=300 in
        // the div) and freezes that size as the preferred size. The text is then set again without
        // the width, so only the frozen size limits the label.
        lblDescription.setText("<html><div style='width=" +prevWidth+"' width='" +prevWidth+"'>"+description+"</div></html>");
        
        Dimension dim = lblDescription.getUI().getPreferredSize(lblDescription);
        lblDescription.setPreferredSize( dim );
        lblDescription.setText("<html>" + description + "</html>" );
        
    }

}
