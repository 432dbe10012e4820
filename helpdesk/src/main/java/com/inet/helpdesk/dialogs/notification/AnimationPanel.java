package com.inet.helpdesk.dialogs.notification;

import com.inet.helpdesk.components.editor.SimpleEditor;

import inet.HelpDeskClient;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;

/**
 * Basisklasse für alle Animationen in den Notifications-Fenstern.
 * 
 * @see com.inet.helpdesk.dialogs.notification.AnimationB
 * 
 */
public class AnimationPanel extends JPanel implements Runnable {

    private static final long serialVersionUID = 1L;

    private volatile boolean animationRunning = false;

    private volatile int animationGeneration;

    private boolean paintingNeeded = false;

    private HelpDeskClient instanz;

    /**
     * Konstruktor ohne Parameter, mit leerem Rand
     */
    public AnimationPanel() {
        // The 20-pixel empty border keeps the added components clear of the area that AnimationB
        // paints with its 20 rings.
        super( new BorderLayout() );
        int randbreite = 20;
        setBorder( new EmptyBorder( randbreite, randbreite, randbreite, randbreite ) );
    }

    public void setInstanz( HelpDeskClient instanz ) {
        this.instanz = instanz;
    }

    /**
     * Setzt den Editor, welcher den Animationsbereich ausfüllt.
     * 
     * @param showEditor
     */
    protected void setEditor( SimpleEditor showEditor ) {
        add( "Center", showEditor );
    }

    protected void requestPainting() {
        paintingNeeded = true;
    }

    /**
     * Sorgt für das Starten und Stoppen der Animationsroutine. Sollte aufgerufen werden, wenn der Animationsbereich
     * angezeigt oder verborgen wird.
     * 
     * @param b
     *            Bei True wird die Animation gestartet, bei False gestoppt.
     */
    protected void setAnimationState( boolean b ) {
        // Only a change of state acts, so a repeated start launches no second thread. A start
        // launches a thread only after requestPainting, and setInstanz must have been called
        // first.
        if ( b != animationRunning ) {
            animationRunning = b;
            if ( animationRunning && paintingNeeded ) {
                animationGeneration++;
                instanz.startThread( this );
            }
        }
    }

    /**
     * The flag is checked once per 70 ms tick, so a stop takes effect after the current sleep. Any
     * exception, including an interrupt, ends the loop silently.
     */
    public void run() {
        int generation = animationGeneration;
        try {
            while ( animationRunning && generation == animationGeneration ) {
                Thread.sleep( 70 );
                newPaintAction();
            }
        } catch ( Exception e ) {
        }
    }

    /**
     * This hook runs once per tick. The default does nothing.
     */
    protected void newPaintAction() {
    }

}
