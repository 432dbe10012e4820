/*
 * Paints the panel background as a colour that swings back and forth between the look-and-feel
 * colours "control" and "Tree.selectionBorderColor". The constructor requests painting, so the
 * base class runs a thread that calls newPaintAction every 70 ms, and each repaint advances the
 * colour by one step.
 */
package com.inet.helpdesk.dialogs.notification;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.UIManager;

/**
 * Eine einfache Animation, welche das Mischen von 2 Farben zeigt.
 * 
 * @see com.inet.helpdesk.dialogs.notification.AnimationPanel
 * 
 */
public class AnimationA extends AnimationPanel {

    private static final long serialVersionUID = 1L;

    private static int STEPS = 40;// wie viele Positionen soll der Blinker nutzen

    private int counter = 0;

    private static Color BLINKER = UIManager.getColor( "Tree.selectionBorderColor" );

    private static Color CONTROL = UIManager.getColor( "control" );

    private int redDif, greenDif, blueDif;

    private boolean up = false;

    public AnimationA() {
        // Per-channel distances from the blinker to the control colour; they may be negative.
        redDif = CONTROL.getRed() - BLINKER.getRed();
        greenDif = CONTROL.getGreen() - BLINKER.getGreen();
        blueDif = CONTROL.getBlue() - BLINKER.getBlue();
        requestPainting();
    }

    protected void newPaintAction() {
        repaint();
    }

    /**
     * The change value runs 1..39 then 0, flipping direction at 0, so the colour moves
     * blinker-to-control, then control-to-blinker; with redDif 100 and change 20, red is 50 away
     * from either end.
     */
    private Color getNewBackground() {
        counter++;
        int change = counter % STEPS;// Farbabstufung der Hintergrundfarbe
        // Richtungsänderung der Änderung
        if ( change == 0 )
            up = !up;
        int blueChange = ( ( blueDif * change ) / STEPS );
        int redChange = ( ( redDif * change ) / STEPS );
        int greenChange = ( ( greenDif * change ) / STEPS );
        if ( up ) {
            return new Color( CONTROL.getRed() - redChange, CONTROL.getGreen() - greenChange, CONTROL.getBlue() - blueChange );
        } else {
            return new Color( BLINKER.getRed() + redChange, BLINKER.getGreen() + greenChange, BLINKER.getBlue() + blueChange );
        }
    }

    public void paintComponent( Graphics g ) {
        Dimension size = getSize();
        g.setColor( getNewBackground() );
        g.fillRect( 0, 0, size.width, size.height );
    }

}
