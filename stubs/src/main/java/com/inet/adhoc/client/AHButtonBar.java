// Stand-in for the platform's ad hoc reporting, written from the program's calls; not the maker's code.
package com.inet.adhoc.client;

import java.awt.FlowLayout;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;

/**
 * The buttons of the ad hoc wizard, by their action command.
 */
public class AHButtonBar extends JPanel {

    private static final long serialVersionUID = 1L;

    private static final String[] COMMANDS = { "ACTION_BACK", "ACTION_NEXT", "ACTION_FINISH", "ACTION_CANCEL" };

    private final Map<String, JButton> buttons = new LinkedHashMap<>();

    /**
     * @param showButtons true if the buttons show in this bar
     */
    public AHButtonBar( boolean showButtons ) {
        super( new FlowLayout( FlowLayout.RIGHT ) );
        String[] texts = { "< Back", "Next >", "Finish", "Cancel" };
        for( int i = 0; i < COMMANDS.length; i++ ) {
            JButton button = new JButton( texts[i] );
            button.setActionCommand( COMMANDS[i] );
            buttons.put( COMMANDS[i], button );
            if( showButtons ) {
                add( button );
            }
        }
    }

    /**
     * @param command the action command of a button
     * @return the button, or null
     */
    public JButton getButton( String command ) {
        return buttons.get( command );
    }

    /**
     * @param listener gets the actions of all buttons
     */
    public void setActionListener( ActionListener listener ) {
        for( JButton button : buttons.values() ) {
            for( ActionListener l : button.getActionListeners() ) {
                button.removeActionListener( l );
            }
            button.addActionListener( listener );
        }
    }
}
