/*
 * Builds a header strip with a bold title, an HTML description beneath it and an icon on the
 * right, all drawn over a horizontal gradient. The constructors fix a wrap width once, and
 * setupGUI creates the three labels inside a gradient-painting container. After that, setTitle,
 * setDescription and setIcon can be called in any order to fill the labels. setDescription uses
 * the fixed width to size the description label, and getPreferredSize always reports a height of
 * 70.
 */
package com.inet.helpdesk.adhoc.client;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.image.BufferedImage;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;

/**
 * A panel containing a header image and associated title and description.
 */
public class InetTitlePanel extends JPanel {

    /**
     * Wrap width in pixels, used when the constructor receives a width below 1.
     */
    private static final int DEFAULT_WIDTH = 500;

    private JComponent pnlMain;

    private JLabel lblTitle;

    private JLabel txtDescription;

    private JLabel lblIcon;

    /**
     * Width written into the description's HTML wrapper; it is set once in the constructor and
     * never changed afterwards.
     */
    private int titlewidth;

    public InetTitlePanel() {
        // A width of -1 makes initAttributes fall back to DEFAULT_WIDTH.
        this(-1);
    }

    public InetTitlePanel( String title, String description, Icon icon ) {
        // Delegates first so the labels exist before the setters run; calling the setters earlier
        // would hit null fields.
        this( -1 );
        setTitle( title );
        setDescription( description );
        setIcon( icon );
    }

    public InetTitlePanel( int width ) {
        super( new BorderLayout() );
        initAttributes( width );
        setupGUI();
    }

    private void initAttributes( int width ) {
        // For example, a width of 0 or -5 becomes 500, while a width of 300 stays 300.
        this.titlewidth = ( width < 1 ) ? DEFAULT_WIDTH : width;
    }

    private void setupGUI() {
        // The container is an anonymous JMenuBar subclass whose paint fills its whole area with a
        // white-to-theme-color gradient before the children are painted.
        this.pnlMain = new JMenuBar() {
            // Read once per panel from UIManager; it is null when the look and feel defines no
            // value for this key.
            private Color color = UIManager.getColor( "Viewer.scrollPaneBackground" );

            @Override
            public void paint( Graphics g ) {
                // At the first paint, the color falls back to a fresh JPanel's background and then
                // to white; the result stays in the field for later paints.
                if( color == null ) {
                    // fallback: set color to default background color
                    color = ( new JPanel() ).getBackground();
                    if( color == null ) {
                        // fallback: white
                        color = Color.WHITE;
                    }
                }
                GradientPaint paint = new GradientPaint( 0, 0, Color.WHITE, getWidth(), 0, color );
                ( (Graphics2D) g ).setPaint( paint );
                g.fillRect( 0, 0, getWidth(), getHeight() );
                // Clearing opacity before super.paint keeps the normal background fill from
                // painting over the gradient.
                setOpaque( false );
                super.paint( g );
            }

        };

        this.lblTitle = new JLabel();
        this.txtDescription = new JLabel();
        this.lblIcon = new JLabel();

        lblTitle.setName( "InetTitlePanel.Title" );
        txtDescription.setName( "InetTitlePanel.Description" );

        setBackground( Color.white );
        add( this.pnlMain, BorderLayout.CENTER );
        this.pnlMain.setLayout( new GridBagLayout() );
        this.lblTitle.setFont( lblTitle.getFont().deriveFont( Font.BOLD ) );
        this.txtDescription.setVerticalAlignment( SwingConstants.TOP );

        // Grid layout: the title sits at (0,0) and the description at (0,1). The description takes
        // all spare space through weights of 1, and the icon occupies column 1 across both rows.
        pnlMain.add( lblTitle, new GridBagConstraints( 0, 0, 1, 1, 0d, 0d, GridBagConstraints.NORTHWEST,
                                                       GridBagConstraints.HORIZONTAL, new Insets( 5, 10, 5, 2 ), 0, 0 ) );
        pnlMain.add( txtDescription, new GridBagConstraints( 0, 1, 1, 1, 1d, 1d, GridBagConstraints.NORTHWEST,
                                                             GridBagConstraints.HORIZONTAL, new Insets( 2, 20, 5, 5 ), 0,
                                                             0 ) );
        pnlMain.add( lblIcon, new GridBagConstraints( 1, 0, 1, 2, 0d, 0d, GridBagConstraints.EAST,
                                                      GridBagConstraints.BOTH, new Insets( 10, 37, 10, 10 ), 0, 0 ) );

    }
    /**
     * Sets the title for this title panel.
     * 
     * @param title the new title
     */
    public void setTitle( String title ) {
        lblTitle.setText( title );
    }

    /**
     * Sets the icon for this title panel.
     * 
     * @param icon the new icon
     */
    public void setIcon( Icon icon ) {
        if( icon == null ) {
            // A null icon becomes a transparent 32x32 image, so the icon cell keeps a fixed
            // footprint instead of shrinking.
            icon = new ImageIcon( new BufferedImage( 32, 32, BufferedImage.TYPE_INT_ARGB ) );
        }

        lblIcon.setIcon( icon );
    }

    /**
     * Sets the description for this title panel.
     * 
     * @param description the new description
     */
    public void setDescription( String description ) {
        // Two-pass sizing. The text is first rendered inside a div that is titlewidth wide, so the
        // HTML view wraps and reports a height for that width. That size is frozen onto the label,
        // and then the text is replaced by a version without the width.
        txtDescription.setText( "<html><div style='width=" + titlewidth + "' width='" + titlewidth + "'>"
                                + description + "</div></html>" );
        // The size is taken from the UI delegate while the width-constrained text is still set, so
        // this call must come before the second setText.
        Dimension preferred = txtDescription.getUI().getPreferredSize( txtDescription );
        txtDescription.setPreferredSize( preferred );
        // String concatenation turns a null description into the visible text "null".
        txtDescription.setText( "<html>" + description + "</html>" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Dimension getPreferredSize() {
        Dimension dim = super.getPreferredSize();
        // The width is kept from the layout, but the height is forced to 70 whatever the
        // description holds.
        dim.height = 70;
        return dim;
    }
}
