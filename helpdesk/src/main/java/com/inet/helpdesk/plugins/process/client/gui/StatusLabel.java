package com.inet.helpdesk.plugins.process.client.gui;

import com.inet.helpdesk.plugins.process.client.ProcessUtils;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Functional subclass of JLabel.
 */
public class StatusLabel extends JLabel {

    private volatile int messageId;

    /**
     * Status-Label Type
     */
    public enum Type {
        /**
         * Information Type. The Message is displayed with also an "info" icon.
         */
        INFO,
        /**
         * Error Type. The Message is displayed with also an "error" icon.
         */
        ERROR,
        /**
         * Warning Type. The Message is displayed with an "warning" icon.
         */
        WARNING,
        /**
         * Text Type. The Message is only text, no icon is displayed.
         */
        TEXT;

        /**
         * Returns the icon for this type.
         *
         * @return null or the icon.
         */
        Icon getIcon() {
            // TEXT and any other case return null, which also removes an icon left over from a
            // previous message.
            switch( this ) {
                case INFO:
                    return ProcessUtils.getImageIcon( "info_14.png" );
                case ERROR:
                    return ProcessUtils.getImageIcon( "error_14.png" );
                case WARNING:
                    return ProcessUtils.getImageIcon( "warning_14.png" );
                case TEXT:
                default:
                    return null;
            }
        }
    }

    public StatusLabel() {
        // A 2-pixel left inset separates the icon or text from the label edge.
        setBorder( BorderFactory.createEmptyBorder( 0, 2, 0, 0 ) );
    }

    /**
     * Show a new text message without an icon. The message will not disappear automatically.
     *
     * @param message to show
     */
    public void setMessage( String message ) {
        // A showTime of 0 means no timer is started, so the text stays until it is replaced.
        setMessage( message, Type.TEXT, 0, null );
    }

    /**
     * Show a new message. The message is displayed with the icon specific of the {@link Type}. The message will not
     * disappear automatically.
     *
     * @param message to show
     * @param type of the message
     */
    public void setMessage( String message, Type type ) {
        setMessage( message, type, 0, null );
    }
    /**
     * Show a new message. The message is displayed with the icon specific of the {@link Type}. The message will
     * disappear automatically after the specified time, if given.
     *
     * @param message to show
     * @param type of the message
     * @param showTime the time till the message is hide in seconds
     * @param task the optional task to run, when hide (e.g. to show another message) or null
     */
    public void setMessage( String message, Type type, final int showTime, final Runnable task ) {
        setText( message );
        setIcon( type.getIcon() );
        final int id = ++messageId;
        // A showTime of zero or less keeps the message until the next setMessage or clear.
        if( showTime > 0 ) {
            Thread th = new Thread( "StatusLabel" ) {
                @Override
                public void run() {
                    try {
                        // Seconds are converted to milliseconds in int arithmetic. Above about
                        // 2,147,483 seconds the product overflows to a negative value, and sleep
                        // then throws IllegalArgumentException.
                        Thread.sleep( showTime * 1000 );
                    } catch( InterruptedException e ) {
                        // ignore
                    }
                    // The label is cleared or the task is run on the event dispatch thread, but only
                    // if no newer message was set meanwhile.
                    SwingUtilities.invokeLater( new Runnable() {
                        @Override
                        public void run() {
                            if( id != messageId ) {
                                return;
                            }
                            if( task == null ) {
                                clear();
                            } else {
                                task.run();
                            }
                        }
                    } );
                }
            };
            // Each timed message starts its own low-priority thread, so overlapping calls run
            // independent timers.
            th.setPriority( Thread.MIN_PRIORITY );
            th.start();
        }
    }

    /**
     * Clear the label.
     */
    public void clear() {
        // Clearing uses the TEXT type, so both the text and the icon are removed.
        setMessage( "" );
    }
}
