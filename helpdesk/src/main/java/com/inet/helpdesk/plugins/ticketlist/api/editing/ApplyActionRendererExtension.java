package com.inet.helpdesk.plugins.ticketlist.api.editing;

import com.inet.annotations.InternalApi;
import com.inet.field.SelectOptionResult;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Allows to update the available action in a dialog which shows different actions to change multiple tickets. <br>
 * Actions are available if a renderer is added to the dialog. Renderers are registered in the {@link Action} definition
 * in the core. To register actions for same internal action ids this extension is possible. <br>
 * Attention: The execution of the action is done on client side. An update of available renderers needs to get handled
 * in the action dialog.
 */
@InternalApi
public interface ApplyActionRendererExtension
{
  /**
   * @return the priority of this {@link ServerPlugin} extension, 1000 by default
   */
  default int getPriority()
  {
    // Extensions that do not override this all share the same priority value.
    return 1000;
  }

  /**
   * @param rendererIds the ids that are used for the action. These should not be changed! But ids can be added if a
   *          specific additional field needs to rendered for this action.
   * @param action an {@link ActionVO}. This instance needs to get handles as if it was full filled e.g. everything
   *          needed for validation is filled. A modified renderer ids will be send to client. If something is removed
   *          from this object or the values changed ( this might result in serious bugs ) the client will not have
   *          this.
   * @param ticket ticket if a one result action is done
   * @return A list of ids for an information which action should rendered in the dialog.
   */
  public List<String> getUpdateRendererIds( List<String> rendererIds, @Nonnull ActionVO action, TicketVO ticket );

  /**
   * Prepare all data for the step. Does nothing by default.
   * 
   * @param stepData {@link MutableReaStepData}
   * @param stepText {@link MutableReaStepText}
   * @param extensionArgs The configuration of the property.
   * @param action the configured action. This action will be stored in database so if needed update it before
   *          registering.
   * @param values client values
   */
  default void prepareReastepActionData( MutableReaStepData stepData,
                                         MutableReaStepText stepText,
                                         ExtensionArguments extensionArgs,
                                         ActionVO action,
                                         Map<String, String> values )
  {
  }

  /**
   * Prepare all data for the step. Delegates to the variant without the validation flag by default.
   * 
   * @param stepData {@link MutableReaStepData}
   * @param stepText {@link MutableReaStepText}
   * @param extensionArgs The configuration of the property.
   * @param action the configured action. This action will be stored in database so if needed update it before
   *          registering.
   * @param values client values
   * @param validationRequired true if a validation is required
   */
  default void prepareReastepActionData( MutableReaStepData stepData,
                                         MutableReaStepText stepText,
                                         ExtensionArguments extensionArgs,
                                         ActionVO action,
                                         Map<String, String> values,
                                         boolean validationRequired )
  {
    // By default validationRequired is dropped and the five-argument variant runs. An extension
    // that only overrides that variant is still reached through this call.
    prepareReastepActionData( stepData, stepText, extensionArgs, action, values );
  }

  /**
   * Return fields the are changes by an action.
   * 
   * @param ticket the ticket the action is changing the field.
   * @param action the executed action
   * @return the fields whose property values need to change to the defined value before the action is executed. Or
   *         null.
   */
  default Map<TicketField<?>, String> getFieldsToChangeBeforeAction( TicketVO ticket, ActionVO action )
  {
    // Null means this extension has no fields to change before the action runs.
    return null;
  }

  /**
   * Return values that was used by this action.
   * 
   * @param ticket the ticket the action changes
   * @param action the executed action
   * @return the fields whose property values need to change. Or null.
   */
  default Map<String, String> getValuesOfFieldsToChangeBeforeAction( TicketVO ticket, ActionVO action )
  {
    // Null means this extension reports no values for this action.
    return null;
  }

  /**
   * Returns the initial properties for an action.
   * 
   * @param action the {@link ActionVO}
   * @param ticketVO {@link TicketVO}
   * @param stepId the id of the step
   * @param flag a flag of the action
   * @param stepText {@link ReaStepTextVO}
   * @param extensionArguments {@link ExtensionArguments} from the extension.
   * @return the initial properties or null
   */
  default Map<String, String> getInitialProperties( ActionVO action,
                                                    TicketVO ticketVO,
                                                    Integer stepId,
                                                    String flag,
                                                    ReaStepTextVO stepText,
                                                    ExtensionArguments extensionArguments )
  {
    // Null means this extension provides no initial properties for the action.
    return null;
  }

  /**
   * Handles the options for a select box for a field type select.
   *
   * @param fieldKey the fieldKey the select value is searched for
   * @param searchTerm the searched value
   * @param chunkSize amount of elements to load
   * @param currentSize current loaded count of elements
   * @param ticketIds tickets where the field is changed
   * @return the result or null
   */
  default SelectOptionResult getSelectOptions( String fieldKey,
                                               String searchTerm,
                                               int chunkSize,
                                               int currentSize,
                                               List<Integer> ticketIds )
  {
    // Null means this extension does not supply options for the given field key.
    return null;
  }

}
