package com.inet.helpdesk.shared.model.ticket;

/**
 * A step that is to be added to a ticket: its action and its text.
 */
public interface ReaStepDefinition {

    /**
     * @return the id of the action of the step
     */
    int getActionID();

    /**
     * @return the text of the step
     */
    String getDescription();
}
