package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.plugin.extensionpoint.abstracts.TableColumnExtension;

/**
 * A column that a plugin adds to the ticket overview of the client.
 */
public class TicketOverviewColumnExtension extends TableColumnExtension {

    private static final long serialVersionUID = 1L;

    /**
     * @param extensionID the id of the extension
     * @param extensionClass the name of the class of the column
     * @param headerDisplayString the header text
     * @param headerImageName the header image, or null
     */
    public TicketOverviewColumnExtension( String extensionID, String extensionClass, String headerDisplayString, String headerImageName ) {
        super( extensionID, extensionClass, headerDisplayString, headerImageName );
    }
}
