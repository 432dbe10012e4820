package com.inet.helpdesk.plugins.forms.client.data.config;

import com.inet.annotations.JsonData;
import com.inet.field.fieldtypes.FieldOperator;
import com.inet.helpdesk.plugins.forms.client.data.model.ActionDescription;
import com.inet.helpdesk.plugins.forms.client.data.model.FormDetailsDescription;

import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Container for the {@link FormDetailsDescription} and all available fields.
 */
@JsonData
public class LoadFormDetailsResponse
{
    /**
     * May be null, as the constructor marks it Nullable.
     */
    private FormDetailsDescription form;

    private List<AvailableFieldDescription> ticketFields;

    private List<AvailableFieldDescription> standardFields;

    private List<AvailableFieldDescription> uiFields;

    private List<ActionDescription> availableActions;

    private Map<String, List<FieldOperator>> possibleOperatorMap;

    private Map<FieldOperator, String> operatorDisplayNames;

    /**
     * Per the constructor doc, this is shown for a new form.
     */
    private String initialError;

    @SuppressWarnings( "unused" )
    private LoadFormDetailsResponse()
    {
    }

    /**
     * @param form the form to be displayed and edited
     * @param ticketFields a list of all ticket-fields
     * @param standardFields a list of all standard-fields
     * @param uiFields a list of all ui-fields that can be used throughout all
     *            forms
     * @param initialError a string that should be displayed for a new form
     * @param availableActions a list of all actions that can be performed on a
     *            form
     * @param possibleOperatorMap possible operator mapping
     */
    public LoadFormDetailsResponse( @Nullable FormDetailsDescription form, List<AvailableFieldDescription> ticketFields,
            List<AvailableFieldDescription> standardFields, List<AvailableFieldDescription> uiFields, String initialError,
            List<ActionDescription> availableActions, Map<String, List<FieldOperator>> possibleOperatorMap,
            Map<FieldOperator, String> operatorDisplayNames )
    {
        this.form = form;
        this.ticketFields = ticketFields;
        this.standardFields = standardFields;
        this.uiFields = uiFields;
        this.initialError = initialError;
        this.availableActions = availableActions;
        this.possibleOperatorMap = possibleOperatorMap;
        this.operatorDisplayNames = operatorDisplayNames;
    }

    /**
     * @return a list of all available actions to be used
     */
    public List<ActionDescription> getAvailableActions()
    {
        return availableActions;
    }

}
