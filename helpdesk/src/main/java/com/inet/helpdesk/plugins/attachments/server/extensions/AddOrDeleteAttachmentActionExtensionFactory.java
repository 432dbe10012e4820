/*
 * Keeps the ticket's attachments attribute in line with attachment changes. The factory returns an
 * extension only for the manual add-attachment action and the delete-attachment action. That
 * extension, and AddAttachmentsTicketActionExtension, both call the static
 * updateAttachmentFlagForBundle. Adding sets the flag at once. Removing queries
 * TicketAttachmentProvider and clears the flag only when no non-embedded attachment remains. For
 * an existing ticket that is a slave in a bundle, the same change is queued on the bundle master
 * through the parent model.
 */
package com.inet.helpdesk.plugins.attachments.server.extensions;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.plugins.attachments.server.api.TicketAttachmentProvider;
import com.inet.helpdesk.plugins.attachments.shared.BooleanMatcher;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.plugin.ServerPluginManager;

import java.util.Optional;

/**
 * Extension factory for extending ticket actions with attachment adding/removing information.
 */
public class AddOrDeleteAttachmentActionExtensionFactory implements TicketActionExtensionFactory  {


  @Override
  public TicketActionExtension createIfApplicable(OperationChangedTicket ticket, ActionVO action,
                                                  ExtensionArguments arguments, MutableReaStepData reaStepData)
  {

    if (action.getId() == Actions.AKTION_ANLAGE_MANUELL_HINZUGEFUEGT) {
      return new AddOrDeleteAttachmentActionExtension(true);
    }
    else if(action.getId() == Actions.AKTION_ANLAGE_LOESCHEN) {
      return new AddOrDeleteAttachmentActionExtension(false);
    }

    return null;
  }

  /**
   * (Without knowledge about the action that added or removed the attachment)<br/>
   * Sets the attachments flag in field <code>newTicketAttributes</code> of the
   * passed ticket according to the remaining attachments.
   *
   * @see Tickets#ATTRIBUTE_ATTACHMENTS
   */
  public static void updateAttachmentFlagForBundle(boolean addedAttachmentElseRemoved, OperationChangedTicket ticket)
  {
    Optional<TicketVO> oldTicket = ticket.getOldTicket();
    // The isNew check comes first, so oldTicket.get() is not reached for new tickets. For an
    // existing ticket an empty old ticket would make get() throw.
    boolean isBundleSlaveAffected = !ticket.isNew() && oldTicket.get().isSlaveInBundle();

    if(addedAttachmentElseRemoved) {
      // Adding needs no lookup, because any added attachment makes the flag true.
      ticket.getNewTicketAttributes().put(Tickets.ATTRIBUTE_ATTACHMENTS, true);
      if(isBundleSlaveAffected) {
        //same information for bundle master
        ticket.getParentModel().changeExistingTicket(oldTicket.get().getBundleID())
            .getNewTicketAttributes().put(Tickets.ATTRIBUTE_ATTACHMENTS, true);
      }
    } else {

      // ANY with ONLY_FALSE selects the non-embedded attachments, as the mail extension does, so
      // embedded images alone do not keep the flag set.
      boolean hasNoMoreAtts =
          ServerPluginManager.getInstance().getSingleInstance(TicketAttachmentProvider.class)
              .getAttachmentsForTicket(ticket.getTicketId(), ContextType.supporter)
              .getAttachments().getMatched(BooleanMatcher.ANY, BooleanMatcher.ONLY_FALSE)
              .isEmpty();
      if(hasNoMoreAtts) {
        ticket.getNewTicketAttributes().put(Tickets.ATTRIBUTE_ATTACHMENTS, false);

        // The master is checked only after the slave has none left. While the slave still has
        // attachments, the master's flag is not touched.
        if(isBundleSlaveAffected) {
          //check if bundle master has any other non-embedded remaining attachments
          boolean bundleMasterHasNoMoreAtts = ServerPluginManager.getInstance()
              .getSingleInstance(TicketAttachmentProvider.class)
              .getAttachmentsForTicket(oldTicket.get().getBundleID(), ContextType.supporter)
              .getAttachments()
              .getMatched(BooleanMatcher.ANY, BooleanMatcher.ONLY_FALSE)
              .isEmpty();
          // The master is cleared only when it has no non-embedded attachments of its own either.
          if(bundleMasterHasNoMoreAtts) {
            ticket.getParentModel().changeExistingTicket(oldTicket.get().getBundleID())
                .getNewTicketAttributes().put(Tickets.ATTRIBUTE_ATTACHMENTS, false);
          }
        }
      }
    }
  }

  /**
   * Extension that sets a flag in the {@link OperationChangedTicket}
   */
  public class AddOrDeleteAttachmentActionExtension implements TicketActionExtension {
    
    /**
     * True for the add action and false for delete, as chosen by the factory.
     */
    private final boolean addedAttachmentElseRemoved;

    public AddOrDeleteAttachmentActionExtension(boolean addedAttachmentElseRemoved) {
      this.addedAttachmentElseRemoved = addedAttachmentElseRemoved;
    }

    @Override
    public void extendTicketAction(ActionVO action, OperationChangedTicket ticket,
                                   OperationNewReaStep reaStep, TicketSubOperations operations)
    {
      updateAttachmentFlagForBundle(addedAttachmentElseRemoved, ticket);
    }
}
}
