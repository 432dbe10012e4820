package com.inet.helpdesk.core.ticketmanager.extension;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;

import javax.annotation.Nullable;

/**
 * A factory for creating {@link CreateTicketExtension}
 */
public interface CreateTicketExtensionFactory
{
  /**
   * Create a CreateTicketExtension, iff the factory is applicable for the actions contained in the
   * {@link OperationChangedTicket} object.
   *
   * @param newTicket the {@link OperationChangedTicket}
   * @param arguments the {@link ExtensionArguments}
   * @param newData the new {@link MutableTicketData} that will be used to create the ticket.
   * @return the {@link CreateTicketExtension} if it is applicable, {@code null} if it is not
   *         applicable.
   */
  @Nullable
  CreateTicketExtension createIfApplicable( OperationChangedTicket newTicket, ExtensionArguments arguments, MutableTicketData newData );

  /**
   * Specify a priority of this action extension factory. This is only applicable, if the factory is
   * actually applicable for the {@link ActionVO}.
   * <ul>
   * <li>If an extension factory returns a value {@code > 0}, it assumes that no other extension
   * concerning the {@link ActionVO} is used.</li>
   * <li>If an extension factory returns a value {@code = 0}, it is applicable and should get called
   * automatically after all others with a value {@code < 0}.</li>
   * <li>If it returns a value {@code < 0}, it will be used only, if no other factory with a value
   * {@code >= 0} has been selected.</li>
   * </ul>
   *
   * Example: If a module has to add several new actions and needs to inspect the created
   * ReaStepVOs, it can use the {@link CreateTicketExtensionFactory}. But if there are for a
   * particular action extra steps to performed, it should declare a
   * {@link TicketActionExtensionFactory} with a priority {@code > 0}. This ensures, that only one
   * {@link TicketActionExtensionFactory} is applied for a {@link ActionVO}. In such cases both the
   * CreateTicketExtension and the TicketActionExtension should consult the same configuration to
   * determine if whether to handle an optional part or not.
   *
   * @return number that specifies the priority see also {@link TicketActionExtensionFactory}
   */
  default int getExecutionPriority()
  {
    // Returns 0 by default, so a factory that does not override this runs after every applicable
    // factory with a negative priority. It does not suppress other extensions; only a value above
    // 0 claims exclusive use. Override only when the factory actually applies to the action,
    // because the value is ignored otherwise.
    return 0;
  }
}
