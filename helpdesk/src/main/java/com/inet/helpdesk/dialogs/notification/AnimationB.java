/*
 * Draws a static frame of twenty nested one-pixel rectangles shading from the control colour
 * toward the blinker colour, then fills the inside. It never calls requestPainting, so
 * setAnimationState starts no thread for it.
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
public class AnimationB extends AnimationPanel {

    private static final long serialVersionUID = 1L;

    private static int STEPS = 30;// wie viele Positionen soll der Blinker nutzen

    private int counter = 0;

    private static Color BLINKER = UIManager.getColor( "Tree.selectionBorderColor" );

    private static Color CONTROL = UIManager.getColor( "control" );

    private int redDif = CONTROL.getRed() - BLINKER.getRed();

    private int greenDif = CONTROL.getGreen() - BLINKER.getGreen();

    private int blueDif = CONTROL.getBlue() - BLINKER.getBlue();

    private Color getNewBackground() {
        counter++;
        int change = counter % STEPS;// Farbabstufung der Hintergrundfarbe
        int blueChange = ( ( blueDif * change ) / STEPS );
        int redChange = ( ( redDif * change ) / STEPS );
        int greenChange = ( ( greenDif * change ) / STEPS );
        return new Color( CONTROL.getRed() - redChange, CONTROL.getGreen() - greenChange, CONTROL.getBlue() - blueChange );
    }

    public void paintComponent( Graphics g ) {
        super.paintComponent( g );
        // Resetting the counter each paint yields the same gradient every time: ring i gets change
        // i+1 of 30, the outermost ring 1/30 of the way to the blinker and the innermost 20/30.
        counter = 0;
        Dimension size = getSize();
        for ( int i = 0; i < 20; i++ ) {
            g.setColor( getNewBackground() );
            g.drawRect( i, i, size.width - 2 * i, size.height - 2 * i );
        }
        // The interior takes the last ring's colour and starts at offset 20, right inside the
        // twentieth ring.
        g.fillRect( 20, 20, size.width - 40 + 1, size.height - 40 + 1 );
    }

}
