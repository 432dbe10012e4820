/*
 * Provides an edit-step-text action extension that applies only when no plugin named "attachments"
 * is loaded and the action id is -22. The returned extension reads the step id and new content
 * from EXTARG_CHANGED_REA_STEP when it is built. Later, in extendTicketAction, it swaps that
 * step's text on the changed ticket.
 */
package com.inet.helpdesk.core.ticketmanager.extension;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.plugin.ServerPluginManager;

/**
 * If the attachments plugin is not loaded, this extension enables editing the text of a step.
 */
public class UpdateReaStepTextExtensionFactory implements TicketActionExtensionFactory
{

  @Override
  public TicketActionExtension createIfApplicable( OperationChangedTicket newTicket,
                                                   ActionVO action,
                                                   ExtensionArguments arguments,
                                                   MutableReaStepData reaStepData )
  {
    // The plugin check comes first, so while "attachments" is loaded this factory returns null for
    // every action, including -22.
    if( ServerPluginManager.getInstance().isPluginLoaded( "attachments" ) )
    {
      return null;
    }
    // -22 = edit step text action
    if( action.getId() == -22 )
    {
      // Building the extension can throw IllegalArgumentException when the step argument is
      // absent, so a missing argument fails here rather than when the action runs.
      return new UpdateReaStepTextExtension( arguments );
    }
    return null;
  }

  /**
   * Implementation of an extension which changes the reastep text.
   */
  public static class UpdateReaStepTextExtension implements TicketActionExtension
  {

    protected final int stepId;

    protected final MutableReaStepText newText;

    /**
     * @param arguments the arguments, must contain {@link ExtensionArguments#EXTARG_CHANGED_REA_STEP}
     */
    public UpdateReaStepTextExtension( ExtensionArguments arguments )
    {
      ExtensionArguments.EditReastepTextActionExtensionData editReastepTextActionExtensionData = arguments.get( ExtensionArguments.EXTARG_CHANGED_REA_STEP );
      // The missing argument is rejected right away; otherwise the final fields below could never
      // be set from it.
      if( editReastepTextActionExtensionData == null )
      {
        throw new IllegalArgumentException( "When editing a reaStep, the extension argument ExtensionArguments.EXTARG_CHANGED_REA_STEP must be specified." );
      }
      this.stepId = editReastepTextActionExtensionData.getChangedReaStepID();
      this.newText = MutableReaStepText.of( editReastepTextActionExtensionData.getChangeReaStepContent() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void extendTicketAction( ActionVO voAction,
                                    OperationChangedTicket changedTicket,
                                    OperationNewReaStep newReaStep,
                                    TicketSubOperations context )
    {
      // Only the step id and text captured in the constructor are used; voAction, newReaStep and
      // context are ignored.
      changedTicket.changeReaStep( this.stepId, newText );
    }

  }

}
