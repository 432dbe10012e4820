// Stand-in for the Swing animation library that no registry serves, written from the program's calls.
package de.anormalmedia.vividswinganimations.bounds;

import java.awt.Component;
import java.awt.Rectangle;

/**
 * Moves and resizes a component from its bounds at the start to the target bounds, over the duration.
 */
public class BoundsAnimation {

    private final Component component;

    private final Rectangle target;

    private Rectangle start;

    private long duration = 250;

    /**
     * @param component the component to animate
     * @param target the bounds at the end
     */
    public BoundsAnimation( Component component, Rectangle target ) {
        this.component = component;
        this.target = new Rectangle( target );
    }

    /**
     * @param duration the time in milliseconds
     */
    public void setDuration( long duration ) {
        this.duration = duration;
    }

    /**
     * @return the time in milliseconds
     */
    public long getDuration() {
        return duration;
    }

    /**
     * @return the component
     */
    protected Component getComponent() {
        return component;
    }

    /**
     * @return the bounds at the end
     */
    protected Rectangle getTarget() {
        return target;
    }

    /**
     * Sets the bounds for a fraction of the duration.
     * @param fraction from 0 (start) to 1 (end)
     */
    public void animate( float fraction ) {
        if( start == null ) {
            start = component.getBounds();
        }
        Rectangle end = getTarget();
        component.setBounds( step( start.x, end.x, fraction ), step( start.y, end.y, fraction ), step( start.width, end.width, fraction ), step( start.height, end.height, fraction ) );
    }

    private static int step( int from, int to, float fraction ) {
        return Math.round( from + (to - from) * fraction );
    }
}
