// Stand-in for the platform's ad hoc reporting, written from the program's calls; not the maker's code.
package com.inet.adhoc.client.config.defaultconfig;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * Shows the messages of the ad hoc client in message boxes.
 */
public class DefaultMessageAdapter {

    /**
     * @param parent the parent of the box
     * @param title the title, or null for a default
     * @param message the message
     * @param stacktrace the failure, or null
     * @param type 0 for an error, 1 for an information
     */
    public void showMessage( Component parent, String title, String message, Throwable stacktrace, int type ) {
        if( stacktrace != null ) {
            stacktrace.printStackTrace();
        }
        int kind = type == 0 ? JOptionPane.ERROR_MESSAGE : JOptionPane.INFORMATION_MESSAGE;
        String text = message != null ? message : stacktrace != null ? stacktrace.toString() : "";
        JOptionPane.showMessageDialog( parent, text, title == null ? ( type == 0 ? "Error" : "Information" ) : title, kind );
    }
}
