/*
 * Writes a given set of ticket attributes through the normal action pipeline while discarding
 * everything else that action would produce. silentlySetAttributesOfTicket wraps the attributes in
 * EXTARG_ATTRIBUTES and applies the ACTION_NOP action under a privileged user scope.
 * createIfApplicable returns an extension whenever that argument is present, whatever the action.
 * The extension removes added reasteps, staged attributes, staged field changes and after-write
 * operations from the operation, then stages only the given attributes.
 */
package com.inet.helpdesk.plugins.ticketprocess.server.internal.extensions;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketAttributes;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.util.ArrayList;
import java.util.List;

/**
 * Small extension taking arguments of ticket attributes and applying them to the ticket.
 */
public class SetAttributesDirectlyExtension implements TicketActionExtensionFactory
{

  /**
   * Extension argument.
   */
  public static final ExtensionArguments.ExtArg<MutableTicketAttributes> EXTARG_ATTRIBUTES = new ExtensionArguments.ExtArg<MutableTicketAttributes>()
  {

    @Override
    public String getKey()
    {
      // Key under which the attributes travel in ExtensionArguments.
      return "directlySetAttributes";
    }

    @Override
    public Class<MutableTicketAttributes> getValueType()
    {
      return MutableTicketAttributes.class;
    }

    // Both JSON conversions throw, so this argument can only be handed over in memory, as
    // silentlySetAttributesOfTicket does.
    @Override
    public String toJson( MutableTicketAttributes value )
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public MutableTicketAttributes fromJson( String jsonData )
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public MutableTicketAttributes copyValue( MutableTicketAttributes value )
    {
      // Copying is delegated to MutableTicketAttributes.copy.
      return value.copy();
    }
  };

  /**
   * Action id applied by silentlySetAttributesOfTicket; it is looked up through ActionManager
   * there.
   */
  public static final int ACTION_NOP = -14;

  @Override
  public TicketActionExtension createIfApplicable( OperationChangedTicket ticket,
                                                   ActionVO action,
                                                   ExtensionArguments arguments,
                                                   MutableReaStepData reaStepFields )
  {
    // The action id is not checked: any action carrying this argument becomes a plain attribute
    // write.
    MutableTicketAttributes attributes = arguments.get( EXTARG_ATTRIBUTES );
    if( attributes != null )
    {
      return new TicketActionExtension()
      {

        @Override
        public void extendTicketAction( ActionVO action,
                                        OperationChangedTicket ticket,
                                        OperationNewReaStep reaStep,
                                        TicketSubOperations operations )
        {
          // The list is copied first, so removing reasteps does not change the list being
          // iterated.
          List<OperationNewReaStep> toDelete = new ArrayList<>( ticket.getAddedReaSteps() );
          toDelete.forEach( ticket::remove );
          ticket.getNewTicketAttributes().getIncludedAttributes().forEach( att -> {
            ticket.getNewTicketAttributes().remove( att );
          } );
          ticket.getNewTicketData().getIncludedFields().forEach( field -> ticket.getNewTicketData().remove( field ) );
          // Also drops after-write operations queued by other extensions of the same action.
          ticket.getAfterWriteOperations().clear();
          // After the clearing above, only the supplied attributes remain staged.
          ticket.getNewTicketAttributes().putAll( attributes );

        }
      };
    }
    return null;
  }

  @Override
  public int getExecutionPriority()
  {
    // Fixed priority used to order this factory against others; since the extension discards what
    // has been staged, its effect depends on where it runs relative to them.
    return 10000000;
  }

  /**
   * Directly applies the attributes to the ticket. Reasteps, field changes and after-write operations
   * of the applied action are discarded.
   * 
   * @param ticketId
   *          the ID of the ticket
   * @param attributes
   *          the attributes to set
   */
  public static void silentlySetAttributesOfTicket( int ticketId, MutableTicketAttributes attributes )
  {
    // The privileged scope is closed by try-with-resources once applyAction returns or throws.
    try( UserAccountScope scope = UserAccountScope.createPrivileged() )
    {
      ExtensionArguments args = ExtensionArguments.ofSingleArg( EXTARG_ATTRIBUTES, attributes );
      // Empty reastep data and empty text give the action nothing of its own to record; the
      // extension carries the attributes.
      TicketManager.getManipulator()
                   .applyAction( ticketId,
                                 new MutableReaStepData(),
                                 ReaStepTextVO.empty(),
                                 ActionManager.getInstance().get( ACTION_NOP ),
                                 args );
    }
  }

}
