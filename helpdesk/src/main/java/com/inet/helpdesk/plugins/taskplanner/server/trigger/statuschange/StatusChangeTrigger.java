package com.inet.helpdesk.plugins.taskplanner.server.trigger.statuschange;

import com.inet.config.ConfigValue;
import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSlaveForEnduser;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEvent;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.model.tickets.additionalaccess.TicketAdditionalAccessValue;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.helpdesk.plugins.taskplanner.server.HDPlaceholderUtils;
import com.inet.helpdesk.plugins.taskplanner.server.HDTaskPlannerDataListener;
import com.inet.helpdesk.plugins.taskplanner.server.TicketChannelFilterSupport;
import com.inet.helpdesk.plugins.taskplanner.server.TicketFilterChecker;
import com.inet.helpdesk.plugins.taskplanner.server.placeholder.PlaceholderProvider;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.notification.Notification;
import com.inet.notification.NotificationManager;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.utils.FrequencyCounter;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.trigger.Trigger;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.usersandgroups.api.Hash;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.awt.Font;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Trigger which is triggered when some events occur in tickets.
 */
public class StatusChangeTrigger implements Trigger, TicketEventListener {

  private static final ConfigValue<String> DEFAULT_TICKET_FONT_NAME_VALUE = new ConfigValue<>(HDConfigKeys.DEFAULT_TICKET_FONT_NAME);

  private static final ConfigValue<Integer> DEFAULT_TICKET_FONT_SIZE_VALUE = new ConfigValue<>(HDConfigKeys.DEFAULT_TICKET_FONT_SIZE);


  private final String            whenToTrigger;

  /** A set of ticket ids for which the trigger is being processed */
  private final Set<Integer>      processingTickets = Collections.synchronizedSet(new HashSet<>());

  /**
   * A null list accepts any status.
   */
  private final List<Integer>      statusFilter;

  private final TicketFilterChecker filterChecker;

  private final String                fieldToWatch;

  private GUID taskID;

  /**
   * The action to run on trigger.
   */
  protected TriggerAction        triggerAction;

  /**
   * Contains a list of the tickets which about to be checked with their properties.
   * The ids are added synchronously to prevent one ticket about to be checked twice at the
   * same time.
   *
   * The id is removed again when ticketsChanged is called.
   */
  private final Set<Integer> ticketsAboutToCheck = Collections.synchronizedSet(new HashSet<>());

  /**
   * Counts how often the trigger was run for each ticket within the last minute.
   * The ids are only synchronously removed and added.
   */
  private final Map<Integer, FrequencyCounter> ticketsTriggeredWhen = new HashMap<>();

  /**
   * The frequency of tickets which are on cooldown to prevent an endless loop.
   * A ticket stays on cooldown while its counter is within the last 5 minutes.
   */
  private final Map<Integer, FrequencyCounter> ticketsOnCooldown = new HashMap<>();

  /**
   * Create a new instance of this trigger
   *
   * @param definition The definition with configuration parameter.
   * @param statusFilter The list of status ids to validation.
   */
  public StatusChangeTrigger( TriggerDefinition definition, List<Integer> statusFilter, GUID taskID )
  {
    // With no property set, the trigger runs on status change and watches no field.
    whenToTrigger = definition.getProperties().getOrDefault( "PROPERTY_WHEN_TO_TRIGGER", "WHEN_TO_TRIGGER_ON_STATUS_CHANGE" );
    fieldToWatch = definition.getProperties().getOrDefault( "PROPERTY_FIELD_VALUE_TO_WATCH", "" );
    filterChecker = new TicketFilterChecker( definition.getProperties() );
    this.statusFilter = statusFilter;
    this.taskID = taskID;
  }

  /**
   * The action is set before registering, so the first event already sees it.
   */
  @Override
  public void activate( GUID taskGUID, TriggerAction triggerAction )
  {
    this.triggerAction = triggerAction;
    registerListener();
  }

  /**
   * Register a listener for getting ticket changed events
   */
  protected void registerListener()
  {
    HDTaskPlannerDataListener.addListener( this );
  }

  @Override
  public void deactivate()
  {
    // Nulled before unregistering, so events still in flight return early.
    triggerAction = null;
    unregisterListener();
  }

  /**
   * Unregister a listener for getting ticket changed events
   */
  protected void unregisterListener()
  {
    HDTaskPlannerDataListener.removeListener( this );
  }

  /**
   * Callback for getting ticket changes that maybe affects this trigger
   *
   * @param list list of changed tickets
   */
  public void ticketsChanged( List<ChangedTicketVO> list )
  {

    list.forEach( changed -> {
      List<Integer> ticketAsList = Collections.singletonList( changed.getTicketID() );

      Set<Integer> reaStepIds = changed.getReaStepIDs();

      if( reaStepIds != null ) {
        // Only the rea step with the highest id is read. An empty id set is handled like a missing
        // one.
        Integer maxId = reaStepIds.stream().max( Integer::compareTo ).orElse( null );

        if( maxId != null ) {
          int reaStepID = maxId;

          try {
            ReaStepVO reaStep = TicketManager.getReader().getReaStep( reaStepID );
            MutableReaStepData reaStepData = reaStep != null ? reaStep.getReaStepDataCopy() : null;

            ReaStepTextVO reaStepTextVO = TicketManager.getReader().getReaStepText( reaStepID );
            // An empty string stands for "no text". It is passed on as plain text, with isHtml
            // false.
            String text = reaStepTextVO != null ? reaStepTextVO.getText() : ""; // Get text so it is already after detecting if text contains html

            ActionVO action = reaStep != null ? ActionManager.getInstance().get( reaStep.getActionID() ) : null;

            boolean isHtml = reaStepTextVO != null ? reaStepTextVO.hasHtmlContent() : false;

            ticketsChanged( ticketAsList, action, reaStep, reaStepTextVO, reaStepData, text, isHtml );

          } catch( AccessDeniedException ignore ) {
            ticketsAboutToCheck.removeAll( ticketAsList );
          }
        } else {
          ticketsChanged( ticketAsList, null, null, null, null, "", false );
        }
      } else {
        ticketsChanged( ticketAsList, null, null, null, null, "", false );
      }
    } );
  }

  /**
   * Callback for getting ticket changes that maybe affects this trigger when the reaStep for the ticket is known
   *
   * @param ticketIDsThatHasChanges The list of changed ticket ids
   * @param action The action of the rea step, or null
   * @param reaStep The rea step, or null
   * @param reaStepText The text of the rea step, or null
   * @param reaStepData The data of the rea step, or null
   * @param text The text of the rea step. Is empty, if not available.
   * @param isHtml True, if the text contains HTML
   */
  protected void ticketsChanged( List<Integer> ticketIDsThatHasChanges, ActionVO action, ReaStepVO reaStep, ReaStepTextVO reaStepText, MutableReaStepData reaStepData, String text, boolean isHtml )
  {
    // Removed before anything else, even when the trigger is deactivated. Otherwise handleEvent
    // would keep skipping these tickets forever.
    ticketsAboutToCheck.removeAll( ticketIDsThatHasChanges );

    // Read once into a local, because deactivate may null the field from another thread. The timer
    // task uses only this local.
    TriggerAction currentAction = triggerAction;
    if( currentAction == null ) {
      return;
    }

    // Both counter maps are plain HashMaps. Every read and write of ticketsTriggeredWhen and
    // ticketsOnCooldown must stay inside this monitor.
    synchronized( ticketsTriggeredWhen ) {
      // The cooldown check comes after isInFilter. A ticket whose 5-minute cooldown counter is
      // still at 1 or more is excluded here, before the rate limit is looked at.
      ticketIDsThatHasChanges = ticketIDsThatHasChanges.stream().filter( ticketID -> {
        return isInFilter( ticketID, reaStepText, text, isHtml );
      } ).filter( tId -> ticketsOnCooldown.get( tId ) == null || ticketsOnCooldown.get( tId ).getCount() < 1)
        .collect(Collectors.toList());

      // A ticket passes only while its counter shows fewer than 10 runs in the last 60 seconds, so
      // the 11th change within a minute is dropped. Tickets over the limit are put on cooldown
      // only when none of the list passes; otherwise they are just skipped for this call.
      List<Integer> filteredList = ticketIDsThatHasChanges.stream().filter( tId -> ticketsTriggeredWhen.get( tId ) == null || ticketsTriggeredWhen.get( tId ).getCount() < 10 ).collect(Collectors.toList());

      if( filteredList.size() != 0 ) {
        for( Integer ticketId : filteredList ) {
          // The first run of a ticket creates a 60-second counter. The same instance is put back,
          // so 10 increments within 60 seconds block the ticket at the check above.
          FrequencyCounter frequencyCounter = ticketsTriggeredWhen.getOrDefault( ticketId, new FrequencyCounter( 60, TimeUnit.SECONDS) );
          frequencyCounter.increment();
          ticketsTriggeredWhen.put( ticketId, frequencyCounter );
        }

        // The timer thread has no current user of its own. The caller's account is captured here
        // and restored by the scope in run.
        GUID currentUser = UserManager.getInstance().getCurrentUserAccountID();
        // Each call starts its own timer thread. Only the follow-up task below cancels it.
        Timer t = new Timer( "runTrigger" ); //$NON-NLS-1$
        t.schedule( new TimerTask()
        {
          @Override
          public void run()
          {
            try (UserAccountScope scope = UserAccountScope.create( currentUser )) {

              for( Integer ticketId : filteredList ) {
                TicketVO ticket;
                try {
                  ticket = TicketManager.getReader().getTicket( ticketId.intValue() );
                }
                catch( AccessDeniedException e ) {
                  continue;
                }
                if( ticket == null ) {
                  continue;
                }
                // prevent that triggers will trigger other triggers or itself infinitely
                if( HDTaskPlannerDataListener.getRegisteredInstance().wasTicketCreatedByThisTask( ticketId, taskID ) ) {
                  continue;
                }

                int status = ticket.getStatusID();
                boolean includeTicket = false;
                switch( whenToTrigger ) {
                  case "WHEN_TO_TRIGGER_ALWAYS":
                    includeTicket = true;
                    break;
                  case "WHEN_TO_TRIGGER_ON_STATUS_CHANGE":
                  case "WHEN_TO_TRIGGER_IF_STATUS_IS":
                    // A null statusFilter accepts any status.
                    includeTicket = statusFilter == null || statusFilter.contains( status );
                    break;
                  case "WHEN_TO_TRIGGER_ON_FIELD_CHANGE":
                  case "WHEN_TO_TRIGGER_ON_FIELD_CHANGE_ANY":
                  case "WHEN_TO_TRIGGER_ON_TICKET_ACTION":
                    includeTicket = true;
                    break;
                  // An unknown whenToTrigger value never runs the action.
                  default:
                    break;
                }

                if( !includeTicket ) {
                  continue;
                }
                // While an id is in processingTickets, isInFilter rejects every change to that
                // ticket. This includes changes made by the action itself.
                processingTickets.add( ticketId );

                // OK, we have a ticket which doesnt belong to my task, which field was changed and I want it on status change - run it
                Map<String, String> props = HDPlaceholderUtils.fillPlaceholderValuesFor( ticket );

                List<PlaceholderProvider> placeholderProviders = DynamicExtensionManager.getInstance().get( PlaceholderProvider.class );

                if( action != null ) {
                  props.put( "action.name", action.getDisplayValue() );
                  props.put( "action.id", action.getUniqueID() );

                  // The processing end is epoch milliseconds. It is formatted in the client's
                  // locale but in the server's default time zone.
                  ProcessingTime processingTime = reaStepData != null ? reaStepData.get( ReaStepVO.FIELD_PROCESSING_TIME ) : null;
                  Long processingEnd = processingTime != null ? processingTime.getEnd() : null;
                  if( processingEnd != null ) {
                    String whenString = java.time.format.DateTimeFormatter//
                        .ofLocalizedDateTime( FormatStyle.MEDIUM, FormatStyle.SHORT )//
                        .withLocale( ClientLocale.getThreadLocale() )//
                        .format( ZonedDateTime.ofInstant( new Date( processingEnd ).toInstant(), ZoneId.systemDefault() ) );
                    props.put( "action.when", whenString );
                  }

                  // on REA-step is the user the "responsible" user, in action.user is the logged in user (maybe an other)
                  GUID userID = reaStep != null ? reaStep.getUserID() : null;
                  String userName = reaStep != null ? reaStep.getDisplayName() : "";
                  // Falls back to the account's display name only when the rea step has none.
                  if( StringFunctions.isEmpty( userName ) && userID != null ) {
                    UserAccount user = UserManager.getInstance().getUserAccount( userID );
                    userName = user != null ? user.getDisplayName() : "";
                  }

                  // Raw milliseconds as a decimal string, or empty when the step has no processing
                  // end.
                  props.put( "action.when.timestamp", processingEnd != null ? processingEnd + "" : "" );
                  props.put( "action.user", userName != null ? userName : "" );
                  props.put( "action.user.id", userID != null ? userID.toString() : "" );

                  String stepDescription = reaStepData != null ? reaStepData.get( ReaStepVO.FIELD_DESC ) : "";
                  props.put( "action.stepdescription", stepDescription != null ? stepDescription : "" );

                  String stepTextHTML;
                  String stepText;
                  if( isHtml ) {
                    stepTextHTML = text;
                    stepText = HtmlConverter.html2text( stepTextHTML );
                  } else {
                    stepText = text;
                    stepTextHTML = HtmlConverter.text2html( stepText, getDefaultFont() );
                  }
                  // The prefix check ignores case. The result always starts with an html tag, for
                  // example "<p>x</p>" becomes "<html><p>x</p></html>".
                  if( stepTextHTML != null && !stepTextHTML.toLowerCase().startsWith( "<html>" ) ) {
                    stepTextHTML = "<html>" + stepTextHTML + "</html>";
                  }
                  props.put( "action.steptext", stepText );
                  props.put( "action.steptext.html", stepTextHTML );

                  String emailSender = reaStepData != null ? reaStepData.get( ReaStepVO.FIELD_EMAIL_IN ) : "";
                  props.put( "action.emailsender", emailSender != null ? emailSender : "" );


                  stepText = isHtml ? stepTextHTML : stepText;
                    // Provider values are put after the built-in keys, so a provider can override
                    // any of them.
                    placeholderProviders.forEach( pp -> pp.getPlaceholderValuesFor( action, reaStep, reaStepText ).entrySet().forEach( e -> props.put( e.getKey(), e.getValue() ) ) );
                } else {
                  // Without an action the built-in keys still exist as empty strings, so the
                  // placeholders resolve to nothing.
                  props.put( "action.name", "" );
                  props.put( "action.id", "" );
                  props.put( "action.when", "" );
                  props.put( "action.when.timestamp", "" );
                  props.put( "action.user", "" );
                  props.put( "action.user.id", "" );
                  props.put( "action.stepdescription", "" );
                  props.put( "action.steptext", "" );
                  props.put( "action.steptext.html", "" );
                  props.put( "action.emailsender", "" );

                  // Providers are also called with a null action, rea step and text.
                  placeholderProviders.forEach( pp -> pp.getPlaceholderValuesFor( action, reaStep, reaStepText ).entrySet().forEach( e -> props.put( e.getKey(), e.getValue() ) ) );
                }
                // this may potentially run for some time, so better prefetch all place holders you possibly need before
                // with the same thread as above
                String ticketIDProp = props.get( "Ticket ID" );
                // The "Ticket ID" placeholder is trimmed of surrounding whitespace before
                // execution.
                if( ticketIDProp != null ) {
                  props.put( "Ticket ID", ticketIDProp.trim() );
                }
                currentAction.execute( props );
              }
            } catch(Throwable error) {
              HDLogger.error(error); // ignore, otherwise the t.cancel will not be called
            }
            // Runs 3 seconds after the action on the same timer thread. Until then these tickets
            // stay blocked in isInFilter, and after that the thread is ended.
            t.schedule( new TimerTask()
            {
              @Override
              public void run()
              {
                processingTickets.removeAll( filteredList );
                t.cancel();
              }
            }, 3000 );


          }
        }, 1000 );
      } else if (ticketIDsThatHasChanges.size() > 0){

        // Every ticket that passed the filters is over the rate limit here. The task owner is
        // notified once, and each ticket goes on cooldown.
        TaskExecution taskExecution = getTaskExecutionFor( taskID );

        String changedTickets = ticketIDsThatHasChanges.stream().map( Object::toString ).collect( Collectors.joining( "," ) );
        String taskName = getTaskDefinitionFor( taskID ).getName();

        String title = HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TriggeredTooOften.Title", taskName, changedTickets );
        String message = HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TriggeredTooOften.Message", taskName, changedTickets);

        Notification notification = new Notification( title, message );
        sendNotification( taskExecution, notification );

        ticketIDsThatHasChanges.forEach( tId -> {
         // One increment is enough. For the next 5 minutes the count stays at least 1, and the
         // filter above rejects this ticket before the rate limit is checked.
         FrequencyCounter cooldownCounter = ticketsOnCooldown.getOrDefault( tId, new FrequencyCounter( 5, TimeUnit.MINUTES ));
         cooldownCounter.increment();
         ticketsOnCooldown.put( tId, cooldownCounter );
         } );
      }
    }
  }

  /**
   * Uses the configured ticket font. An empty name or a size of 0 or less falls back to the
   * defaults of the config keys.
   */
  public static Font getDefaultFont()
  {
    String defaultName = DEFAULT_TICKET_FONT_NAME_VALUE.get();
    int defaultSize = DEFAULT_TICKET_FONT_SIZE_VALUE.get();

    if( StringFunctions.isEmpty( defaultName ) ) {
      defaultName = HDConfigKeys.DEFAULT_TICKET_FONT_NAME.getDefault();
    }

    if( defaultSize <= 0 ) {
      defaultSize = Integer.parseInt( HDConfigKeys.DEFAULT_TICKET_FONT_SIZE.getDefault() );
    }

    return new Font( defaultName, Font.PLAIN, defaultSize );
  }

  /**
   * Check if the rea step text are in the defined filter
   *
   * @param ticketID The the where is the rea step
   * @param reaStepTextVO A markup text vo
   * @param text The text as plain text from the reaStepTextVO
   * @param isHtml True, if the text contains HTML
   * @return true, if the rea step was found and the text matches the filter
   */
  private boolean isInFilter( Integer ticketID, ReaStepTextVO reaStepTextVO, String text, boolean isHtml )
  {
    // The checks run from cheapest to most expensive. Every rejection here means the ticket is not
    // run.
    if( HDTaskPlannerDataListener.getRegisteredInstance().wasTicketCreatedByThisTask( ticketID, taskID ) ) {
      return false;
    }

    UserAccount user = UserManager.getInstance().getCurrentUserAccount();
    // Must run inside a user scope, since without a current user every ticket is rejected.
    if( user == null ) {
      HDLogger.warn( "TriggerTicketDataChangeListener: no current user - no ticket list" ); //$NON-NLS-1$
      return false;
    }
    if( processingTickets.contains( ticketID ) ) {
      return false;
    }

    TicketVO ticket;
    try {
      ticket = TicketManager.getReader().getTicket( ticketID.intValue() );
    }
    catch( AccessDeniedException e ) {
      return false;
    }

    // Prefers the text object when present. The plain text and the html flag are used only when
    // there is none.
    if( reaStepTextVO != null ) {
      return filterChecker.check( getServerValuesConnector(), ticket, user, reaStepTextVO );
    }

    return filterChecker.check( getServerValuesConnector(), ticket, user, text, isHtml );
  }

  /**
   * Get the server values connector to get the names for filter entries.
   *
   * @return A new instance of ServerValuesConnector.
   */
  protected ServerValuesConnector getServerValuesConnector()
  {
    return ServerPluginManager.getInstance().getSingleInstance( ServerValuesConnector.class );
  }

  /**
   * Get the task execution of a task ID
   *
   * @param taskID The task ID
   * @return The task execution
   */
  protected TaskExecution getTaskExecutionFor( GUID taskID )
  {
    return TaskPlanner.getInstance().getTaskExecution( taskID );
  }

  /**
   * Get the task definition of a task ID
   *
   * @param taskID The task ID
   * @return The task definition
   */
  protected TaskDefinition getTaskDefinitionFor( GUID taskID )
  {
    return TaskPlanner.getInstance().getTaskDefinition( taskID );
  }

  /**
   * Sends the given notification for the task execution.
   *
   * @param taskExecution The task execution owner
   * @param notification The notification to send.
   */
  protected void sendNotification( TaskExecution taskExecution, Notification notification )
  {
    NotificationManager.getInstance().sendNotification( taskExecution.getOwnerId(), notification );
  }

  @Override
  public void handleEvent( TicketEvent ticketEvent )
  {
    // The event has to be handled in the scope of the owner of the task execution of this trigger.
    // If there is no owner, the current user is used.
    TaskExecution currentExecution = TaskPlanner.getInstance().getTaskExecution(taskID);
    GUID ownerId;
    if(currentExecution !=null && currentExecution.getOwnerId() != null){
      ownerId = currentExecution.getOwnerId();
    } else ownerId = UserManager.getInstance().getCurrentUserAccountID();

    // A null owner, the privileged account, or an owner who is already the current user is handled
    // in the current scope without switching.
    if (ownerId != null && !ownerId.equals(UserManager.PRIVILEGED_ACCOUNT_ID) && !ownerId.equals(UserManager.getInstance().getCurrentUserAccountID())){
      try(UserAccountScope scope = UserAccountScope.create(ownerId)){
        // re-run the handling in the scope of the owner.
        // Inside, owner is now the current user, so we will not get recursion.
        handleEvent(ticketEvent);
      }
      return;
    }
    TriggerAction currentAction = this.triggerAction;
    if(currentAction == null)
      return;

    List<ChangedTicketVO> changedTickets = ticketEvent.getChangedTickets().stream().filter( vo -> {
      // If the ticket is an enduser slave, it will not have enough information.
      // that we need to check
      TicketVO newTicke = vo.getNewTicket();
      TicketVO newTicket = newTicke;
      // End-user slave tickets are reloaded in full. A ticket the current user cannot read is
      // dropped.
      if( newTicke instanceof TicketVOSlaveForEnduser) {
        try {
          newTicket = TicketManager.getReader().getTicket( newTicke.getID() );
        }
        catch(AccessDeniedException e ) {
          /*ignore - enduser cannot access this ticket*/
          return false;
        }
      } else if(newTicke == null) {
        return false;
      }

      TicketVO oldTick = vo.getOldTicket();
      TicketVO oldTicket = oldTick;
      if( oldTick instanceof TicketVOSlaveForEnduser) {
        try {
          oldTicket = TicketManager.getReader().getTicket( oldTick.getID() );
        }
        catch(AccessDeniedException e ) {
          /*ignore - enduser cannot access this ticket*/
          return false;
        }
      }

      boolean isTriggerOnStatusChange = "WHEN_TO_TRIGGER_ON_STATUS_CHANGE".equals( whenToTrigger );
      boolean isTriggerOnStatusIs = "WHEN_TO_TRIGGER_IF_STATUS_IS".equals( whenToTrigger );
      boolean isTriggerOnFieldChange = "WHEN_TO_TRIGGER_ON_FIELD_CHANGE".equals( whenToTrigger );
      boolean isTriggerOnFieldChangeAny = "WHEN_TO_TRIGGER_ON_FIELD_CHANGE_ANY".equals( whenToTrigger );
      boolean isTriggerOnAny = "WHEN_TO_TRIGGER_ALWAYS".equals( whenToTrigger );

      // A created ticket always passes, except in the FIELD_CHANGE_ANY mode. There it passes only
      // when the watched field has a value, or for additional access, at least one read or write
      // entry.
      if( oldTicket == null ) { // the ticket was created
        if( isTriggerOnFieldChangeAny && newTicket != null) {
          if( Tickets.FIELD_ADDITIONAL_ACCESS.getKey().equals( fieldToWatch ) ) {
            TicketAdditionalAccessValue additionalAccess = newTicket.getValue( Tickets.FIELD_ADDITIONAL_ACCESS );
            Set<Hash> readAccess = additionalAccess.getReadAccess();
            Set<Hash> writeAccess = additionalAccess.getWriteAccess();
            return readAccess.size() > 0 || writeAccess.size() > 0;
          } else {
            return !getStringValueOf( fieldToWatch, newTicket ).isEmpty();
          }
        }
        return true; // created tickets are a change - so we always return true here
      }

      // In the ALWAYS and IF_STATUS_IS modes, a change event with an unchanged last-changed time
      // is ignored.
      if ((isTriggerOnAny || isTriggerOnStatusIs) && newTicket !=null) {
        // ignore the change if the last changed time of the ticket stays the same
        long oldLastChanged = oldTicket.getLastChanged();
        long newLastChanged = newTicket.getLastChanged();
        if (oldLastChanged == newLastChanged)
          return false;
      }
      if (isTriggerOnStatusChange) {
        // Passes only when the status id differs. Whether the new status is in statusFilter is
        // checked later, in the timer task.
        return oldTicket.getStatusID() != newTicket.getStatusID();
      } else {
        if (isTriggerOnFieldChange) {
          // only trigger if the old ticket did not fit the filter yet
          UserAccount user = UserManager.getInstance().getCurrentUserAccount();
          // Only the old ticket is checked here. The new ticket has to match the filter later, in
          // isInFilter.
          boolean oldOneFitTheFilterAlready = filterChecker.check( getServerValuesConnector(), oldTicket, user );
          return !oldOneFitTheFilterAlready;
        } else if (isTriggerOnFieldChangeAny) {
          String oldkey = getStringValueOf(fieldToWatch, oldTicket);
          String newkey = getStringValueOf(fieldToWatch, newTicket);
          // Both values come from getStringValueOf, so an absent field compares as an empty string
          // on both sides.
          return !oldkey.equals(newkey);
        } else {
          return true;
        }
      }
    } ).filter( p -> ticketsAboutToCheck.add( p.getTicketID() ) ).collect( Collectors.toList() );

    // Tickets already waiting for a delayed check were skipped above and the others marked there,
    // so one ticket is never queued twice. These ids stay marked until ticketsChanged removes them
    // at its start.
    if( changedTickets.size() > 0 ) {
      // we don't want to force a reindex during a (potential long) transaction - so make it asynchron !
      Timer t = new Timer( "runTriggerCheck" ); //$NON-NLS-1$
      // the delayed check runs as the owner of the task execution, or the current user if there is none
      TaskExecution execution = TaskPlanner.getInstance().getTaskExecution(taskID);
      GUID currentUser;
      if(execution !=null && execution.getOwnerId() != null){
        currentUser = execution.getOwnerId();
      } else currentUser = UserManager.getInstance().getCurrentUserAccountID();
      // Waits 500 ms before checking so the check runs outside the caller's thread. It runs as the
      // task owner, or as the current user when there is no owner.
      t.schedule( new TimerTask()
      {
        @Override
        public void run()
        {
          // Ensure that the thread-local is correctly set when executed in the timer thread
          try(UserAccountScope scope = UserAccountScope.create( currentUser )){
            ticketsChanged( changedTickets );
          } catch(Exception exc){
            HDLogger.error(exc);
          } finally {
            t.cancel();
          }
        }
      }, 500 );
    }
  }

  /** Workaround for actions.
   *
   * @param fieldToWatch either a standard field, or a custom field key.
   * @param ticket a ticket for which the method will aquire the fieldToWatch (it has to be non null)
   * @return a non-null value of the ticket (empty string if the value was null)
   */
  @Nonnull
  String getStringValueOf(String fieldToWatch, TicketVO ticket) {
    // The filter-type keys are resolved first. Any other key is looked up among the ticket field
    // definitions.
    switch( fieldToWatch ) {
      case( "FilterTypeCategory" ):
        return ticket.getCategoryID() + "";
      case( "FilterTypeResource" ):
        return ticket.getResourceID() + "";
      case( "FilterTypeProcessFilter" ): {
        // Without the ticketprocess plugin, the process value is always empty.
        if( !ServerPluginManager.getInstance().isPluginLoaded( "ticketprocess" ) ) {
          return "";
        }
        TicketProcess processOfTicket = TicketProcessManager.getProcessOfTicket( ticket );
        return processOfTicket == null ? "" : processOfTicket.getId() + "";
      }
      case( "FilterTypeTicketChannel" ):
        return TicketChannelFilterSupport.getChannelKey( ticket );
    }
    final List<TicketFieldDefinition> fieldDefs = DynamicExtensionManager.getInstance().get( TicketFieldDefinition.class );
    // Sorted by ascending priority, so when keys repeat, the definition with the lowest priority
    // value decides.
    Collections.sort( fieldDefs, Comparator.comparingInt( TicketFieldDefinition::getPriority ) );
    for( TicketFieldDefinition d : fieldDefs ) {
      if( d.getFieldKey().equals( fieldToWatch ) ) {
        TicketField<Object> ticketField = Tickets.getFieldByKey( d.getFieldKey() );
        Object value = ticket.getValue( ticketField );
        return value == null ? "" : value + "";
      }
    }
    // Read hashes sorted, then a "----" separator, then write hashes sorted, all as JSON. Sorting
    // makes equal sets give equal strings, for example read {b,a} with write {c} gives
    // ["a","b","----","c"].
    if( Tickets.FIELD_ADDITIONAL_ACCESS.getKey().equals( fieldToWatch ) ) {
      TicketAdditionalAccessValue additionalAccess = ticket.getValue( Tickets.FIELD_ADDITIONAL_ACCESS );
      Set<Hash> readAccess = additionalAccess.getReadAccess();
      Set<Hash> writeAccess = additionalAccess.getWriteAccess();
      List<String> accessAsReproducibleStringRepresentation = new ArrayList<>();
      readAccess.stream().map( (h) -> {
        return h.toString();
      } ).sorted().forEach( s -> accessAsReproducibleStringRepresentation.add(s));
      accessAsReproducibleStringRepresentation.add("----");
      writeAccess.stream().map( (h) -> {
        return h.toString();
      } ).sorted().forEach( s -> accessAsReproducibleStringRepresentation.add(s));
      return new Json().toJson( accessAsReproducibleStringRepresentation );
    }
    // Unknown keys give an empty string, so for them FIELD_CHANGE_ANY never sees a change.
    return "";
  }
}
