/*
 * Starts a configured ticket process on every ticket listed in the action's properties when a task
 * planner task runs. The constructor reads the ticket IDs and the process ID once, using the keys
 * that StartProcessActionFactory's form stores. handle applies the apply-process action to each
 * ticket through the ticket manipulator and tags each step with the task ID. Per-ticket failures
 * are gathered and thrown together at the end.
 */
package com.inet.helpdesk.plugins.taskplanner.server.action.startprocess;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketManipulator;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.WithAdditionalReaStepData;
import com.inet.helpdesk.plugins.taskplanner.server.HDPlaceholderUtils;
import com.inet.helpdesk.plugins.taskplanner.server.HDTaskPlannerUtils;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.error.TaskPlannerCodes;
import com.inet.taskplanner.server.api.job.JobResultContainer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * An action which starts a given process for every ticket mentioned in it's ticket ID.
 */
public class StartProcessAction extends ResultAction
{
  private final List<Integer> ticketIds;

  private final String processID;

  /**
   * May be null. handle stores it on each ticket step it creates, so the step can be traced back
   * to this task.
   */
  private GUID taskID;

  /**
   * New instance
   *
   * @param properties the properties given to this action
   * @param taskID the task ID of the task this action was created for
   */
  public StartProcessAction( Map<String, String> properties,
                             @Nullable GUID taskID )
  {
    this.taskID = taskID;
    // The key must match the text field name that StartProcessActionFactory uses.
    this.ticketIds = HDPlaceholderUtils.getTicketIds( properties.get( "Ticket ID" ) );
    this.processID = properties.get( StartProcessActionFactory.PROPERTY_PROCESS_ID );
  }

  /**
   * The results list is not read. Progress reaches 100 only when no ticket failed.
   */
  @Override
  protected void handle( List<JobResultContainer> results ) throws TaskExecutionException
  {
    setProgress( 0 );
    List<Exception> toThrow = new ArrayList<>();
    for( Integer ticketId : ticketIds ) {
      // The task ID is attached to step data written while this resource is open, and the resource
      // is closed before the next ticket.
      try (WithAdditionalReaStepData addReaStepData = WithAdditionalReaStepData.create(
              ReaStepVO.FIELD_TASKPLANNER_TASKID, this.taskID)) {
        TicketProcessManager ticketProcessManager = getTicketProcessManager();
        // The process is looked up again for each ticket. If the lookup gives null, the call below
        // throws, and that is recorded as this ticket's failure.
        TicketProcess process = ticketProcessManager.getProcess( GUID.valueOf( processID ) );
        ActionVO startProcess = getStartProcessAction();
        ExtensionArguments args = ExtensionArguments.create();
        args.put( TicketProcessManager.EXT_ARG_PROCESS_TO_START,
                           process.toActiveProcessWithoutModifications() );
        MutableReaStepData reaStepData = new MutableReaStepData();
        // Zero effort, so starting the process adds no processing time to the ticket.
        reaStepData.put( ReaStepVO.FIELD_PROCESSING_TIME, ProcessingTime.ofEffort( 0 ) );
        getTicketManipulator().applyAction( ticketId, reaStepData, ReaStepTextVO.empty(),
                                            startProcess, args );
      } catch( Exception e ) {
        // The exception is wrapped instead of rethrown so the loop goes on with the remaining
        // tickets.
        toThrow.add( new TaskExecutionException( e, TaskPlannerCodes.GenericExecutionError ) );
      }
    }
    if( toThrow.size() > 0 ) {
      // Take tickets 1, 2 and 3 where ticket 2 fails: tickets 1 and 3 still get the process, and
      // one combined exception reports ticket 2.
      throw HDTaskPlannerUtils.combinedException( toThrow );
    }
    setProgress( 100 );
  }

  /**
   * Get the action which starts a process.
   *
   * @return the start process action
   */
  protected ActionVO getStartProcessAction()
  {
    // ACTION_START_PROCESS_ID
    return ActionManager.getInstance().get( TicketProcessManager.ACTION_APPLY_PROCESS );
  }

  /**
   * Get the ticket manipulator.
   *
   * @return the ticket manipulator
   */
  protected TicketManipulator getTicketManipulator()
  {
    return TicketManager.getManipulator();
  }

  /**
   * Get the ticket process manager.
   *
   * @return the ticket process manager
   */
  protected TicketProcessManager getTicketProcessManager()
  {
    return ServerPluginManager.getInstance().getSingleInstance( TicketProcessManager.class );
  }

}
