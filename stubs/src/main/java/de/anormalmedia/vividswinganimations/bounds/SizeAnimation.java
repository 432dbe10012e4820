// Stand-in for the Swing animation library that no registry serves, written from the program's calls.
package de.anormalmedia.vividswinganimations.bounds;

import java.awt.Component;
import java.awt.Rectangle;

/**
 * Resizes a component to the target size over the duration; its location stays.
 */
public class SizeAnimation extends BoundsAnimation {

    /**
     * @param component the component to animate
     * @param width the width at the end
     * @param height the height at the end
     */
    public SizeAnimation( Component component, int width, int height ) {
        super( component, new Rectangle( 0, 0, width, height ) );
    }

    @Override
    protected Rectangle getTarget() {
        Rectangle target = super.getTarget();
        return new Rectangle( getComponent().getLocation(), target.getSize() );
    }
}
