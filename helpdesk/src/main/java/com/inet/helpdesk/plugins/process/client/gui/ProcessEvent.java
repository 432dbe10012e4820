package com.inet.helpdesk.plugins.process.client.gui;

import javax.swing.event.ChangeEvent;

/**
 * A change in the process editor, with a name (such as "CHANGE_PROCESS_STATE") and a value as source.
 */
public class ProcessEvent extends ChangeEvent {

    private final String name;

    /**
     * Creates an event without value; the name serves as source.
     * @param name the name of the event
     */
    public ProcessEvent( String name ) {
        super( name );
        this.name = name;
    }

    /**
     * Creates an event.
     * @param name the name of the event
     * @param value the value, for example a Boolean or an Integer
     */
    public ProcessEvent( String name, Object value ) {
        super( value );
        this.name = name;
    }

    /**
     * @return the name of the event
     */
    public String getName() {
        return name;
    }
}
