package com.inet.helpdesk.ticketmanager.trigger;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserClassManager;
import com.inet.helpdesk.core.ticketmanager.model.BundleStepsFilter;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEvent;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Hashtable;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import srv.automatic.trigger.Trigger;
import srv.automatic.trigger.TriggerFieldsHelper;
import srv.automatic.trigger.TriggerHandler;

/**
 * Register an event listener which executes the legacy trigger 3 (status
 * change) and/or 5 (ITIL change) for ticket state changes.
 */
public class StatusAndItilChangeTrigger
{
  /**
   * See {@link HDConfigKeys#EXTENDED_STATE_EVENTS}
   */
  private static final ConfigValue<Boolean> EXTENDED_STATE_EVENTS = new ConfigValue<>( HDConfigKeys.EXTENDED_STATE_EVENTS );

  /**
   * Array with the status ids for which the status trigger is executed.
   */
  private static int[] status_where_status_trigger_must_trigger = new int[0];

  private StatusAndItilChangeTrigger()
  {
    //no instance
  }

  /**
   * Register an event listener which executes the legacy trigger 3 (status change) and/or 5 (ITIL change) for ticket
   * state changes.
   *
   * @param spm the {@link ServerPluginManager} to add the listener to.
   */
  public static void registerTriggerAsListener( ServerPluginManager spm )
  {
    // The listener runs trigger 3 (status) and trigger 5 (ITIL) for every changed ticket in an
    // event, and both can fire for the same change.
    spm.register( TicketEventListener.class, new TicketEventListener()
    {
      @Override
      public void handleEvent( final TicketEvent event )
      {
        // This is resolved once per event and shared by all its tickets. It is null when the event
        // has no responsible user or that user is the privileged account.
        UserAccount executingUser = getExecutingUser( event.getResponsibleUserAccountID() );

        for( ChangedTicketVO changedTicket : event.getChangedTickets() )
        {
          TicketVO oldData = changedTicket.getOldTicket();
          TicketVO newData = changedTicket.getNewTicket();

          // Skip the ticket if there is no new version, or if it is a bundle slave before or after
          // the change, or if it is an inquiry.
          if( newData == null ||
              (oldData != null && oldData.isSlaveInBundle()) ||
              newData.isSlaveInBundle() ||
              newData.isInquiry() )
          {
            // the trigger is not executed for bundle slaves or inquiries
            continue;
          }

          // on a new ticket or a status change, run the status trigger if the new status is configured for it
          if( oldData == null || oldData.getStatusID() != newData.getStatusID() )
          {
            // Only ids from 100 to 399 survive readStatusWhenStatusTriggerMustRun. Dropped ids are
            // stored as 0.
            for( int triggerStatus : status_where_status_trigger_must_trigger )
            {
              if( newData.getStatusID() == triggerStatus )
              {
                // the status trigger must run for this status id --> execute it
                executeTrigger( newData, 3, executingUser );
                // Stop at the first match, so a status listed twice still runs the trigger only
                // once.
                break;
              }
            }
          }

          // check if itil has changed
          if( oldData != null && !Objects.equals( oldData.getItilID(), newData.getItilID() ) )
          {
            // New tickets never run the ITIL trigger, because there is no old ITIL value to
            // compare. If both triggers apply, the status trigger runs first.
            executeTrigger( newData, 5, executingUser );
          }
        }
      }
    } );
  }

  /**
   * Executes the status trigger after an action that did not change the status of the ticket, if extended state
   * events are enabled and the current status is configured for the status trigger.
   * Nothing is done for new tickets, bundle slaves, inquiries and action status settings below 100.
   *
   * @param oldData
   *     The ticket version from before the action was executed
   * @param newData
   *     The ticket version after the action was executed
   * @param actionStatus
   *     The status setting of the action
   */
  public static void executeStatusTriggerIfActionDidNotChangeStatus( @Nullable TicketVO oldData,
                                                                     @Nonnull TicketVO newData,
                                                                     int actionStatus )
  {
    // The setting is read on every call, so changing it takes effect without re-registration.
    if( !EXTENDED_STATE_EVENTS.get() )
    {
      // extended state events are disabled --> nothing to do here.
      return;
    }

    if( oldData == null )
    {
      // do nothing for new tickets
      return;
    }

    if( oldData.isSlaveInBundle() || newData.isSlaveInBundle() )
    {
      // the status trigger is not executed for bundle slaves
      return;
    }

    if( oldData.isInquiry() )
    {
      // a trigger is not executed for inquiries
      return;
    }

    // Only action status settings of 100 or more can run the trigger here.
    if( actionStatus < 100 )
    {
      return;
    }

    // A real status change is already handled by the event listener. Returning here keeps the
    // trigger from running twice.
    if(oldData.getStatusID() != newData.getStatusID() )
    {
      // the status was changed --> nothing to do here.
      return;
    }

    for( int triggerStatus : status_where_status_trigger_must_trigger )
    {
      if( newData.getStatusID() == triggerStatus )
      {
        // the status trigger must run for this status id --> execute it
        UserAccount executingUser = getExecutingUser( UserManager.getInstance().getCurrentUserAccountID() );
        executeTrigger( newData, 3, executingUser );
        break;
      }
    }
  }

  /**
   * Return the user account for the given account id, or null if the id is null or the privileged account.
   *
   * @param responsibleUserAccID the id
   * @return the account or null
   */
  private static @Nullable UserAccount getExecutingUser( @Nullable GUID responsibleUserAccID )
  {
    // The privileged account is treated like no user, so the trigger gets no "stepproducer" entry.
    if( responsibleUserAccID == null ||
        UserManager.PRIVILEGED_ACCOUNT_ID.equals( responsibleUserAccID ) )
    {
      return null;
    }
    return UserManager.getInstance().getUserAccount( responsibleUserAccID );
  }

  private static void executeTrigger( TicketVO ticket, int triggerType, @Nullable UserAccount executingUser )
  {
    try
    {
      // An unconfigured trigger type yields null, which makes this call a no-op.
      final Trigger tr = TriggerHandler.getTrigger( triggerType );

      if( tr == null )
      {
        return;
      }

      //create a hashtable which holds the ticket data for the trigger
      Hashtable<String, String> ht = new Hashtable<>();
      // These keys are the names the trigger receives. Renaming one changes what the trigger sees.
      ht.put( "aufid", Integer.toString( ticket.getID() ) );
      ht.put( "priid", String.valueOf( ticket.getPriorityID() ) );
      ht.put( "pribezeichnung", getDisplayValue( PriorityManager.getInstance().get( ticket.getPriorityID() ) ) );
      ht.put( "status", String.valueOf( ticket.getStatusID() ) );
      try
      {
        // If the category lookup fails, the failure is only logged. "betreff" is then left out and
        // the trigger still runs.
        String categoryPathOrThrow = CategoryManager.getInstance().findCategoryPathOrThrow( ticket.getCategoryID() );
        ht.put( "betreff", categoryPathOrThrow );
      }
      catch( Exception e )
      {
        HDLogger.warn( "Invalid category: " + ticket.getCategoryID() );
        HDLogger.warn( e );
      }

      //try to get the action data of the status trigger
      if( triggerType == 3 )
      {
        // With 4 steps, indexes 3, 2 and 1 are checked and index 0 never is. With zero or one step
        // the loop does not run, and the step keys stay absent.
        List<ReaStepVO> reaSteps = TicketManager.getReader().getReaStepsForTicket( ticket.getID(), BundleStepsFilter.WITHOUT_BUNDLE_STEPS );
        // search backwards from the last step (the first step is skipped)
        // for the first step whose action has the same status as the ticket.
        for( int i = reaSteps.size() - 1; i > 0; i-- )
        {
          ReaStepVO step = reaSteps.get( i );
          ActionVO action = ActionManager.getInstance().get( step.getActionID() );
          if( action.getStatusID() == ticket.getStatusID() )
          {
            ht.put( "step_action", action.getDisplayValue() );

            ReaStepTextVO stepTextVO = TicketManager.getReader().getReaStepText( step.getID() );
            // An empty step text is passed as "" rather than null.
            ht.put( "step_text", stepTextVO.isEmpty() ? "" : stepTextVO.getText() );
            ht.put( "step_html", String.valueOf( stepTextVO.hasHtmlContent() ) );
            break;
          }
        }
      }

      GUID resID = ticket.getResourceID();
      // A missing resource id or an unknown group both give an empty "resbezeichnung".
      // "parent_resbezeichnung" is only set when the parent group is found.
      UserGroupInfo res = resID == null ? null : UserGroupManager.getInstance().getGroup( resID );
      ht.put( "resbezeichnung", res == null ? "" : res.getDisplayName() );
      if( res != null && res.getParentID() != null )
      {
        UserGroupInfo parentRes = UserGroupManager.getInstance().getGroup( res.getParentID() );
        if( parentRes != null )
        {
          ht.put( "parent_resbezeichnung", parentRes.getDisplayName() );
        }
      }
      // "klassifizierung" and "itilbezeichnung" are left out, not set empty, when the ticket has
      // no value.
      if( ticket.getClassificationID() != null )
      {
        ht.put( "klassifizierung", getDisplayValue( ClassificationManager.getInstance().get( ticket.getClassificationID() ) ) );
      }
      if( ticket.getItilID() != null )
      {
        ht.put( "itilbezeichnung", getDisplayValue( ItilManager.getInstance().get( ticket.getItilID() ) ) );
      }
      UserAccount userAccount = getUserAccountForTicketOwner( ticket.getOwnerID() );
      if( userAccount != null )
      {
        ht.put( "gebbezeichnung", getDisplayValue( LocationManager.getInstance().get( (Integer)userAccount.getValue( HDUsersAndGroups.FIELD_LOCATION_ID ) ) ) );
        ht.put( "benutzerklasse", getDisplayValue( UserClassManager.getInstance().get( (Integer)userAccount.getValue( HDUsersAndGroups.FIELD_CLASS_ID ) ) ) );
        // "benutzergruppe" repeats the user class name.
        ht.put( "benutzergruppe", ht.get( "benutzerklasse" ) );
        ht.put( "username", userAccount.getDisplayName() );
        ht.put( "useremail", Objects.toString( userAccount.getValue( (UserField)UsersAndGroups.FIELD_EMAIL ), "" ) );
        ht.put( "sprid", Objects.toString( userAccount.getValue( HDUsersAndGroups.FIELD_LANGUAGE ), "" ) );
      }
      else
      {
        // Without an owner account, the owner keys are set to "", but "benutzergruppe" is not set.
        ht.put( "gebbezeichnung", "" );
        ht.put( "benutzerklasse", "" );
        ht.put( "username", "" );
        ht.put( "useremail", "" );
        ht.put( "sprid", "" );
      }

      ht.put( "e-mail empfaenger", "" );
      // "stepproducer" is absent for the privileged account or when there is no user.
      if( executingUser != null )
      {
        ht.put( "stepproducer", executingUser.getDisplayName() );
      }

      TriggerFieldsHelper.writeTicketFieldsIntoMap( ht, ticket );
      // userAccount may be null here.
      TriggerFieldsHelper.writeUserFieldsIntoMap( ht, userAccount );

      //execute the trigger with the collected data
      tr.checkData( ht, true );
    }
    catch( Throwable trErr )
    {
      // Throwable is caught so that a failing trigger never reaches the caller or the event
      // dispatch; it is only logged.
      HDLogger.error( "Following error occurred during execution of trigger for ticket with ID=\"" + ticket.getID() + "\":" );
      HDLogger.error( trErr );
    }
  }

  private static UserAccount getUserAccountForTicketOwner( @Nullable GUID ticketOwnerID )
  {
    if( ticketOwnerID == null )
    {
      return null;
    }
    return UserManager.getInstance().getUserAccount( ticketOwnerID );
  }

  private static String getDisplayValue( FieldVO fieldVo )
  {
    if( fieldVo != null )
    {
      return fieldVo.getDisplayValue();
    }
    return "";
  }

  /**
   * helper function to read the status values for which the status trigger must run from a string with values
   * separated by ','.
   *
   * @param str
   *          the string
   */
  public static void readStatusWhenStatusTriggerMustRun( String str )
  {
    // Reads a comma-separated list of status ids. The array size is the number of commas plus one.
    // For "100,,300," that gives size 4, but the tokenizer yields only 2 values, so the remaining
    // slots stay 0. An empty string gives {0}.
    int i;
    // count how many values the string holds
    int count = 1;
    for( i = 0; i < str.length(); i++ )
    {
      if( str.charAt( i ) == ',' )
      {
        count++;
      }
    }
    // The old array is replaced before parsing. Values are trimmed; a value that still fails
    // parseInt throws and leaves this partly filled array in place.
    status_where_status_trigger_must_trigger = new int[count];
    count = 0;

    // read the data from the string into the array
    StringTokenizer stok = new StringTokenizer( str, "," );
    while( stok.hasMoreTokens() )
    {
      String value = stok.nextToken();
      status_where_status_trigger_must_trigger[count++] = Integer.parseInt( value.trim() );
    }

    // reset all values that are not legacy status values to 0.
    for( i = 0; i < status_where_status_trigger_must_trigger.length; i++ )
    {
      // Example: "50,150,400" becomes {0,150,0}.
      if( status_where_status_trigger_must_trigger[i] < 100 || status_where_status_trigger_must_trigger[i] >= 400 )
      {
        status_where_status_trigger_must_trigger[i] = 0;
      }
    }
  }
}
