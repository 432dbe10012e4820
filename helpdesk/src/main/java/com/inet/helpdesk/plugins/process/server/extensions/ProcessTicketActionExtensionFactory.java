/*
 * Ties process definitions to ticket actions. For a ticket whose process ID and process task are
 * both set, additionalActionsForTicket offers one NextTaskAction per link leaving the current
 * task, and checkActionPreconditions limits which actions may run on it. When a NextTaskAction is
 * requested, transformActionRequest finds the matching link in the ticket's current process and
 * swaps in the linked action, possibly copied with status 101. It stores the link and process data
 * in the extension arguments. createIfApplicable builds a ProcessTicketActionExtension only from
 * those stored arguments, so it depends on the transformation having run first.
 */
package com.inet.helpdesk.plugins.process.server.extensions;

import com.inet.error.PersistenceException;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.plugins.process.DBAccessor;
import com.inet.helpdesk.plugins.process.model.LinkVO;
import com.inet.helpdesk.plugins.process.model.ProcessDataVO;
import com.inet.helpdesk.plugins.process.model.TaskVO;
import com.inet.helpdesk.plugins.process.server.NextTaskAction;
import com.inet.helpdesk.plugins.process.server.ProcessServerPlugin;
import com.inet.helpdesk.plugins.process.server.manager.ProcessManager;
import com.inet.helpdesk.plugins.process.server.model.ProcessVO;
import com.inet.helpdesk.plugins.process.shared.Constants;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

public class ProcessTicketActionExtensionFactory implements TicketActionExtensionFactory
{
  /**
   * Argument key for the link chosen in transformActionRequest and read back in
   * createIfApplicable. toJson and fromJson throw UnsupportedOperationException, so the value can
   * only be passed in memory; copyValue uses LinkVO.copy.
   */
  private static final ExtensionArguments.ExtArg<LinkVO> EXTARG_PROCESS_LINK = new ExtensionArguments.ExtArg<LinkVO>() {

    @Override
    public String getKey()
    {
      return "ProcessTicketActionExtensionFactory.link";
    }

    @Override
    public Class<LinkVO> getValueType()
    {
      return LinkVO.class;
    }

    @Override
    public String toJson( LinkVO value )
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public LinkVO fromJson( String jsonData )
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public LinkVO copyValue( LinkVO value )
    {
      return value.copy();
    }
  };

  /**
   * Same kind of key for the parsed process definition that goes with the link; copies are made
   * with ProcessDataVO.copy.
   */
  private static final ExtensionArguments.ExtArg<ProcessDataVO> EXTARG_PROCESS_DATA = new ExtensionArguments.ExtArg<ProcessDataVO>() {

    @Override
    public String getKey()
    {
      return "ProcessTicketActionExtensionFactory.processdatavo";
    }

    @Override
    public Class<ProcessDataVO> getValueType()
    {
      return ProcessDataVO.class;
    }

    @Override
    public String toJson( ProcessDataVO value )
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public ProcessDataVO fromJson( String jsonData )
    {
      throw new UnsupportedOperationException();
    }

    @Override
    public ProcessDataVO copyValue( ProcessDataVO value )
    {
      return value.copy();
    }
  };

  /**
   * Used only by transformActionRequest to load the ticket's current process and current task.
   */
  private final DBAccessor db;

  /**
   * Creates a new instance.
   *
   * @param dbAccessor database access
   */
  public ProcessTicketActionExtensionFactory( @Nonnull DBAccessor dbAccessor )
  {
    db = dbAccessor;
  }

  @Override
  public TicketActionExtension createIfApplicable( OperationChangedTicket ticket, final ActionVO action,
                                                   ExtensionArguments arguments, MutableReaStepData reaStepData )
  {
    // The instanceof test also rejects a missing argument, so no extension is created without a
    // stored link; the process data is passed along as stored next to the link.
    Object link = arguments.get( EXTARG_PROCESS_LINK );
    if( link instanceof LinkVO )
    {
      return new ProcessTicketActionExtension( (LinkVO)link, arguments.get( EXTARG_PROCESS_DATA ) );
    }
    return null;
  }

  @Override
  public List<ActionVO> additionalActionsForTicket( TicketVO ticket )
  {
    List<ActionVO> additionalActions = new ArrayList<>();

    // Inquiries and tickets without a process get an empty list, never null.
    if( ticket.isInquiry() )
    {
      return additionalActions;
    }

    if( hasProcess( ticket ) )
    {
      String processTask = (String)ticket.getValue( ProcessServerPlugin.FIELD_PROCESS_TASK );

      // The process definition is looked up by ID, and its JSON data is parsed on every call.
      Integer processID = (Integer)ticket.getValue( ProcessServerPlugin.FIELD_PROCESS_ID );
      ProcessVO processvo = ProcessManager.getInstance().get( processID );
      ProcessDataVO processTaskVO = new Json().fromJson( processvo.getData(), ProcessDataVO.class );
      for( LinkVO linkVO : processTaskVO.getLinks() )
      {
        // One NextTaskAction is added per link leaving the current task. For example, a current
        // task "Review" with links Review to Approve and Review to Reject yields two actions, each
        // built from its link's action and labelled with a suffix naming the target task.
        if( processTask.equals( linkVO.getFromTask() ) )
        {
          ActionVO newActionVO = ActionManager.getInstance().get( linkVO.getActionId() );
          String textSuffix = ProcessServerPlugin.MSG.getMsg( "ContinueWithTaskStep", linkVO.getToTask() );
          additionalActions.add( new NextTaskAction( newActionVO, textSuffix, linkVO.getToTask() ) );
        }
      }
    }
    return additionalActions;
  }

  /**
   * A ticket has a process only when both field keys exist and both values are non-null.
   */
  private boolean hasProcess( TicketVO ticket )
  {
    return ticket.hasFieldKey( ProcessServerPlugin.FIELD_PROCESS_ID )
        && ticket.getValue( ProcessServerPlugin.FIELD_PROCESS_ID ) != null
        && ticket.hasFieldKey( ProcessServerPlugin.FIELD_PROCESS_TASK )
        && ticket.getValue( ProcessServerPlugin.FIELD_PROCESS_TASK ) != null;
  }

  /**
   * Returns null when the action is allowed and otherwise the reason as text. The checks run in
   * order, and the -19 and -18 checks come before the always-allowed list.
   */
  @Override
  public String checkActionPreconditions( TicketVO ticket, ActionVO action, TicketPermissionContext ticketPermissionInfo )
  {
    // For ID -19 the user must be a supporter, and the ticket must be open and not a bundle slave.
    // A ticket with a process passes even when getAll(true) is empty. With processes available,
    // evaluation falls through to the checks below instead of returning.
    if( action.getId() == -19 )
    {
      // Change process task
      if( !HDUsersAndGroups.isSupporter( UserManager.getInstance().getCurrentUserAccount() ) )
      {
        return "Must have supporter permission";
      }
      if( !Status.isOpenStatus( ticket.getStatusID() ) )
      {
        return "Ticket is closed or deleted";
      }
      if( ticket.isSlaveInBundle() )
      {
        return "Ticket is bundle-slave";
      }
      ProcessManager manager = ProcessManager.getInstance();
      List<ProcessVO> validProcesses = manager.getAll( true );
      if( hasProcess( ticket ) && validProcesses.isEmpty() )
      {
        // Allowed for tickets with a process even if no active process is available.
        return null;
      }
      if( validProcesses.isEmpty() )
      {
        return "No processes available to select from";
      }
    }

    if( action.getId() == -18 )
    {
      // The process task field cannot be changed manually.
      return "Action cannot be invoked manually and field 'process task' cannot be changed manually";
    }

    // Actions in Constants.ALWAYS_ALLOWED_ACTIONS skip the process rules below.
    if( Constants.ALWAYS_ALLOWED_ACTIONS.contains( action.getId() ) )
    {
      return null;
    }

    if( !hasProcess( ticket ) || ticket.isInquiry() )
    {
      // No process, no check necessary.
      return null;
    }

    String processTask = (String)ticket.getValue( ProcessServerPlugin.FIELD_PROCESS_TASK );

    Integer processID = (Integer)ticket.getValue( ProcessServerPlugin.FIELD_PROCESS_ID );
    ProcessVO processvo = ProcessManager.getInstance().get( processID );
    ProcessDataVO processTaskVO = new Json().fromJson( processvo.getData(), ProcessDataVO.class );
    // The current task is found by name, and the first match wins.
    TaskVO currentTask = null;
    for( TaskVO taskVO : processTaskVO.getTasks() )
    {
      if( processTask.equals( taskVO.getName() ) )
      {
        currentTask = taskVO;
        break;
      }
    }

    // When the stored task name matches no task in the definition, the else branch allows any
    // action.
    if( currentTask != null )
    {
      if( action instanceof NextTaskAction )
      {
        // A NextTaskAction needs supporter write access. It is allowed only if a link leaves the
        // current task toward the action's task name with the same action ID; if none matches, the
        // task's own action list is still checked below.
        if( !ticketPermissionInfo.hasSupporterWriteAccessToTicket() )
        {
          return "Process-Actions can only be used as supporter";
        }
        for( LinkVO link : processTaskVO.getLinks() )
        {
          if( link.getFromTask().equals( processTask )
              && link.getToTask().equals( ((NextTaskAction)action).getTaskName() )
              && link.getActionId() == action.getId() )
          {
            return null;
          }
        }
      }

      // These are the process model's actions, a different type from the ticket ActionVO, and they
      // are matched to it by ID only.
      for( com.inet.helpdesk.plugins.process.model.ActionVO actionVO : currentTask.getActions() )
      {
        if( action.getId() == actionVO.getId() )
        {
          return null;
        }
      }
    }
    else
    {
      return null;
    }
    // Anything not matched above is refused with a localized message naming the action.
    return ProcessServerPlugin.MSG.getMsg( "error.actionNotPermittedForProcess", action.getDisplayValue() );
  }

  /**
   * Only NextTaskAction requests on existing tickets are transformed, and every other request gets
   * null. The process and task come from the database by ticket ID, not from the ticket's fields.
   */
  @Override
  public ActionTransformation transformActionRequest( OperationChangedTicket ticket, ActionVO action, ExtensionArguments arguments )
  {
    if( !(action instanceof NextTaskAction) )
    {
      return null;
    }

    if( ticket.isNew() )
    {
      HDLogger.warn( "Transform: Process action does not supporte new tickets yet!" );
      return null;
    }

    int ticketID = ticket.getTicketId();
    NextTaskAction nextTaskAction = (NextTaskAction)action;
    try
    {
      ProcessDataVO process = db.getCurrentProcessForTicket( ticketID );
      if( process == null )
      {
        HDLogger.warn( String.format( "[ProcessTicketActionExtension] Process not found for ticket with ID \"%d\".",
                                      Integer.valueOf( ticketID ) ) );
        return null;
      }

      TaskVO task = db.getCurrentTaskForTicket( ticketID );
      if( task == null )
      {
        HDLogger.warn( String.format( "[ProcessTicketActionExtension] Current process-task not found for ticket with ID \"%d\".",
                                      Integer.valueOf( ticketID ) ) );
        return null;
      }

      // The link is matched by source and target task name and by action ID, and the first match wins.
      LinkVO link = process.getLinks()
                           .stream()
                           .filter( l -> l.getFromTask().equals( task.getName() ) )
                           .filter( l -> l.getToTask().equals( nextTaskAction.getTaskName() ) )
                           .filter( l -> l.getActionId() == nextTaskAction.getId() )
                           .findFirst()
                           .orElse( null );
      if( link == null )
      {
        HDLogger.warn( String.format( "[ProcessTicketActionExtension] Link from process-task \"%s\" to process-task \"%s\" not found for ticket with ID \"%d\".",
                                      task.getName(),
                                      nextTaskAction.getTaskName(),
                                      Integer.valueOf( ticketID ) ) );
        return null;
      }

      // The client's action is replaced by the action registered under the link's action ID, and
      // then possibly by a copy with another status.
      action = ActionManager.getInstance().get( link.getActionId() );
      action = replaceActionStatusIfMustBeEscalated( action, ticketID, process, link );

      // The link and process are stored in the arguments so that createIfApplicable can build the
      // ProcessTicketActionExtension from them.
      arguments.put( EXTARG_PROCESS_LINK, link );
      arguments.put( EXTARG_PROCESS_DATA, process );
      return ActionTransformation.of( action, arguments );
    }
    catch( IOException ex )
    {
      // The method declares no checked exceptions, so the IOException is rethrown wrapped in the
      // unchecked PersistenceException.
      throw new PersistenceException( ex );
    }
  }

  /**
   * Replaces the action by a copy with status ID 101 if the
   * resource is changing from one to another.
   * see also ProcessUpdateTicketDataExtension
   *
   * @param action current action provided by the client
   * @param ticketID current ticket id
   * @param process the process given the ticket
   * @param link connection between tasks
   * @return newly calculated action to be done by the server
   */
  private ActionVO replaceActionStatusIfMustBeEscalated( ActionVO action, int ticketID, ProcessDataVO process, LinkVO link )
  {
    // The current resource is read from the stored ticket through the ticket reader, not from the
    // pending operation.
    GUID oldResourceID = TicketManager.getReader().getTicket( ticketID ).getResourceID();
    UserGroupInfo oldResource = UserGroupManager.getInstance().getGroup( oldResourceID );
    if( oldResource == null )
    {
      HDLogger.error(
                      new Throwable( "User Group representing resource with ID =\"" + oldResourceID + "\" could not be found." ) );
    }
    Optional<TaskVO> targetTask = process.getTasks().stream().filter( task -> task.getName().equals( link.getToTask() ) ).findFirst();
    // A copy is made when the current resource group is unknown, or when the target task has a
    // resource whose ID differs from the group's RES_FIELD_ID. For example, a current resource ID
    // 3 and a target resource ID 4 give the copy. A target ID 3, or a target task without a
    // resource, returns the action unchanged.
    if( oldResource == null || (targetTask.get().getResource() != null
        && targetTask.get().getResource().getId() != (Integer)oldResource.getValue( HDUsersAndGroups.RES_FIELD_ID )) )
    {
      // The copy keeps every other property of the action; only the status is replaced.
      action = new ActionVO( action.getId(), action.getDisplayValue(), 101, action.isInternal(), action.getBillingType(),
                             action.getLumpSumType(), action.getFixedCharge(), action.isDeleted(), action.getSpecial(),
                             action.isHidden() );
    }
    return action;
  }
}
