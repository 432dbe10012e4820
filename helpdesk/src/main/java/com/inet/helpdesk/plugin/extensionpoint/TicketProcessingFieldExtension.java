package com.inet.helpdesk.plugin.extensionpoint;

import com.inet.helpdesk.plugin.extensionpoint.abstracts.FieldExtension;

/**
 * A data field that a plugin adds to the ticket processing dialog of the client.
 */
public class TicketProcessingFieldExtension extends FieldExtension {

    private static final long serialVersionUID = 1L;

    /**
     * @param extensionID the id of the extension
     * @param labelText the label of the field
     * @param dbColumnName the column of the field, "table.column"
     * @param componentType the type of the component
     * @param defaultComponentState the state of the component
     */
    public TicketProcessingFieldExtension( String extensionID, String labelText, String dbColumnName, int componentType, int defaultComponentState ) {
        super( extensionID, labelText, dbColumnName, componentType, defaultComponentState );
    }
}
