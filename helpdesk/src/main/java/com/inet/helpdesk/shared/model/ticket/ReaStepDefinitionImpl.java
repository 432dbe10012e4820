package com.inet.helpdesk.shared.model.ticket;

import java.io.Serializable;

/**
 * A step that is to be added to a ticket: its action and its text.
 */
public class ReaStepDefinitionImpl implements ReaStepDefinition, Serializable {

    private static final long serialVersionUID = 1L;

    private final int         actionID;

    private final String      description;

    /**
     * @param actionID the id of the action of the step
     * @param description the text of the step
     */
    public ReaStepDefinitionImpl( int actionID, String description ) {
        this.actionID = actionID;
        this.description = description;
    }

    @Override
    public int getActionID() {
        return actionID;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
