package com.inet.helpdesk.plugins.quickticket.api;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.quickticket.QuickTicketServerPlugin;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.shared.model.Status;
import com.inet.id.GUID;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Applicable data of a quick-ticket.
 */
public class ApplicableQuickTicketVO {

  private final GUID quickTicketID;

  private final MutableTicketData ticketData;

  private final ExtensionArguments extArgs;

  private final List<ApplicableActionDataVO> actionsData;

  /**
   * Private, so every instance comes from createFrom, create or createConstrained and has passed their checks.
   * The action list held here is always a new one built by those factories.
   */
  private ApplicableQuickTicketVO(GUID quickTicketID,
                                  MutableTicketData ticketData,
                                  ExtensionArguments extArgs,
                                  List<ApplicableActionDataVO> actionsData ) {
    super();
    this.quickTicketID = quickTicketID;
    this.ticketData = ticketData;
    this.extArgs = extArgs;
    this.actionsData = actionsData;
  }

  /**
   * Creates new instance, copied props of given QT-VO.
   * 1.In case of input QT-VO contains relative value for processing time,
   * it's converted to non-relative one.
   * <p>
   * 2.In case of input QT-VO contains extension argument 'appointment' (value is relative),
   * it's converted to non-relative one.
   * <p>
   * 3.In case of input QT-VO contains extension data for action 'send mail' from quick tickets plugin,
   * it's converted to reastep fields of the action's reastep. Extension data itself becomes absent.<br>
   * If the reastep fields where also defined, they override the extension data one, thus extension data is removed.
   * </p>
   *
   * @param quickTicket quick-ticket data. Must not be null.
   * @return new instance.
   * @throws QuickTicketException if input quick-ticket contains actions in incorrect order.
   */
  public static ApplicableQuickTicketVO createFrom( QuickTicketVO quickTicket ) {
    if( quickTicket == null ) {
      throw QuickTicketException.forIAE( "data of quick-ticket must not be null" );
    }

    List<ApplicableActionDataVO> actionsDataFromQtDef = quickTicket.getActionsData();
    // Validation runs on the raw definition before any conversion, so a quick ticket that fails
    // here has nothing converted. createFrom converts the relative processing times and send-mail
    // extension data that create rejects.
    throwIfContainsUnsupportedActions( actionsDataFromQtDef );
    throwIfContainsActionsInIncorrectOrder( actionsDataFromQtDef );

    MutableTicketData ticketData = quickTicket.getTicketData();
    // Every numeric value in a date field is read as minutes from now, so this must run only once
    // per definition. For example, 90 becomes now + 5,400,000 ms.
    convertRelativeDateFieldsToAbsolute( ticketData );

    List<ApplicableActionDataVO> actionsData = convertIfNeeded( actionsDataFromQtDef );
    return new ApplicableQuickTicketVO( quickTicket.getID(),
                                        ticketData,
                                        quickTicket.getExtensionArguments(),
                                        actionsData );
  }

  /**
   * Returns a new list in input order. An entry that needs no conversion is added as it is.
   * Otherwise one mutable copy collects all three conversions and is made immutable once.
   */
  private static List<ApplicableActionDataVO> convertIfNeeded( List<ApplicableActionDataVO> actionsData ) {

    List<ApplicableActionDataVO> result = new ArrayList<>();
    for( ApplicableActionDataVO data : actionsData ) {
      // Stays null until the first conversion is needed, so the three cases below share one copy.
      MutableApplicableActionData mutableData =  null;

      // append case: 1.create and use mutable action data
      ProcessingTime processingTime = data.getReaStepData().get( ReaStepVO.FIELD_PROCESSING_TIME );
      if( processingTime != null ) {
        if( QuickTicketProcessingTime.isRelativeProcessingTime( processingTime ) ) {
          if( mutableData == null ) {
            mutableData = data.toMutable();
          }
          ProcessingTime nonRelativeProcessingTime = QuickTicketProcessingTime.toNonRelativeProcessingTime( processingTime );
          mutableData.getReaStepData().put(  ReaStepVO.FIELD_PROCESSING_TIME, nonRelativeProcessingTime );
        }
      }

      // append case: 2.create and use mutable action data
      if( data.getExtensionArguments().containsExtArg( ExtensionArguments.EXTARG_APPOINTMENT ) ) {
        if( mutableData == null ) {
          mutableData = data.toMutable();
        }
        // Only the copy's arguments are converted; the original action data keeps its relative
        // value.
        convertRelativeValueOfExtArgAppointmentToNotRelative( mutableData.getExtensionArguments() );
      }

      // append case: 3.create and use mutable action data
      if( data.getExtensionArguments().containsExtArg( QuickTicketServerPlugin.EXTARG_SEND_MAIL_FROM_QT_DATA ) ) {
        if( mutableData == null ) {
          mutableData = data.toMutable();
        }
        // The extension data is removed whether or not its values are applied below.
        SendMailFromQuickTicketExtensionData extData =
            mutableData.getExtensionArguments().remove( QuickTicketServerPlugin.EXTARG_SEND_MAIL_FROM_QT_DATA );
        MutableReaStepData stepData = mutableData.getReaStepData();
        List<ReaStepField<String>> relatedReaStepFields = Arrays.asList( ReaStepVO.FIELD_EMAIL_IN,
                                                                         ReaStepVO.FIELD_USER_DISPLAY_NAME,
                                                                         ReaStepVO.FIELD_EMAIL_AN,
                                                                         ReaStepVO.FIELD_EMAIL_CC,
                                                                         ReaStepVO.FIELD_EMAIL_BCC );
        // If any of the five mail fields is already set on the reastep, none is taken from the
        // extension data. The explicit fields win and the extension data is only dropped.
        boolean valueAlreadyDefinedForAtLeastOneOfRelatedReaStepFields =
                                                    relatedReaStepFields.stream().anyMatch( field -> {
                                                      return stepData.containsField( field );
                                                    } );
        if( !valueAlreadyDefinedForAtLeastOneOfRelatedReaStepFields ) {
          // Without a sender, FIELD_EMAIL_IN is left unset, but the display name is still written
          // as empty.
          String senderDisplayName = "";
          SendMailFromQuickTicketExtensionData.EmailEntry sender = extData.getSender();
          if( sender != null ) {
            senderDisplayName = sender.getDisplayName();
            stepData.put( ReaStepVO.FIELD_EMAIL_IN, sender.getEmail() );
          }
          stepData.put( ReaStepVO.FIELD_USER_DISPLAY_NAME, senderDisplayName );
          // An, Cc and Bcc are always written, each as one joined string from
          // concatEmailAddresses.
          stepData.put( ReaStepVO.FIELD_EMAIL_AN, SendMailFromQuickTicketExtensionData.concatEmailAddresses( extData.getAn() ) );
          stepData.put( ReaStepVO.FIELD_EMAIL_CC, SendMailFromQuickTicketExtensionData.concatEmailAddresses( extData.getCc() ) );
          stepData.put( ReaStepVO.FIELD_EMAIL_BCC, SendMailFromQuickTicketExtensionData.concatEmailAddresses( extData.getBcc() ) );
        }
      }

      if( mutableData == null ) {
        result.add( data );
      } else {
        result.add( mutableData.toImmutable() );
      }
    }
    return result;
  }

  private static void convertRelativeDateFieldsToAbsolute( MutableTicketData ticketData ) {
    // Null or empty ticket data has nothing to convert.
    if( ticketData == null || ticketData.isEmpty() ) {
      return;
    }

    List<TicketFieldDefinition> fieldDefinitions = DynamicExtensionManager.getInstance().get( TicketFieldDefinition.class );
    // With no registered field definitions the method returns here, so even the deadline below
    // stays unconverted.
    if( fieldDefinitions.isEmpty() ) {
      return;
    }

    for( TicketField<Object> field : ticketData.getIncludedFields() ) {
      String fieldKey = field.getKey();
      // The first definition with a matching key decides how the field is treated.
      TicketFieldDefinition definition = fieldDefinitions.stream()
                                                         .filter( def -> fieldKey.equals( def.getKey() ) )
                                                         .findFirst()
                                                         .orElse( null );
      if( definition == null ) {
        // A deadline without a field definition is still converted from relative minutes, but only
        // when its value is a Number.
        if( Tickets.FIELD_DEADLINE.getKey().equals( fieldKey ) ) {
          Object value = ticketData.get( field );
          if( value instanceof Number ) {
            long relativeMinutes = ((Number)value).longValue();
            long absoluteMillis = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis( relativeMinutes );
            ticketData.put( field, absoluteMillis );
          }
        }
        continue;
      }
      FieldEditDefinition editDefinition = definition.getEditDefinition();
      if( editDefinition == null ) {
        continue;
      }
      String displayType = editDefinition.getDisplayType();
      // Only these two display types count as dates; values of other fields are left unchanged.
      if( !"datevalue".equals( displayType ) && !"dateonlyvalue".equals( displayType ) ) {
        continue;
      }

      Object value = ticketData.get( field );
      if( value != null && value instanceof Number ) {
        long relativeMinutes = ((Number)value).longValue();
        long absoluteMillis = System.currentTimeMillis() + TimeUnit.MINUTES.toMillis( relativeMinutes );
        ticketData.put( field, absoluteMillis );
      }
    }
  }

  /**
   * Creates and returns new instance with copied props.
   * <p>
   * Important details:<br>
   * 1. processing time of actions data must be in absolute form (non-relative);<br>
   * 2. actions data of action 'send mail' must not contain extension data of action 'send mail';<br>
   *
   * @param quickTicketID quick ticket ID.
   * @param ticketData input ticket data. Not null.
   * @param extArgs input extension arguments. Not null.
   * @param actionsData input actions data. Not empty.
   * @return new intance with copied props. Never null.
   */
  public static ApplicableQuickTicketVO create( GUID quickTicketID,
                                                MutableTicketData ticketData,
                                                ExtensionArguments extArgs,
                                                List<? extends ApplicableActionData> actionsData ) {
    // Unlike createFrom, this rejects relative processing times and send-mail extension data
    // instead of converting them. The first failing check decides which exception is thrown.
    QuickTicketVO.throwIfIdIsInvalid( quickTicketID );
    QuickTicketVO.throwIfExtArgsAreNull( extArgs );
    QuickTicketVO.throwIfTicketOrActionsDataIsInvalid( ticketData, actionsData );
    throwIfContainsRelativeProcessingTime( actionsData );
    throwIfContainsSendMailActionsWithExtData( actionsData );
    throwIfContainsUnsupportedActions( actionsData );
    throwIfContainsActionsInIncorrectOrder( actionsData );
    // Each action entry is stored in its immutable form in a new list.
    return new ApplicableQuickTicketVO( quickTicketID,
                                        ticketData.copy(),
                                        ExtensionArguments.copyOf( extArgs ),
                                        actionsData.stream()
                                                   .map( ApplicableActionData::toImmutable )
                                                   .collect( Collectors.toList() ) );
  }

  /**
   * Creates and returns new instance of a constrained quick-ticket (see
   * {@link QuickTicketVO#createConstrained(GUID, String, MutableTicketData, List, int, ExtensionArguments)}) that
   * is applied; its ticket data may also hold the fields
   * {@link QuickTicketVO#OPTIONAL_FIELDS_FOR_APPLICATION_PURPOSES_OF_CONSTRAINED_QT}. The processing time of the
   * actions data must be in absolute form (non-relative).
   *
   * @param quickTicketID quick ticket ID.
   * @param ticketData input ticket data. Not null.
   * @param actionsData input actions data. Not empty.
   * @param extArgs input extension arguments. Not null.
   * @return new intance with copied props. Never null.
   */
  public static ApplicableQuickTicketVO createConstrained( GUID quickTicketID,
                                                           MutableTicketData ticketData,
                                                           List<? extends ApplicableActionData> actionsData,
                                                           ExtensionArguments extArgs ) {
    QuickTicketVO.throwIfIdIsInvalid( quickTicketID );
    QuickTicketVO.throwIfExtArgsAreNull( extArgs );
    QuickTicketVO.throwIfTicketOrActionsDataIsInvalidForConstrainedQuickTicket( ticketData, actionsData, true );
    throwIfContainsRelativeProcessingTime( actionsData );
    return new ApplicableQuickTicketVO( quickTicketID,
                                        ticketData.copy(),
                                        ExtensionArguments.copyOf( extArgs ),
                                        actionsData.stream()
                                                   .map( ApplicableActionData::toImmutable )
                                                   .collect( Collectors.toList() ) );
  }

  /**
   * Gets ID of quick-ticket or null if ID is not defined.
   *
   * @return ID of quick-ticket or null if ID is not defined.
   */
  public GUID getID() {
    return quickTicketID;
  }

  /**
   * Gets data of ticket that must be created.
   *
   * @return mutable copy of ticket data. Must not be null.
   */
  public MutableTicketData getTicketData() {
    return ticketData.copy();
  }

  /**
   * Returns extension arguments that must be used during process of quick-tickets.
   *
   * @return copy of extension arguments. Must not be null.
   */
  public ExtensionArguments getExtensionArguments() {
    return ExtensionArguments.copyOf( extArgs );
  }

  /**
   * Returns data of actions that must be executed during process of creation of ticket.
   *
   * @return unmodifiable view of actions data. Must not be null.
   */
  public List<ApplicableActionDataVO> getActionsData() {
    // Read-only view; the stored list itself is never handed out.
    return Collections.unmodifiableList( actionsData );
  }

  /**
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    return Objects.hash( actionsData, extArgs, quickTicketID, ticketData );
  }

  /**
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals( Object obj ) {
    if( this == obj ) {
      return true;
    }
    if( obj == null ) {
      return false;
    }
    if( getClass() != obj.getClass() ) {
      return false;
    }
    ApplicableQuickTicketVO other = (ApplicableQuickTicketVO)obj;
    return Objects.equals( actionsData, other.actionsData )
           && Objects.equals( extArgs, other.extArgs )
           && Objects.equals( quickTicketID, other.quickTicketID )
           && Objects.equals( ticketData, other.ticketData );
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    return "ApplicableQuickTicketVO [quickTicketID=" + quickTicketID
           + ", ticketData=" + ticketData + ", extArgs=" + extArgs
           + ", actionsData=" + actionsData + "]";
  }

  /**
   * <p>
   * Use this method to convert extension argument value of 'appointment' from relative to not relative one.<br>
   * Relative value - specified in minutes between current date and appointment date (e.g., '1440' means 24 hours from now);<br>
   * Not relative value - timestamp with appointment date (current date + relative value).
   * </p>
   * <p>
   * If extension arguments are null or don't contain extension argument 'appointment', nothing happens.
   * </p>
   *
   * @param extArgs extension arguments.
   */
  public static void convertRelativeValueOfExtArgAppointmentToNotRelative( @Nullable ExtensionArguments extArgs ) {
    if( extArgs == null ) {
      return;
    }
    Long appointment = extArgs.get( ExtensionArguments.EXTARG_APPOINTMENT );
    // A missing appointment leaves the arguments unchanged. A second call would read the stored
    // timestamp as minutes again, so convert each set of arguments only once. For example, 1440
    // becomes now + 86,400,000 ms.
    if( appointment != null ) {
      extArgs.put( ExtensionArguments.EXTARG_APPOINTMENT, System.currentTimeMillis() + TimeUnit.MINUTES.toMillis( appointment ) );
    }
  }

  private static void throwIfContainsRelativeProcessingTime( List<? extends ApplicableActionData> actionsData ) {
    for( int index = 0; index < actionsData.size(); index++ ) {
      ApplicableActionData data = actionsData.get( index );
      ProcessingTime processingTime = data.getReaStepData().get( ReaStepVO.FIELD_PROCESSING_TIME );
      if( processingTime != null ) {
        if( QuickTicketProcessingTime.isRelativeProcessingTime( processingTime ) ) {
          String msg = "actions data must not contain relative processing time";
          // The action may be unknown; the message then carries an empty display name.
          ActionVO action = TicketManager.getTicketActionChecker().getActionByUniqueID( data.getUniqueActionID(), -1 );
          String actionDisplayName = action == null ? "" : action.getDisplayValue();
          throw QuickTicketException.forIAE( msg, index, actionDisplayName );
        }
      }
    }
  }

  private static void throwIfContainsSendMailActionsWithExtData( List<? extends ApplicableActionData> actionsData ) {
    ActionVO actionSendMail = ActionManager.getInstance().get( Actions.AKTION_EMAIL_SENDEN );
    String  sendMailActionUniqueID = actionSendMail.getUniqueID();
    for( int index = 0; index < actionsData.size(); index++ ) {
      ApplicableActionData data = actionsData.get( index );
      // Send-mail extension data is rejected only on the action fetched as actionSendMail; other
      // actions may still carry it.
      if( Objects.equals( sendMailActionUniqueID, data.getUniqueActionID() )
          && data.getExtensionArguments().containsExtArg( QuickTicketServerPlugin.EXTARG_SEND_MAIL_FROM_QT_DATA ) ) {
        String msg = "data of action sendMail must not include sendMail's extension data";
        throw QuickTicketException.forIAE( msg, index, actionSendMail.getDisplayValue() );
      }
    }
  }

  public static void throwIfContainsActionsInIncorrectOrder( List<? extends ApplicableActionData> actionsData ) {
    // Collectors.toMap throws IllegalStateException if two actions share a unique ID.
    Map<String, ActionVO> actionsByUniqueIDs = ActionManager.getInstance()
                                                            .getAll( false )
                                                            .stream()
                                                            .collect( Collectors.toMap( a -> a.getUniqueID(), a -> a ) );
    // An unknown unique ID maps to null, which the list check reports as an unknown action at its
    // index.
    List<ActionVO> actions = actionsData.stream()
                                        .map( data -> actionsByUniqueIDs.get( data.getUniqueActionID() ) )
                                        .collect( Collectors.toList() );
    throwIfListContainsActionsInIncorrectOrder( actions );
  }

  public static void throwIfContainsUnsupportedActions( List<? extends ApplicableActionData> actionsData ) {
    QuickTicketManager qtManager = ServerPluginManager.getInstance().getSingleInstance( QuickTicketManager.class );
    List<String> supportedActionUniqueIDs = qtManager.getActionsAvailableForQuickTickets()
                                                     .stream()
                                                     .map( ActionVO::getUniqueID )
                                                     .collect( Collectors.toList() );

    // append by hand UNIQUE ID of action 'edit reastep'
    String editReaStepTextActionUniqueID = ActionManager.getInstance().get( Actions.AKTION_EDIT_REASTEP_TEXT ).getUniqueID();
    // This lets that action pass even when getActionsAvailableForQuickTickets does not list it.
    supportedActionUniqueIDs.add( editReaStepTextActionUniqueID );

    // Stops at the first unsupported action and reports its index.
    for( int index = 0; index < actionsData.size(); index++ ) {
      String uniqueActionID = actionsData.get( index ).getUniqueActionID();
      if( !supportedActionUniqueIDs.contains( uniqueActionID ) ) {
        ActionVO action = TicketManager.getTicketActionChecker().getActionByUniqueID( uniqueActionID, -1 );
        String actionDisplayName = action == null ? "" : action.getDisplayValue();
        throw QuickTicketException.forIAE( QuickTicketServerPlugin.MSG.getMsg( "quickticketmanager.errormessage.action.unsupported" ),
                                           index,
                                           actionDisplayName );
      }
    }
  }

  public static void throwIfContainsActionIDsInIncorrectOrder( List<Integer> actionIDs ) {
    // Applies the same ordering rules as for action data, checked by numeric action IDs.
    List<ActionVO> actions = actionIDs.stream()
                                      .map( id -> ActionManager.getInstance().get( id ) )
                                      .collect( Collectors.toList() );
    throwIfListContainsActionsInIncorrectOrder( actions );
  }

  /**
   * Rules: every action is known, none has a deleted status, ID 5 appears at most once, and a
   * closed-status action may only be last, so there is at most one. An empty list passes. For
   * example, [A, close, B] fails at index 1.
   */
  private static void throwIfListContainsActionsInIncorrectOrder( List<ActionVO> actions ) {

    int authorizeActionCount = 0;

    for( int index = 0; index < actions.size(); index++ ) {
      ActionVO action = actions.get( index );
      // Checked first because the checks below dereference the action.
      if( action == null ) {
        throw QuickTicketException.forIAE( QuickTicketServerPlugin.MSG.getMsg( "quickticketmanager.errormessage.action.unknown" ), index, "" );
      }

      if( Status.isDeletedStatus( action.getStatusID() ) ) {
        throw QuickTicketException.forIAE( QuickTicketServerPlugin.MSG.getMsg( "quickticketmanager.errormessage.action.invalidStatus" ), index, action.getDisplayValue() );
      }

      // check for actions that must be found only once (5 = authorize)
      if( 5 == action.getId() ) {
        if( authorizeActionCount > 0 ) {
          throw QuickTicketException.forIAE( QuickTicketServerPlugin.MSG.getMsg( "quickticketmanager.errormessage.action.authorize" ), index, action.getDisplayValue() );
        }
        authorizeActionCount += 1;
      }

      // only last actions may be close
      if( Status.isClosedStatus( action.getStatusID() ) ) {
        boolean lastAction = index + 1 == actions.size();
        if( !lastAction ) {
          throw QuickTicketException.forIAE( QuickTicketServerPlugin.MSG.getMsg( "quickticketmanager.errormessage.action.closed" ), index, action.getDisplayValue() );
        }
      }
    }
  }
}
