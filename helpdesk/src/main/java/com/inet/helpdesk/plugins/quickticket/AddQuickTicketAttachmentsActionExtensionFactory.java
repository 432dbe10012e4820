/*
 * Copies chosen attachments from a quick ticket onto a ticket step, either when an action runs or
 * when a ticket is created. The factory reads the attachment-name data from the extension
 * arguments. It pairs that data with the quick ticket ID taken from the apply-quick-ticket
 * arguments and returns an extension object. Both hooks of that object call the same static
 * method. That method turns each name into a source key and hands all keys to the attachment
 * duplicator plugin. The data class keeps its own non-empty copy of the names and compares
 * instances by that set.
 */
package com.inet.helpdesk.plugins.quickticket;

import com.inet.annotations.JsonData;
import com.inet.error.PersistenceException;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.CreateTicketExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.plugins.attachments.server.AttachmentDuplicator;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;
import com.inet.plugin.ServerPluginManager;

import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public class AddQuickTicketAttachmentsActionExtensionFactory implements TicketActionExtensionFactory
{

  /**
   * Scope: ticket<br>
   * The extension data are used to be added quick ticket
   */
  public static final ExtensionArguments.ExtArg<AddQuickTicketAttachmentsExtensionData> EXTARG_QT_ATT_NAMES = new ExtensionArguments.JsonizableAndImmutableExtArg<>( "quickticketextension.attachments",
                                                                                                                                                                     AddQuickTicketAttachmentsExtensionData.class );


  /**
   * {@inheritDoc}
   */
  @Override
  public TicketActionExtension createIfApplicable( OperationChangedTicket ticket,
                                                   ActionVO action,
                                                   ExtensionArguments arguments,
                                                   MutableReaStepData reaStepData )
  {
    // When no attachment names were passed, null is returned and the action runs without this
    // extension; the quick ticket ID is only required once names are present.
    AddQuickTicketAttachmentsExtensionData extData = arguments.get( EXTARG_QT_ATT_NAMES );
    if( extData != null )
    {
      ApplyQuickTicketActionExtensionFactory.ApplyQuickTicketActionExtensionData applyQuickTicketActionExtData = arguments.get( ApplyQuickTicketActionExtensionFactory.EXTARG_APPLY_QUICK_TICKET_DATA );
      // Names alone cannot be tied to a source quick ticket, so their presence without the
      // apply-quick-ticket data is treated as a caller error instead of being skipped.
      if( applyQuickTicketActionExtData == null )
      {
        throw new IllegalStateException( "extension can not be created if part of required data is missing" );
      }

      return new AddQuickTicketAttachmentsActionExtension( applyQuickTicketActionExtData.getQuickTicketIntID(),
                                                           extData );
    }
    return null;
  }

  /**
   * Extension data to trigger the adding of quick ticket attachments
   *
   */
  @JsonData
  public static class AddQuickTicketAttachmentsExtensionData
  {

    /**
     * hidden constructor for serialization
     */
    private AddQuickTicketAttachmentsExtensionData()
    {
      //only serialization
    }

    /**
     * @param attachmentNames the names of the quick ticket attachments, must not be null or empty
     */
    public AddQuickTicketAttachmentsExtensionData( Set<String> attachmentNames )
    {
      // Null and empty sets are both rejected here, so any instance built through this constructor
      // always has at least one name.
      if( attachmentNames == null )
      {
        throw new IllegalArgumentException( "set of attachment names must not be null" );
      }
      if( attachmentNames.isEmpty() )
      {
        throw new IllegalArgumentException( "set of attachment names must not be empty" );
      }
      // The names are copied into a new set, so later changes to the caller's set do not alter the
      // stored names.
      this.attachmentNames = new HashSet<>( attachmentNames );
    }

    /**
     * The attachment names to be added
     */
    private Set<String> attachmentNames;

    /**
     * @return the attachmentNames
     */
    public Set<String> getAttachmentNames()
    {
      // Returns a read-only view, so callers cannot add or remove stored names through the getter.
      return Collections.unmodifiableSet( attachmentNames );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
      final int prime = 31;
      int result = 1;
      // The hash depends only on the name set, which keeps it consistent with equals; for example,
      // a null set gives 31 * 1 + 0 = 31.
      result = prime * result + ( attachmentNames == null ? 0 : attachmentNames.hashCode() );
      return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
      if( this == obj )
      {
        return true;
      }
      if( obj == null )
      {
        return false;
      }
      if( getClass() != obj.getClass() )
      {
        return false;
      }
      AddQuickTicketAttachmentsExtensionData other = (AddQuickTicketAttachmentsExtensionData)obj;
      // Two instances whose sets are both null compare as equal; otherwise the sets are compared
      // element by element through Set.equals.
      if( attachmentNames == null )
      {
        if( other.attachmentNames != null )
        {
          return false;
        }
      }
      else if( !attachmentNames.equals( other.attachmentNames ) )
      {
        return false;
      }
      return true;
    }

  }

  /**
   * Serves both as an action extension and as a create-ticket extension, and both hooks forward
   * the same stored quick ticket ID and names.
   */
  public static class AddQuickTicketAttachmentsActionExtension implements TicketActionExtension, CreateTicketExtension
  {
    /**
     * ID of the quick ticket whose attachments are the copy source.
     */
    private int quickTicketIntID;

    /**
     * Names of the quick ticket attachments to copy.
     */
    private AddQuickTicketAttachmentsExtensionData extData;

    /**
     * @param quickTicketIntID
     * @param extData
     */
    public AddQuickTicketAttachmentsActionExtension( int quickTicketIntID,
                                                     @Nonnull AddQuickTicketAttachmentsExtensionData extData )
    {

      this.quickTicketIntID = quickTicketIntID;
      this.extData = extData;
    }

    /**
     * @see com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension#extendTicketAction(com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO , com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket, com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep,
     *      com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations)
     */
    @Override
    public void extendTicketAction( ActionVO action,
                                    OperationChangedTicket ticket,
                                    OperationNewReaStep reaStep,
                                    TicketSubOperations operations )
    {
      // Targets the step that this action is adding to the existing ticket.
      addQuickTicketAttachments( ticket.getTicketId(), reaStep.getReaStepId(), this.quickTicketIntID, this.extData );
    }

    /**
     * @see com.inet.helpdesk.core.ticketmanager.extension.CreateTicketExtension#beforeCreate(com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket ,
     *      com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep, com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations)
     */
    @Override
    public void beforeCreate( OperationChangedTicket newTicket,
                              OperationNewReaStep anfrageStep,
                              TicketSubOperations operations )
    {
      // On creation, the copies go onto the step passed in alongside the new ticket.
      addQuickTicketAttachments( newTicket.getTicketId(), anfrageStep.getReaStepId(), this.quickTicketIntID, this.extData );
    }

    /**
     * Copies the named attachments of the quick ticket to the given ticket step.
     * @param ticketID
     * @param reaStepID
     * @param quickTicketIntID
     * @param extData
     * @return the file names of the added attachments
     */
    public static List<String> addQuickTicketAttachments( int ticketID,
                                                          int reaStepID,
                                                          int quickTicketIntID,
                                                          @Nonnull AddQuickTicketAttachmentsExtensionData extData )
    {
      // Each name becomes a key owned by the quick ticket, with -1 in the two slots between the
      // owner ID and the name; for example, names {"a.txt", "b.png"} with ID 7 yield two keys
      // owned by quick ticket 7.
      List<AttachmentKey> attachmentsToAdd = extData.getAttachmentNames().stream()
                                                                         .map( attName -> new AttachmentKey( AttachmentOwnerType.QuickTicketAttachment,
                                                                                                             quickTicketIntID,
                                                                                                             -1,
                                                                                                             -1,
                                                                                                             attName ) )
                                                                         .collect( Collectors.toList() );

      AttachmentDuplicator attDuplicator;
      try
      {
        // The duplicator is looked up from the plugin manager on every call rather than being held
        // by the extension.
        attDuplicator = ServerPluginManager.getInstance()
                                                                   .getSingleInstance( AttachmentDuplicator.class );

        // The copies are owned by the ticket, tied to the given step, and get -1 in the last slot.
        List<AttachmentKey> attKeys = attDuplicator.duplicateAttachments( attachmentsToAdd,
                                                                          AttachmentOwnerType.TicketAttachment,
                                                                          ticketID,
                                                                          reaStepID,
                                                                          -1 );
        // The file names are read from the keys the duplicator returned, so they describe the
        // copies that were made, in the duplicator's order.
        return attKeys.stream().map( AttachmentKey::getFileName ).collect( Collectors.toList() );
      }
      catch( SQLException ex )
      {
        // The checked SQL failure is wrapped in an unchecked PersistenceException, because the
        // extension hook signatures do not declare SQLException.
        throw new PersistenceException( ex );
      }
    }

  }
}
