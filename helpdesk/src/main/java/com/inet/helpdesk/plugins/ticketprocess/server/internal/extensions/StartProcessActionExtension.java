/*
 * Starts a chosen ticket process when the apply-process action runs on a ticket. The factory turns
 * the process taken from the extension arguments into an Extension, and it reports the start
 * activity's required fields as mandatory. When the action runs, the Extension finishes any other
 * running process through a sub-operation and then checks that the process may start on this
 * ticket. It then writes the process attributes into the new ticket version, enters the start
 * activity, and queues logging and parallel-ticket timers to run after the ticket is written.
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
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.plugins.ticketprocess.server.api.ProcessValidationException;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ActiveProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ParallelTicket;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcessErrorCodes;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcessSettings;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.ProcessTickets;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.ParallelTicketTimer;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.ProcessOperations;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.ProcessTicketEventLog;
import com.inet.helpdesk.plugins.ticketprocess.server.internal.validation.ProcessAnalyser;
import com.inet.id.GUID;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nullable;

/**
 * An extension for the {@link TicketManager} that starts the selected process
 */
public class StartProcessActionExtension implements TicketActionExtensionFactory
{

  /**
   * {@inheritDoc}
   */
  @Override
  public TicketActionExtension createIfApplicable( OperationChangedTicket newVersion,
                                                   ActionVO action,
                                                   ExtensionArguments extensionArgs,
                                                   MutableReaStepData changedFields )
  {
    // -19: the action that starts a process
    if (action.getId() == TicketProcessManager.ACTION_APPLY_PROCESS )
    {
      // The process must come in the extension arguments; a missing one with the apply action is
      // an error, not a skip.
      ActiveProcess ticketProcess = extensionArgs.get( TicketProcessManager.EXT_ARG_PROCESS_TO_START);
      if (ticketProcess != null)
      {
        // The modified flag may be absent; the Extension treats null the same as false.
        return new Extension( ticketProcess, extensionArgs.get( TicketProcessManager.EXT_ARG_PROCESS_TO_START_MODIFIED) );
      }
      else
      {
        throw new IllegalArgumentException( TicketProcessManager.MSG.getMsg( "validation.applyProcess.noProcessGiven" ) );
      }
    }
    // Returning null tells the ticket manager this factory does not handle any other action.
    return null;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Map<? extends TicketField<?>, ? extends String> checkForMandatoryFields( TicketVO currentState,
                                                                                  ActionVO action,
                                                                                  Consumer<TicketField<?>> mandatoryFieldsChecker, ExtensionArguments extensionArgs)
  {
    ActiveProcess ticketProcess = extensionArgs.get( TicketProcessManager.EXT_ARG_PROCESS_TO_START);
    // Contributes only for the apply-process action with a process given; otherwise it reports
    // nothing.
    if(ticketProcess !=null && action.getId() == TicketProcessManager.ACTION_APPLY_PROCESS  )
    {
      // Each required field key of the start activity is turned into its ticket field and handed
      // to the checker. The method always returns an empty map, so it adds no messages of its own.
      ticketProcess.getProcessDefinition().getStart().getRequiredFieldKeys().stream().map( key -> Tickets.getFieldByKey( key ) )
                               .forEach( f -> mandatoryFieldsChecker.accept( f ) );
    }
    return Collections.emptyMap();
  }

  /**
   * Carries the process to start and its modified flag for a single apply-process action.
   */
  private class Extension implements TicketActionExtension
  {
    private ActiveProcess toStart;
    private Boolean modified;

    public Extension( ActiveProcess toStart, @Nullable Boolean modified )
    {
      this.toStart = toStart;
      this.modified = modified;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void extendTicketAction( ActionVO action, OperationChangedTicket newVersion, OperationNewReaStep record, TicketSubOperations subOperations )
    {
      TicketProcess processOfTicket = ProcessOperations.getProcessOfTicket( newVersion );
      TicketProcess processToStart = toStart.getProcessDefinition();

      // A ticket already running a process can't start that same process again (same id). A
      // different process is first ended by applying the finish-process action as a sub-operation,
      // grouped with this record, with empty text and fresh arguments.
      if ( processOfTicket != null )
      {
        // another process is active, it is cancelled first
        if ( processOfTicket.getId().equals( processToStart.getId() ) )
        {
          throw new IllegalArgumentException( TicketProcessManager.MSG.getMsg( "validation.applyProcess.processAlreadyActive" ) );
        }

        // -34: the action that cancels a process
        ActionVO cancel = ActionManager.getInstance().get( TicketProcessManager.ACTION_FINISH_PROCESS );

        subOperations.applyAction( newVersion, ProcessOperations.createGroupingData( newVersion, record ),
                                   ReaStepTextVO.empty(), cancel, ExtensionArguments.create() );
      }


      // A process that can't be changed while active may only be started as it is; an edited copy
      // is rejected here.
      if ( !processToStart.canBeChangedWhenActive() && modified == Boolean.TRUE )
      {
        throw new IllegalArgumentException( TicketProcessManager.MSG.getMsg( "validation.applyProcess.processCannotBeEdited" ) );
      }
      // Every check runs before any attribute is written, so a rejected start leaves the new
      // version without process data.
      checkProcessTransitionsFitToTicketState( newVersion, processToStart );

      //append everything needed on ticket
      Boolean isOriginal = Boolean.TRUE;
      // isOriginal becomes false only when modified is true; null and false both keep it true.
      if ( modified != null )
      {
        if ( modified == true )
        {
          isOriginal = Boolean.FALSE;
        }
      }
      newVersion.getNewTicketAttributes()
                .put( TicketProcessManager.ATTRIBUTE_PROCESS, processToStart );
      newVersion.getNewTicketAttributes()
                .put( TicketProcessManager.ATTRIBUTE_ORIGINAL_PROCESS, isOriginal );
      // Visited activities and child tickets start empty for the new run; the start date is stored
      // in epoch milliseconds.
      newVersion.getNewTicketAttributes()
                .put( TicketProcessManager.ATTRIBUTE_VISITED_ACTIVITIES, new ArrayList<>() );
      newVersion.getNewTicketAttributes()
                .put( TicketProcessManager.ATTRIBUTE_PROCESS_START_DATE,
                      Long.valueOf( System.currentTimeMillis() ) );

      newVersion.getNewTicketAttributes().put( TicketProcessManager.ATTRIBUTE_CHILD_TICKETS, new HashMap<>() );

      // The step description holds the process name, kept to at most 255 characters.
      record.getFields().put( ReaStepVO.FIELD_DESC, maxlen( processToStart.getName(), 255 ) );

      applyLatestStartDates( newVersion );

      // Logging is deferred until the ticket has been written, so it runs only for a start that
      // was stored.
      newVersion.getAfterWriteOperations().add( () -> ProcessTicketEventLog.ProcessStarted.log( processToStart, newVersion.getTicketId() )
                                              );
      ProcessOperations.onNextActivity( newVersion, record, processToStart.getStart(), action );
      // Timers are started after the write and read the ticket again from the reader, so they see
      // the stored state that includes the process attributes.
      newVersion.getAfterWriteOperations().add( () -> {
        ParallelTicketTimer.getInstance().startTimersFor( TicketManager.getReader().getTicket( newVersion.getTicketId() ) );
      } );
    }

    /**
     * Validates the process settings against the ticket first, then works on a copy of the
     * configured latest starts so the process's own settings map is not altered. A parallel ticket
     * with no configured entry gets now plus its relative latest start. For example, a relative
     * value of 3600000 gives a latest start one hour from now. A null or non-positive relative
     * value leaves it without an entry. The result is stored as the ticket's active settings.
     */
    private void applyLatestStartDates( OperationChangedTicket newVersion )
    {
      toStart.validateAdditionalSettings( new ProcessTickets( newVersion, toStart.getProcessDefinition() ) );
      Map<GUID, Long> latestStarts = new HashMap<>( toStart.getSettings().getParallelTicketLatestStarts() );
      for ( ParallelTicket pt : toStart.getProcessDefinition().getParallelTickets() )
      {
        if ( !latestStarts.containsKey( pt.getId() ) )
        {
          // parallel tickets without a set latest start get one from their relative latest start
          Long relative = pt.getRelativeLatestStart();
          if ( relative != null && relative > 0 )
          {
            latestStarts.put( pt.getId(), System.currentTimeMillis() + relative );
          }
        }
      }
      newVersion.getNewTicketAttributes().put( TicketProcessManager.ATTRIBUTE_ACTIVE_SETTINGS,
                                               new TicketProcessSettings( latestStarts ) );

    }

    /**
     * Validates the process against the ticket's current dispatch state. If that fails with a
     * dead-path error, it checks whether the process would pass with the opposite dispatch state.
     * If it would, the error says the process doesn't fit an inquiry or a ticket. Any other
     * failure, including failing both ways, is rethrown with the validation message. A success
     * returns at once.
     */
    private void checkProcessTransitionsFitToTicketState( OperationChangedTicket ticket, TicketProcess process )
    {
      TicketVO ticketVO = ticket.createIntermediateTicketVO();
      try
      {
        // try to validate the process with the current inquiry\ticket state
        ProcessAnalyser.validate( process, ticketVO.isDispatched() );
        return;// if it was possible to do so the process can be started without a further check
      }
      catch ( IllegalArgumentException ee )
      {
        // Only a ProcessValidationException whose code is the dead-path code leads to the second
        // try; every other failure falls through to the generic rethrow.
        if ( ee instanceof ProcessValidationException && ( (ProcessValidationException)ee ).getCode() == TicketProcessErrorCodes.DEAD_PATH.getErrorCodeNumber() )
        {
          // a dead path may come from the dispatch state of the ticket, so try again with the other dispatch state.
          boolean success;
          try
          {
            ProcessAnalyser.validate( process, !ticketVO.isDispatched() );
            success = true;
          }
          catch ( IllegalArgumentException eee )
          {
            success = false;
          }

          // if success is true, the process is valid with the other dispatch state only, so it does not fit the ticket state
          if ( success )
          {
            // Which message is used depends only on whether the ticket is an inquiry, and the
            // first validation error is kept as the cause.
            if ( ticketVO.isInquiry() )
            {
              throw new IllegalArgumentException( TicketProcessManager.MSG.getMsg( "validation.applyProcess.notpossibleForInquiry" ),
                                                  ee );
            }
            else
            {
              throw new IllegalArgumentException( TicketProcessManager.MSG.getMsg( "validation.applyProcess.notpossibleForTicket" ),
                                                  ee );
            }

          }
        }
        // otherwise the process itself does not validate
        throw new IllegalArgumentException( processStartValidationMessage( ee ), ee );
      }
    }
  }

  /**
   * Passes on the message of a ProcessValidationException when it is not null and not blank. Every
   * other case, including a plain IllegalArgumentException, gets the generic illegal-state
   * message.
   */
  static String processStartValidationMessage( IllegalArgumentException exception )
  {
    if ( exception instanceof ProcessValidationException )
    {
      String message = exception.getMessage();
      if ( message != null && !message.isBlank() )
      {
        return message;
      }
    }
    return TicketProcessManager.MSG.getMsg( "validation.applyProcess.illegalstate" );
  }
  
  /**
   * Truncate/shorten the string to the requested maximum length and adds 3 dots as a marker of truncation.
   * @param str the string to shorten
   * @param max maximum length
   * @return the string or truncated string
   */
  public static String maxlen(String str, int max) {
      // Needs a non-null string. A 255-character name with max 255 is returned unchanged; a
      // 300-character name becomes its first 252 characters plus "...", exactly 255.
      return str.length() > max ? str.substring(0, max-3) + "..." : str;
  }
}
