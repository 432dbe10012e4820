package com.inet.helpdesk.core.ticketmanager.fields;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;

import java.util.List;
import java.util.Map;

/**
 * Checks mandatory-field settings against a ticket before an action or a data update is applied.
 * Every check returns a map from field to data type name, and each one has a variant that also
 * takes ExtensionArguments.
 */
public interface MandatoryFieldsManager
{
    /**
     * Get the stored Settings
     * 
     * @return list with the MandatoryFieldVOs
     */
    List<MandatoryFieldVO> getMandatoryFieldSettings();

    /**
     * Check if the preset ticketVO and actionVO fit the setting, specify datetime, if past is not allowed, link to
     * action-dialog (findExtensionArguments)
     * 
     * @param ticket vo
     * @param action vo
     * @return Map with FieldName and DataType of fields to change
     */
    Map<TicketField<?>, String> getInfoAboutFieldsToChangeBeforeAction( TicketVO ticket, ActionVO action );

    /**
     * Check if the preset ticketVO and actionVO fit the setting, specify datetime, if past is not allowed, link to
     * action-dialog (validateExtensionArguments)
     * 
     * @param ticket vo
     * @param action vo
     * @param extensionArguments of ticketVO
     * @return Map with FieldName and DataType of fields to change
     */
    Map<TicketField<?>, String> getInfoAboutFieldsToChangeBeforeActionWithExtArgs( TicketVO ticket, ActionVO action,
            ExtensionArguments extensionArguments );

    /**
     * This method is used to check if a ticketData object contains changes for attributes that are marked as mandatory
     * fields in order to notify the user should these changes be applied.
     *
     * @param ticketData to check
     * @param ticket
     * @return a map of changed attributes that are mandatory fields in the settings while the changes have not been
     *         preset
     */
    Map<TicketField<?>, String> getInfoAboutFieldsToChangeBeforeUpdateTicketData( TicketVO ticket, MutableTicketData ticketData );

    /**
     * This method is used to check if a ticketData object contains changes for attributes that are marked as mandatory
     * fields in order to notify the user should these changes be applied.
     *
     * @param ticketData to check
     * @param extensionArguments
     * @param ticket
     * @return a map of changed attributes that are mandatory fields in the settings while the changes have not been
     *         preset
     */
    Map<TicketField<?>, String> getInfoAboutFieldsToChangeBeforeUpdateTicketDataWithExtArgs( TicketVO ticket,
            MutableTicketData ticketData,
            ExtensionArguments extensionArguments );

}
