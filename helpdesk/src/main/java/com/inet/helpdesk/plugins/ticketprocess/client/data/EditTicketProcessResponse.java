/*
 * Response for editing a ticket process: the process details plus the choices the editor offers,
 * namely action descriptions for several purposes, the ticket fields with their values as strings,
 * the operators possible per key and their display names. The constructor only stores the given
 * references.
 */
package com.inet.helpdesk.plugins.ticketprocess.client.data;

import com.inet.annotations.JsonData;
import com.inet.field.fieldtypes.FieldOperator;
import com.inet.helpdesk.plugins.ticketlist.api.data.ActionDescription;
import com.inet.helpdesk.plugins.ticketlist.api.editing.FieldEditDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class represents the response of the edit ticket process request.
 */
@JsonData
public class EditTicketProcessResponse {

    private ProcessDetailsDescription process;

    private List<ActionDescription> actionsForTransitions;

    private List<ActionDescription> actionsForAutoTransitions;

    private List<ActionDescription> actionsAllowedInActivity;

    private List<ActionDescription> actionsForClosingParallelTickets;

    /**
     * Declared as ArrayList and HashMap rather than as interfaces, so callers must pass those
     * concrete types.
     */
    private ArrayList<FieldEditDescription> ticketFields;

    private HashMap<String, String> ticketFieldValues;

    private List<ActionDescription> defaultAllowedActions;

    /**
     * Maps a string key to the set of FieldOperator values allowed for it; operatorDisplayNames
     * supplies a label per operator.
     */
    private Map<String, Set<FieldOperator>> possibleOperatorMap;

    private Map<FieldOperator, String> operatorDisplayNames;

    /**
     * Constructor
     *
     * @param process      the process to edit
     * @param ticketFields the ticket fields
     */
    public EditTicketProcessResponse( ProcessDetailsDescription process, List<ActionDescription> actionsForTransitions, List<ActionDescription> actionsForAutoTransitions, List<ActionDescription> actionsAllowedInActivity, List<ActionDescription> actionsForClosingParallelTickets, ArrayList<FieldEditDescription> ticketFields, HashMap<String, String> ticketFieldValues, List<ActionDescription> defaultAllowedActions, Map<String, Set<FieldOperator>> possibleOperatorMap, Map<FieldOperator, String> operatorDisplayNames )
    {
        this.process = process;
        this.actionsForTransitions = actionsForTransitions;
        this.actionsForAutoTransitions = actionsForAutoTransitions;
        this.actionsAllowedInActivity = actionsAllowedInActivity;
        this.actionsForClosingParallelTickets = actionsForClosingParallelTickets;
        this.ticketFields = ticketFields;
        this.ticketFieldValues = ticketFieldValues;
        this.defaultAllowedActions = defaultAllowedActions;
        this.possibleOperatorMap = possibleOperatorMap;
        this.operatorDisplayNames = operatorDisplayNames;
    }

}
