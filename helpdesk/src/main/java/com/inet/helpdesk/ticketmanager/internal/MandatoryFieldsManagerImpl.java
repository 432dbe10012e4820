package com.inet.helpdesk.ticketmanager.internal;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.MandatoryFieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.MandatoryFieldsManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Implementation of the {@link MandatoryFieldsManager} interface
 */
public class MandatoryFieldsManagerImpl implements MandatoryFieldsManager
{
  /** Provides information for {@link TicketActionExtensionFactory#checkForMandatoryFields(TicketVO, ActionVO, Consumer, ExtensionArguments)} in {@link #checkMandatoryFieldsForUpdateTicketData(TicketVO, MutableTicketData, ExtensionArguments)}.*/
  private static final ActionVO DUMMY_UPDATE_TICKETDATA_ACTION = new ActionVO(-22333, "Update ticket data", -100, true, 0, 0, 0, false, 0, true);
  private static final int ENDUSER = 0;
  private static final int DISPATCHER = 1;
  private static final int RESOURCE = 2;

  /**
   * Get the instance of this class.
   *
   * @return the instance
   */
  public static MandatoryFieldsManagerImpl getInstance()
  {
    // The cast relies on the registered MandatoryFieldsManager singleton being this class; any
    // other implementation throws ClassCastException here.
    return (MandatoryFieldsManagerImpl)ServerPluginManager.getInstance().getSingleInstance(MandatoryFieldsManager.class);
  }

  /**
   * Convert a TicketField to a MandatoryFieldVO, set fixed properties if necessary.
   * @param field the ticket field
   * @param <T> as a type parameter to be able to call this with each TicketField
   * @return a MandatoryFieldVO for the passed ticketField
   */
  private <T> MandatoryFieldVO<T> createFieldVO(TicketField<T> field)
  {
    // Without a definition (null), the field's own mandatory settings are used unchanged.
    TicketFieldDefinition def = Tickets.getFieldDefinitionByKey(field.getKey());
    // Hidden, system and supporter-read-only fields become HIDDEN with no requirements, so none of
    // the role filters in getMandatoryFields ever selects them.
    if (def != null &&
        (def.getVisibility() == TicketFieldDefinition.FIELD_VISIBILITY.HIDDEN ||
         def.getVisibility() == TicketFieldDefinition.FIELD_VISIBILITY.SYSTEM ||
         !def.isSupporterCanEdit())) {
        return new MandatoryFieldVO<>(field, false, false, MandatoryFieldVO.MandatoryType.HIDDEN, null, false, false);
    }

    return new MandatoryFieldVO<>(field,
                                  field.isMandatoryForDispatcher(),
                                  field.isMandatoryForResourceMember(),
                                  field.getEnduserEditability(),
                                  field.getDefaultValue(),
                                  field.isDefaultMustBeChangedForDispatcher(),
                                  field.isDefaultMustBeChangedForResourceMember());
  }

  /**
   * Checks if all mandatory values will be present on a ticket update triggered via updateTicketData. If not, fails with {@link ClientMessageException}.
   *
   * @param ticket ticket to be updated
   * @param ticketData ticketdata
   * @param extArgs to provide additional information for this method
   */
  public void checkMandatoryFieldsForUpdateTicketData(TicketVO ticket, MutableTicketData ticketData, ExtensionArguments extArgs)
  {
    // Uses the stored permission info of the existing ticket, so the ticket must already have an
    // ID.
    Map<TicketField<?>, String> fields = getMandatoryFields(ticket,
                                                            DUMMY_UPDATE_TICKETDATA_ACTION,
                                                            f -> ticketData.get(f),
                                                            TicketManager.getTicketPermissionChecker().getTicketPermissionInfo(ticket.getID()),
                                                            extArgs);
    if(!fields.isEmpty())
    {
      // Only one message is reported; which one depends on HashMap iteration order when several
      // fields fail.
      throw new ClientMessageException(fields.values().iterator().next());
    }
  }

  /**
   * Checks if all mandatory values are present, when a ticket is being created by an Enduser with the passed ticketData.
   * If some mandatory values are not present, fails with {@link ClientMessageException}.
   *
   * @param ticketData the ticketdata which will be present on ticket creation
   * @param extArgs extension arguments
   */
  public void checkMandatoryUserValuesOnTicketCreation(MutableTicketData ticketData, ExtensionArguments extArgs)
  {
    // Action ID 4 is the ID that getMandatoryFields maps to the enduser rule set.
    ActionVO action = ActionManager.getInstance().get(Actions.AKTION_ANFRAGEN);
    
    Map<TicketField<?>, String> fields = getMandatoryFields(null,
                                                            action,
                                                            f -> ticketData.get(f),
                                                            TicketPermissionContext.artificialTicketOwner(),
                                                            extArgs);
    if(!fields.isEmpty())
    {
      throw new ClientMessageException(fields.values().iterator().next());
    }
  }

  /**
   * Checks if all mandatory values are present, when a ticket is being created as inquiry.
   * If some mandatory values are not present, fails with {@link ClientMessageException}.
   *
   * @param ticketData the ticketdata which will be present on ticket creation
   * @param extArgs extension arguments
   */
  public void checkMandatoryDispatcherValuesOnTicketCreation(MutableTicketData ticketData, ExtensionArguments extArgs)
  {
    // Action ID 5 always selects the dispatcher rule set in getMandatoryFields, whatever the
    // ticket.
    ActionVO action = ActionManager.getInstance().get(Actions.AKTION_AUTORISIEREN);
    Map<TicketField<?>, String> fields = getMandatoryFields(null,
                                                            action,
                                                            f -> ticketData.get(f),
                                                            TicketPermissionContext.artificialDispatcherForInquiry(),
                                                            extArgs);
    if(!fields.isEmpty())
    {
      throw new ClientMessageException(fields.values().iterator().next());
    }
  }

  /**
   * Checks the mandatory fields for creation of an enduser-ticket, an inquiry-ticket or for opening an inquiry or ticket.
   * @param ticket Ticket for which the action may be applied
   * @param action action to be executed
   * @param finalTicketData ticketData - in case if enduser-ticket new creation - has to be created and populated <strong>before</strong> calling this method
   * @param ticketPermissionInfo valid permission info
   * @param extensionArgs Provides necessary information
   */
  public void checkMandatoryFields(TicketVO ticket, ActionVO action, MutableTicketData finalTicketData, TicketPermissionContext ticketPermissionInfo, ExtensionArguments extensionArgs)
  {
    Map<TicketField<?>, String> fields = getMandatoryFields(ticket,
                                                            action,
                                                            f -> finalTicketData.get(f),
                                                            ticketPermissionInfo,
                                                            extensionArgs);
    if(!fields.isEmpty())
    {
      throw new ClientMessageException(fields.values().iterator().next());
    }
  }

  /**
   * getMandatoryFields.
   * @param ticket the ticket. null for new tickets
   * @param action the action for which to check. {@link #DUMMY_UPDATE_TICKETDATA_ACTION} for updateTicketData.
   * @param valueProvider a function that returns the value of a field (or null if there is no value)
   * @param ticketPermissionInfo the {@link TicketPermissionContext} object
   * @param extensionArgs to provide additional information
   * @return a map with ticket field and error message for all fields that do not have a value or aren't valid
   */
  private Map<TicketField<?>, String> getMandatoryFields(@Nullable TicketVO ticket, ActionVO action, Function<TicketField<?>, ?> valueProvider, TicketPermissionContext ticketPermissionInfo, ExtensionArguments extensionArgs)
  {
    // Keyed by field, so each field is reported at most once; a later put for the same field
    // replaces the earlier message.
    HashMap<TicketField<?>, String> requiredFields = new HashMap<>();
    Predicate<? super MandatoryFieldVO> filter;
    final int modus;
    {
      // Branch order matters: the supporter check wins over the dispatcher and enduser rules. It
      // is skipped for new tickets (null ticket), which it would otherwise dereference.
      if(ticket != null && mustCheckMandatorySupporterFields(ticket, ticketPermissionInfo, action))
      {
        filter = f -> f.isRequiredForSupporter() || f.isDefaultMustBeChangedSupporter();
        modus = RESOURCE;
      }
      else if(action.getId() == Actions.AKTION_AUTORISIEREN || (ticket != null && ticket.isInquiry() && Status.isClosedStatus(action.getStatusID())))
      {
        filter = f -> f.isRequiredForDispatcher() || f.isDefaultMustBeChangedDispatcher();
        modus = DISPATCHER;
      }
      else if(action.getId() == Actions.AKTION_ANFRAGEN)
      {
        filter = f -> f.getUserMandatorySetting() == MandatoryFieldVO.MandatoryType.REQUIRED;
        modus = ENDUSER;
      }
      else
      {
        // No built-in field is checked here, but the extension checks below still run.
        filter = f -> false;
        modus = ENDUSER;
      }
    }

    DynamicExtensionManager.getInstance()
                           .get(TicketField.class)
                           .stream()
                           .map(MandatoryFieldsManagerImpl.this::createFieldVO)
                           .filter(filter)
                           .forEach(mandatField -> {
                             final boolean fieldIsRequired;
                             final Object defaultValueToBeChanged;
                             // The filter already picked fields relevant for this mode; the switch
                             // decides which of the two checks applies to each one.
                             switch (modus)
                             {
                               case ENDUSER:
                                 fieldIsRequired = mandatField.getUserMandatorySetting() == MandatoryFieldVO.MandatoryType.REQUIRED;
                                 defaultValueToBeChanged = null;
                                 break;
                               case DISPATCHER:
                                 fieldIsRequired = mandatField.isRequiredForDispatcher();
                                 // The default value only counts as empty when the dispatcher must
                                 // change it; null turns the default check off.
                                 defaultValueToBeChanged = mandatField.isDefaultMustBeChangedDispatcher() ? mandatField.getDefaultValueToBeChanged() : null;
                                 break;
                               case RESOURCE:
                                 fieldIsRequired = mandatField.isRequiredForSupporter();
                                 defaultValueToBeChanged = mandatField.isDefaultMustBeChangedSupporter() ? mandatField.getDefaultValueToBeChanged() : null;
                                 break;
                               default:
                                 // Reached only if a new mode value is added without a case here.
                                 throw new IllegalStateException(String.valueOf(modus));
                             }
                             // The value is read through valueProvider, so the same check works
                             // for stored values, pending ticket data, or both merged.
                             String message = checkValueInternal(mandatField.getTicketField(), valueProvider.apply(mandatField.getTicketField()), fieldIsRequired, defaultValueToBeChanged);
                             if (message != null)
                             {
                               requiredFields.put(mandatField.getTicketField(), message);
                             }
                           });
    // Extensions run after the built-in checks and can add or overwrite messages for any field.
    ServerPluginManager.getInstance().get(TicketActionExtensionFactory.class).forEach(factory -> {
      // Entries added through the callback are written first; the map returned by the factory is
      // merged afterwards and wins for the same field.
      requiredFields.putAll(factory.checkForMandatoryFields(ticket, action, f -> {
        // Fields raised by an extension are always treated as required and never get a
        // default-value check.
        String message = checkValueInternal(f, valueProvider.apply(f), true, null);
        if (message != null)
        {
          requiredFields.put(f, message);
        }
      }, extensionArgs));
    });
    return requiredFields;
  }

  /**
   * @param ticket ticket
   * @param actionToApply actionToApply
   * @return list of fields that have to and can be changed in order to apply the action
   */
  @Override
  public Map<TicketField<?>, String> getInfoAboutFieldsToChangeBeforeAction(final TicketVO ticket, ActionVO actionToApply)
  {
    // Same as the variant with extension arguments, using an empty ExtensionArguments.
    return getInfoAboutFieldsToChangeBeforeActionWithExtArgs(ticket, actionToApply, ExtensionArguments.create());
  }

  /**
   * @return list of fields that have to and can be changed in order to apply the action
   * @param ticket ticket
   * @param actionToApply actionToApply
   * @param extArgs for providing additional information
   */
  @Override
  public Map<TicketField<?>, String> getInfoAboutFieldsToChangeBeforeActionWithExtArgs(final TicketVO ticket, ActionVO actionToApply, ExtensionArguments extArgs)
  {
    return getMandatoryFields(ticket,
                              actionToApply,
                              f -> ticket.getValue(f),
                              TicketManager.getTicketPermissionChecker()
                                           .getTicketPermissionInfo(ticket.getID()),
                              extArgs);
  }

  @Override
  public Map<TicketField<?>, String> getInfoAboutFieldsToChangeBeforeUpdateTicketData(final TicketVO ticket, final MutableTicketData ticketData)
  {
    // Same as the variant with extension arguments, using an empty ExtensionArguments.
    return getInfoAboutFieldsToChangeBeforeUpdateTicketDataWithExtArgs(ticket, ticketData, ExtensionArguments.create());
  }

  @Override
  public Map<TicketField<?>, String> getInfoAboutFieldsToChangeBeforeUpdateTicketDataWithExtArgs(final TicketVO ticket, final MutableTicketData ticketData, ExtensionArguments extArgs)
  {

    // A key present in ticketData wins even when its value is null, so an explicitly cleared field
    // counts as missing instead of falling back to the ticket's value.
    Function<TicketField<?>, ?> valueProvider = field ->
    {
      if(ticketData != null && ticketData.containsKey(field))
      {
        return ticketData.get(field);
      }
      return ticket.getValue(field);
    };
    return getMandatoryFields(ticket,
                              DUMMY_UPDATE_TICKETDATA_ACTION,
                              valueProvider,
                              TicketManager.getTicketPermissionChecker()
                                           .getTicketPermissionInfo(ticket.getID()),
                              extArgs);
  }

  /**
   * @param field the field to check
   * @param value the value of the field
   * @param fieldIsRequired whether the value is mandatory
   * @param noValue a value that should be handled as "empty" - for the empty String or a default value to be changed
   * @return the error message or null if the value is ok
   */
  private String checkValueInternal(TicketField<?> field, Object value, boolean fieldIsRequired, Object noValue)
  {
    // Null, blank or whitespace-only strings, and classification ID 0, all count as missing for a
    // required field. This check runs before the default-value check, so a missing value yields
    // the missing-value message.
    if(fieldIsRequired && (value == null || (value instanceof String && ((String)value).isBlank()) || classificationSonderhack(field, value)))
    {
      return Tickets.MSG.getMsg("error.missingFieldValue", field.getLabel(ClientLocale.getThreadLocale()));
    }
    // A null or blank noValue disables this check. Example: with default "New" and value "New" the
    // default-must-be-changed message is returned.
    if(noValue != null && !(noValue instanceof String && ((String)noValue).isBlank()) && noValue.equals(value))
    {
      return Tickets.MSG.getMsg("error.defaultValueMustBeChanged", field.getLabel());
    }
    return null;
  }

  /**
   * Treats the classification ID 0 as a missing value.
   */
  private boolean classificationSonderhack(TicketField<?> field, Object value)
  {
    // The field is compared by identity with the constant, and only an Integer 0 matches.
    if(field == Tickets.FIELD_CLASSIFICATION_ID && value instanceof Integer && (Integer)value == 0)
    {
      return true;
    }
    return false;
  }

  /**
   * @return a list of {@link MandatoryFieldVO} objects representing all ticketfields existent in the system.
   */
  @Override
  public List<MandatoryFieldVO> getMandatoryFieldSettings()
  {
    return DynamicExtensionManager.getInstance().get(TicketField.class).stream().map(this::createFieldVO).collect(Collectors.toList());
  }

  /**
   * finds out whether to check for mandatory fields for supporter
   * conditions must match:
   * 1. the resulting status is not a deleted status
   * 2. the action id is not -22, -33 or -16
   * 3. ticketPermissionInfo indicates resource access to the ticket
   * 4. ticket is open and dispatched
   * 5. ticket is a single ticket
   * 6. The current user is no privileged user
   * 7. ticket is no slave in a bundle
   *
   * @param ticket the ticket to be checked
   * @param ticketPermissionInfo valid ticket permission info
   * @param action the action
   * @return true, if all conditions are met
   */
  public static boolean mustCheckMandatorySupporterFields(TicketVO ticket, TicketPermissionContext ticketPermissionInfo, ActionVO action)
  {
    // A negative status ID on the action means it keeps the status, so the ticket's current status
    // is tested instead.
    int status = action.getStatusID() >= 0 ? action.getStatusID() : ticket.getStatusID();
    if(Status.isDeletedStatus(status))
    {
      return false;
    }
    if(action.getId() == Actions.AKTION_EDIT_REASTEP_TEXT)
    {
      return false;
    }
    if(action.getId() == Actions.AKTION_QUICK_TICKET_ANWENDEN)
    {
      return false;
    }
    if(action.getId() == Actions.AKTION_STOPUHR)
    {
      return false;
    }
    if(!ticketPermissionInfo.hasResourceAccessToTicket())
    {
      return false;
    }
    if(!ticket.isOpenAndDispatched())
    {
      return false;
    }
    if(!(ticket instanceof TicketVOSingle))
    {
      return false;
    }
    if(HDUsersAndGroups.isPrivilegedUser(UserManager.getInstance().getCurrentUserAccountID()))
    {
      return false;
    }
    if(ticket.isSlaveInBundle())
    {
      return false;
    }
    return true;
  }

}
