// Stand-in for the Swing animation library that no registry serves, written from the program's calls.
package de.anormalmedia.vividswinganimations.runner;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Timer;

import de.anormalmedia.vividswinganimations.bounds.BoundsAnimation;

/**
 * Runs its animations side by side on the event dispatch thread until the longest has ended or the
 * runner is cancelled.
 */
public class DefaultAnimationRunner {

    private final List<BoundsAnimation> animations = new ArrayList<>();

    private Timer timer;

    /**
     * @param animation an animation to run
     */
    public void addAnimation( BoundsAnimation animation ) {
        animations.add( animation );
    }

    /**
     * Starts the animations.
     */
    public void start() {
        long begin = System.currentTimeMillis();
        timer = new Timer( 15, null );
        timer.addActionListener( e -> {
            long elapsed = System.currentTimeMillis() - begin;
            boolean running = false;
            for( BoundsAnimation animation : animations ) {
                float fraction = animation.getDuration() <= 0 ? 1 : Math.min( 1, elapsed / (float)animation.getDuration() );
                animation.animate( fraction );
                running |= fraction < 1;
            }
            if( !running ) {
                timer.stop();
            }
        } );
        timer.start();
    }

    /**
     * Stops the animations where they are.
     */
    public void cancel() {
        if( timer != null ) {
            timer.stop();
        }
    }
}
