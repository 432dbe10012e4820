// Stand-in for the platform's locking glass pane, written from the program's calls; not the maker's code.
package com.inet.guilib;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.MouseAdapter;

import javax.swing.JPanel;

/**
 * A glass pane that takes all mouse input of its root pane while it shows, so the content beneath is locked.
 */
public class LockingGlassPane extends JPanel {

    private static final long serialVersionUID = 1L;

    private String message;

    private boolean dimmed;

    /**
     * Creates a transparent pane (not dimmed).
     */
    public LockingGlassPane() {
        setOpaque( false );
        MouseAdapter eater = new MouseAdapter() {
        };
        addMouseListener( eater );
        addMouseMotionListener( eater );
        addMouseWheelListener( eater );
    }

    /**
     * @param message the text that shows in the middle, may be null
     */
    public void setMessage( String message ) {
        this.message = message;
        repaint();
    }

    /**
     * @param dimmed true if the locked content is shown dimmed
     */
    public void setDimmed( boolean dimmed ) {
        this.dimmed = dimmed;
        repaint();
    }

    @Override
    protected void paintComponent( Graphics g ) {
        super.paintComponent( g );
        if( !dimmed ) {
            return;
        }
        Graphics2D g2 = (Graphics2D)g.create();
        g2.setComposite( AlphaComposite.getInstance( AlphaComposite.SRC_OVER, 0.3f ) );
        g2.setColor( Color.GRAY );
        g2.fillRect( 0, 0, getWidth(), getHeight() );
        if( message != null && !message.isEmpty() ) {
            g2.setComposite( AlphaComposite.SrcOver );
            g2.setColor( Color.BLACK );
            int w = g2.getFontMetrics().stringWidth( message );
            g2.drawString( message, ( getWidth() - w ) / 2, getHeight() / 2 );
        }
        g2.dispose();
    }
}
