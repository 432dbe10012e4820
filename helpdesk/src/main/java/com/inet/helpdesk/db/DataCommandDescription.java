/*
 * Parses a control string of the form connection;command;flag into a connection name, a command
 * name and write or multi flags, and returns null for null or empty input.
 */
package com.inet.helpdesk.db;

/**
 * Hilfsklasse, um Steuerungsangaben für kommandos auf das Format Datenbankname;Kommando;(write/multi) zu trimmen
 */
public class DataCommandDescription {

    /**
     * Used when the string has no connection prefix or starts with ';'.
     */
    private String connectionName = "HDS";

    private String commandName;

    private boolean write = false;

    private boolean multi = false;

    public static DataCommandDescription getDescription(String command) {
        DataCommandDescription description = null;
        if (command != null && command.length() > 0) {
            description = new DataCommandDescription();
            int pos = command.indexOf(';');
            if (pos > -1) {
                // A leading ';' keeps the default, so ";Tickets" gives connection HDS and command
                // Tickets.
                if (pos > 0) {
                    description.connectionName = command.substring(0, pos);
                }
                if (command.lastIndexOf(';') > pos) {
                    // Both flags are read case-insensitively from the end of the whole string.
                    // "DB;Tickets;Editable" gives write true and command Tickets. With more
                    // semicolons, the command spans from the first to the last one, so
                    // "DB;a;b;multi" gives "a;b".
                    description.write = command.toLowerCase().endsWith("editable");
                    description.multi = command.toLowerCase().endsWith("multi");
                    description.commandName = command.substring(pos + 1, command.lastIndexOf(';'));
                } else {
                    description.commandName = command.substring(pos + 1);
                }
            } else {
                description.commandName = command;
            }
        }
        return description;
    }

    /**
     * @return Returns the connectionName.
     */
    protected String getConnectionName() {
        return connectionName;
    }

    protected String getCommandName() {
        return commandName;
    }

    /**
     * @return Returns the multi.
     */
    public boolean isMultiValue() {
        return multi;
    }

    /**
     * @return Returns the write.
     */
    public boolean isWriteable() {
        return write;
    }
}
