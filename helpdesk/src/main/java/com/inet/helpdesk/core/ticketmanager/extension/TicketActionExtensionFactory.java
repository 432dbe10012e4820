package com.inet.helpdesk.core.ticketmanager.extension;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A factory for creating {@link TicketActionExtension}, to modify the behavior of user actions.
 */
public interface TicketActionExtensionFactory
{
  /**
   * Create a TicketActionExtension, iff the factory is applicable for the {@link ActionVO}.
   *
   * @param newTicket the {@link OperationChangedTicket}
   * @param action the {@link ActionVO} being executed
   * @param arguments the {@link ExtensionArguments}
   * @param reaStepData the step
   * @return the {@link TicketActionExtension} if is applicable, {@code null} if it is not
   *         applicable.
   */
  @Nullable
  TicketActionExtension createIfApplicable( @Nonnull OperationChangedTicket newTicket,
                                            @Nonnull ActionVO action,
                                            @Nonnull ExtensionArguments arguments,
                                            @Nonnull MutableReaStepData reaStepData );

  /**
   * If a createIfApplicable is used, it is crucial that this method is also implemented and returns
   * the same value. It may be called even without a ticket context, so please check for null!
   *
   * @param ticket TicketVO to check field in
   * @param action The action
   * @param ticketPermissionInfo the User information
   * @return a detail message if the preconditions are not met, or null if the preconditions are met
   *         or don't need to be checked
   */
  default String checkActionPreconditions( TicketVO ticket,
                                           ActionVO action,
                                           TicketPermissionContext ticketPermissionInfo )
  {
    // Null means the preconditions are met. This must match what createIfApplicable accepts. The
    // ticket may be null when no ticket context exists.
    return null;
  }

  /**
   * If a extension adds more {@link ActionVO ActionVOs} to existing ones. This method should be
   * implemented in such a way that the visibility of the actions depends on the roles of a resource
   * and / or whether the required fields for the displayed actions are present. <br>
   * The method is only called when a ticket is present and {@link #additionalActionsForSystemComponents()}
   * does not have the specified action.
   *
   * @param ticket the ticket information on which the action is applied
   * @return the list with newly added actions depending on the ticket information
   */
  default List<ActionVO> additionalActionsForTicket( TicketVO ticket )
  {
    // Returns a new mutable list on each call, so callers may add to it without affecting other
    // calls.
    return new ArrayList<>();
  }

  /**
   * If a extension adds more {@link ActionVO ActionVOs} to existing ones, define them here. The
   * method is only called in lists without tickets, but in contexts where components check whether
   * an action is available, e.g. after an import, or processing a rule.
   *
   * @return the list with newly added actions depending on the ticket information
   */
  default List<ActionVO> additionalActionsForSystemComponents()
  {
    // Returns an immutable empty list, so callers must not add to the result.
    return Collections.emptyList();
  }

  /**
   * Create an ActionTransformation, iff the factory is applicable for the {@link ActionVO}.
   *
   * @param newTicket the {@link OperationChangedTicket}
   * @param action the {@link ActionVO}
   * @param arguments the {@link ExtensionArguments}
   * @return a transformation of the action in the provided scenario if a extension plans to modify
   *         it, else {@code null} if it is not applicable.
   *
   */
  default ActionTransformation transformActionRequest( OperationChangedTicket newTicket,
                                                       ActionVO action,
                                                       ExtensionArguments arguments )
  {
    // Null means this factory leaves the action unchanged.
    return null;
  }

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
   * Priority should be set only for extensions that depend on the {@link ActionVO}. If an extension
   * uses something else and no custom action is selected, it should probably be handled by the core
   * action extension and therefore have priority {@code < 0}.
   *
   * @return number that specifies the priority
   */
  default int getExecutionPriority()
  {
    // With 0 the factory runs after all applicable factories with a negative priority and does not
    // exclude others.
    return 0;
  }

  /**
   * Define the fields that must have a value. If the extension has a condition that must be met for
   * a field to become mandatory, it must be checked in this method. For fields that are marked as
   * mandatory in advanced fieldsettings, an error message already gets created, so it does not need
   * to be created again. If no field is mandatory anymore, but should not be changed either, it can
   * be added to {@code unmodifiableFields} instead. If a extension factory returns a field in this
   * list, it assumes that no other extension concerning the {@link ActionVO} is used.
   *
   * @param newTicket the {@link TicketVO}, may be {@code null}
   * @param action the {@link ActionVO}
   * @param unmodifiableFields Consumer to call to mark a field as not modifiable
   * @param extensionArgs {@link ExtensionArguments}
   * @return map of TicketFields with message that will be added to the frontend
   */
  default @Nonnull Map<? extends TicketField<?>, ? extends String> checkForMandatoryFields( @Nullable TicketVO newTicket,
                                                                                            ActionVO action,
                                                                                            Consumer<TicketField<?>> unmodifiableFields,
                                                                                            ExtensionArguments extensionArgs )
  {
    // Returns an immutable empty map, meaning no extra mandatory fields and no fields marked as
    // unmodifiable.
    return Collections.emptyMap();
  }

  /**
   * Value Object representing a transformation of an action to a custom action with custom
   * {@link ExtensionArguments}.
   */
  public static class ActionTransformation
  {
    /**
     * The constructor is private, so instances come only from of().
     */
    private ActionVO action;

    private ExtensionArguments arguments;

    private ActionTransformation( ActionVO action, ExtensionArguments arguments )
    {
      this.action = action;
      // Stores the result of ExtensionArguments.copyOf, not the instance the caller passed in.
      this.arguments = ExtensionArguments.copyOf( arguments );
    }

    public static ActionTransformation of( ActionVO action, ExtensionArguments arguments )
    {
      return new ActionTransformation( action, arguments );
    }

    public ActionVO getAction()
    {
      return action;
    }

    public ExtensionArguments getArguments()
    {
      return arguments;
    }

  }
}
