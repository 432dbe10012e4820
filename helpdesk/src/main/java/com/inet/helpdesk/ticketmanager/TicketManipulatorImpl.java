package com.inet.helpdesk.ticketmanager;

import com.inet.config.ConfigValue;
import com.inet.error.PersistenceException;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ItilLinkManager;
import com.inet.helpdesk.core.error.HDErrors;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManipulator;
import com.inet.helpdesk.core.ticketmanager.TicketManipulatorBackdoor;
import com.inet.helpdesk.core.ticketmanager.TicketPermissionChecker;
import com.inet.helpdesk.core.ticketmanager.extension.ExtensionUtils;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilVO;
import com.inet.helpdesk.core.ticketmanager.model.ActionCheckError;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedReaStep;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.core.ticketmanager.model.operation.TicketOperationModel;
import com.inet.helpdesk.core.ticketmanager.model.operation.TicketOperationRetryException;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.WithAdditionalReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.tickets.additionalaccess.TicketAdditionalAccessValue;
import com.inet.helpdesk.core.utils.DatabaseTransactionUtils;
import com.inet.helpdesk.core.utils.SubListTaskExecutor;
import com.inet.helpdesk.logging.TicketEventLog;
import com.inet.helpdesk.notification.TicketShareNotifier;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.ticketmanager.access.TicketActionCheckerImpl;
import com.inet.helpdesk.ticketmanager.dao.TicketReadDAO;
import com.inet.helpdesk.ticketmanager.dao.TicketReadDAOImpl;
import com.inet.helpdesk.ticketmanager.dao.TicketWriteDAO;
import com.inet.helpdesk.ticketmanager.internal.IDGenerator;
import com.inet.helpdesk.ticketmanager.internal.IndexUpdateAndEvents;
import com.inet.helpdesk.ticketmanager.internal.TicketChangeCollector;
import com.inet.helpdesk.ticketmanager.internal.TicketPreconditionChecks;
import com.inet.helpdesk.ticketmanager.model.OperationChangedReaStepImpl;
import com.inet.helpdesk.ticketmanager.model.OperationModelImpl;
import com.inet.helpdesk.ticketmanager.search.ReaStepIndexData;
import com.inet.helpdesk.ticketmanager.search.TicketDataForIndexingVO;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.thread.ServerLock;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.Closeable;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * main class to manipulate tickets, new tickets, applying actions
 *
 */
public class TicketManipulatorImpl implements TicketManipulator, TicketManipulatorBackdoor {

  /**
   * Number of idle days after which closeAutoFinishableTickets closes a ticket; a configured value
   * below 1 is raised to 1 there.
   */
  private static final ConfigValue<Integer> DEFAULT_EMAIL_SEND_CLOSE_TIME = new ConfigValue<>( HDConfigKeys.DEFAULT_EMAIL_SEND_CLOSE_TIME );
  /**
   * When false, updateReaStepData rejects any change that includes the processing-time field.
   */
  private static final ConfigValue<Boolean> EFFORT_CHANGEABLE = new ConfigValue<>( HDConfigKeys.CLIENT_EFFORTTIME_CHANGE );

  /**
   * Step-count threshold above which deleteTicketForever takes the chunked path in
   * deleteMonsterTicketForever; exactly 1000 steps still uses the normal path, 1001 does not.
   */
  private static final int MAX_REA_STEP_COUNT_BEFORE_DOING_SPECIAL_HANDLING_OF_TICKET_DELETION = 1000;

  /**
   * Does the actual business changes on the operation model; every mutating path here reaches it
   * through a doTicketOperation lambda.
   */
  private final TicketManipulatorInternal manipulator;

  /**
   * Supplies the dispatcher flag and the per-ticket permission context that read/unread, bundle
   * and unbundle methods pass on.
   */
  private TicketPermissionChecker permissionChecker;

  /**
   * Checks an action before it runs; a non-null ActionCheckError is turned into an exception and
   * stops the call.
   */
  private TicketActionCheckerImpl actionChecker;

  private final TicketReadDAO readDAO;

  private final TicketWriteDAO writeDAO;

  /**
   * Receives the collected ticket changes to update the search index and notify registered
   * TicketEventListeners.
   */
  private final IndexUpdateAndEvents indexUpdateAndEvents;

  /**
   * Hands out new ticket IDs to the operation model and takes them back through transactionFailed
   * when an operation is not committed.
   */
  private final IDGenerator idGenerator;

  /**
   * Per-thread flag that is true while a ticket operation runs on that thread;
   * checkNestingTicketOperation sets it and the Closeable it returns clears it again.
   */
  private final ThreadLocal<Boolean> ticketOperationNesting = new ThreadLocal<Boolean>()
  {
    @Override
    protected Boolean initialValue() {
      return false;
    }
  };

  /**
   * Stores the collaborators and registers a listener on the index and event component that reacts
   * to status changes of tickets.
   */
  public TicketManipulatorImpl( @Nonnull TicketManipulatorInternal manipulator, TicketPermissionChecker permissionChecker , TicketActionCheckerImpl actionChecker,
                                TicketReadDAO readDao, TicketWriteDAO writeDAO, IndexUpdateAndEvents indexUpdateAndEvent, IDGenerator idGenerator )
  {
    this.manipulator = manipulator;
    this.permissionChecker = permissionChecker;
    this.actionChecker = actionChecker;
    this.readDAO = readDao;
    this.writeDAO = writeDAO;
    this.indexUpdateAndEvents = indexUpdateAndEvent;
    this.idGenerator = idGenerator;

    indexUpdateAndEvent.registerListener( ( event ) -> {

      // Only entries with both old and new data are checked, so newly created and deleted tickets
      // never trigger slave closing.
      for( ChangedTicketVO changedTicket : event.getChangedTickets() )
      {
        TicketVO oldData = changedTicket.getOldTicket();
        TicketVO newData = changedTicket.getNewTicket();
        if( oldData != null && newData != null )
        {
          int oldStatusID = oldData.getStatusID();
          int newStatusID = newData.getStatusID();
          // Fires only on a transition into a closed status: a ticket that was closed already and
          // stays closed is skipped because the status ID did not change.
          if( oldStatusID != newStatusID && Status.isClosedStatus( newStatusID ) )
          {
            Integer itilID = newData.getItilID();
            if( itilID == null )
            {
              // no itil will be closed
              continue;
            }
            ItilVO itil = ItilManager.getInstance().get( itilID );

            if( itil == null )
            {
              HDLogger.error( "ITIL does not exists: " + itilID + " No ITIL slaves will be closed." );
              continue;
            }

            // Slave closing depends on the ITIL setting of the master, not on the master ticket
            // itself.
            if( itil.isCloseSubOrders() )
            {
              // close slaves with no limit to server rights
              try( UserAccountScope scope = UserAccountScope.createPrivileged() )
              {
                // Each slave is closed through applyAction, so every slave gets its own
                // transaction and its own retry handling.
                closeItilSlaves( changedTicket.getTicketID() );
              }
            }
          }

        }
      }
    } );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public TicketVO createTicket( ReaStepTextVO ticketText, MutableTicketData ticketData, @Nullable String emailEingang,
                                   @Nullable ExtensionArguments extensionArgs )
  {
    // The global creation lock is held for the whole creation, including the check, the
    // transaction and the reread, so two creations never run at the same time.
    try( ServerLock lock = TicketManipulatorSync.getTicketCreationLock() )
    {

      ActionCheckError err = actionChecker.checkCreateNewTicket( extensionArgs );

      if( err != null )
      {
        throw HDErrors.createExceptionForCode( err );
      }

      // Read once before the operation, so every retry attempt uses the same dispatcher flag.
      boolean isDispatcher = permissionChecker.isDispatcher();

      TicketOperationModel operationModel = doTicketOperation( model -> {
        manipulator.createTicket( isDispatcher, emailEingang, ticketData, ticketText, extensionArgs, model );
      } );

      // The first changed ticket of the model is taken as the created one and is read back from
      // the read DAO, so the caller gets the persisted state.
      OperationChangedTicket changedTicket = operationModel.getChangedTickets().get( 0 );
      return readDAO.getTicket( changedTicket.getTicketId() );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int applyAction( int ticketID, MutableReaStepData reaStepData, ReaStepTextVO text, ActionVO action,
                          ExtensionArguments extensionArgs )
  {
    // The action is checked before the ticket lookup, so a null action fails even for an unknown
    // ticket ID.
    if( action == null )
    {
      throw new NullPointerException( "Action cannot be null!" );
    }

    TicketVOSingle ticket = readDAO.getTicket( ticketID );
    TicketPreconditionChecks.throwIfTicketDoesNotExists( ticket, ticketID );

    // Reactivating a bundle slave is redirected through a recursive call to the bundle master; the
    // master is not a slave, so the recursion stops after one step.
    if( ticket.isSlaveInBundle() && action.getId() == Actions.AKTION_REAKTIVIEREN )
    {
      HDLogger.warn( "Reactivating a slave " + ticketID + " means we instead reactivate the master "
          + ticket.getBundleID() );
      return applyAction( ticket.getBundleID(), reaStepData, text, action, extensionArgs );
    }

    // The primary action goes into the set made by create or copyOf rather than into the caller's
    // extensionArgs, so the caller's arguments stay as they were.
    ExtensionArguments modifiedArgs =
        extensionArgs == null ? ExtensionArguments.create() : ExtensionArguments.copyOf( extensionArgs );
    modifiedArgs.put( ExtensionArguments.EXTARG_PRIMARY_ACTION, action );

    // The ticket is locked into the model inside the operation, so each retry reloads the ticket
    // state instead of using the ticket read above.
    TicketOperationModel operationModel = doTicketOperation( ( model, operationTicket ) -> {
      manipulator.applyAction_withChecks( operationTicket, action, reaStepData, text, modifiedArgs );
    }, ticketID );

    // The returned ID is that of the first step added by the operation, or 0 when nothing was
    // added.
    return firstStepFirstAddedReaId( operationModel );
  }

  /**
   * Walks the changed tickets in model order and returns the step ID of the first added step of
   * the first ticket that has any; for tickets [A with no steps, B with steps 501 and 502] it
   * returns 501, and with no changed tickets or no added steps it returns 0.
   */
  private int firstStepFirstAddedReaId( TicketOperationModel operationModel )
  {
    if( operationModel.getChangedTickets().isEmpty() )
    {
      return 0;
    }

    for( OperationChangedTicket operationChangedTicket : operationModel.getChangedTickets() )
    {
      if( !operationChangedTicket.getAddedReaSteps().isEmpty() )
      {
        return operationChangedTicket.getAddedReaSteps().get( 0 ).getReaStepId();
      }
    }
    return 0;
  }

  /**
   * Change the structured field data of a ticket.
   * 
   * @param ticketID the ID of the ticket to update.
   * @param ticketData the ticket data with all familiar fields.
   */
  @Override
  public void updateTicketData( int ticketID, MutableTicketData ticketData )
  {
    // Existence is checked once up front for a clear error; the actual change runs as an operation
    // against the ticket ID.
    TicketVOSingle ticket = readDAO.getTicket( ticketID );
    TicketPreconditionChecks.throwIfTicketDoesNotExists( ticket, ticketID );

    doTicketOperation( ( model, operationTicket ) -> {
      // The false flag is passed on unchanged to the internal manipulator together with the new
      // field values.
      manipulator.updateTicketData_withChecks( operationTicket, ticketData, false );
    }, ticket.getID() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int escalateTicket( int ticketID, GUID targetResourceID, ReaStepTextVO text, boolean changeTicketStatus )
  {
    // The target resource and the status flag reach the action only through the resource-action
    // extension data, not through the step data.
    ExtensionArguments extensionArgs = ExtensionArguments.create();
    extensionArgs.put( ExtensionArguments.EXTARG_RESOURCE_ACTION_EXTENSION_DATA,
                       ExtensionArguments.ResourceActionExtensionData.forEscalationOfActiveTicket( targetResourceID,
                                                                                                   changeTicketStatus ) );
    // Applies the action with ID 8 through applyAction, so the reactivation redirect and the
    // action checks there apply as well.
    ActionVO action = getAction( 8 );
    return applyAction( ticketID, new MutableReaStepData(), text, action, extensionArgs );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int updateReaStepText( int stepID, ReaStepTextVO text, ExtensionArguments extensionArgs )
  {
    // The step must exist, because the ticket that receives the action is derived from the step's
    // getOrgBunID.
    ReaStepVO reaStep = readDAO.getReaStep( stepID );
    TicketPreconditionChecks.throwIfReaStepDoesNotExists( reaStep, stepID );

    if( extensionArgs == null )
    {
      // When the caller passes arguments, the changed-step entry is written into the caller's own
      // ExtensionArguments object.
      extensionArgs = ExtensionArguments.create();
    }
    extensionArgs.put( ExtensionArguments.EXTARG_CHANGED_REA_STEP,
                       ExtensionArguments.EditReastepTextActionExtensionData.create( stepID, text ) );
    // The text change is applied as the action with ID -22 on the step's ticket, so the return
    // value is the first step ID added by that action.
    return applyAction( reaStep.getOrgBunID(), new MutableReaStepData(), text, getAction( -22 ),
                        extensionArgs );
  }

  /**
   * Returns true only if the ticket's status ID differs after the operation; false both when
   * nothing was unread for the caller and when marking as read kept the status.
   */
  @Override
  public boolean changeTicketStatusToRead( int ticketID )
  {
    TicketVOSingle ticket = readDAO.getTicket( ticketID );
    TicketPreconditionChecks.throwIfTicketDoesNotExists( ticket, ticketID );
    TicketPermissionContext permissionInfo = permissionChecker.getTicketPermissionInfo( ticketID );
    // Early exit without a transaction: a supporter with access to a ticket that is not unread for
    // supporters, or an end user in the same case below, has nothing to change.
    if( permissionInfo.hasSupporterAccessToTicket() && !ticket.isUnreadForSupporter() )
    {
      return false;
    }
    if( permissionInfo.hasEnduserAccessToTicket() && !ticket.isUnreadForEnduser() )
    {
      return false;
    }

    // The permission context read before the operation is used in every retry attempt.
    TicketOperationModel operationModel = doTicketOperation( ( model, operationTicket ) -> {
      manipulator.setTicketToRead( operationTicket, permissionInfo );
    }, ticket.getID() );
    OperationChangedTicket changedTicket = operationModel.getChangedTickets().get( 0 );
    // Compares the status from the model's old ticket with a fresh read after the commit, so the
    // result reflects what was persisted.
    return changedTicket.getOldTicket().get().getStatusID() != readDAO.getTicket( changedTicket.getTicketId() ).getStatusID();
  }

  /**
   * Unlike changeTicketStatusToRead there is no early exit, and the permission context is read
   * inside the lambda, so it is read again on each retry attempt.
   */
  @Override
  public boolean changeTicketStatusToUnread( int ticketID )
  {
    TicketVOSingle ticket = readDAO.getTicket( ticketID );
    TicketPreconditionChecks.throwIfTicketDoesNotExists( ticket, ticketID );
    TicketOperationModel operationModel = doTicketOperation( ( model, operationTicket ) -> {
      TicketPermissionContext permissionInfo = permissionChecker.getTicketPermissionInfo( ticketID );
      manipulator.setTicketToUnread( operationTicket, permissionInfo );
    }, ticket.getID() );
    OperationChangedTicket changedTicket = operationModel.getChangedTickets().get( 0 );
    return changedTicket.getOldTicket().get().getStatusID() != readDAO.getTicket( changedTicket.getTicketId() ).getStatusID();
  }

  @Override
  public int bundleTickets( int masterTicketID, List<Integer> slaveTicketIDs )
  {
    // A null list or any null entry is rejected before any permission lookup or transaction.
    if( slaveTicketIDs == null || slaveTicketIDs.contains( null ) )
    {
      throw new IllegalArgumentException( "slaves cannot be or contain null!" );
    }

    TicketPermissionContext ticketPermissionInfo = permissionChecker.getTicketPermissionInfo( masterTicketID );

    // The bundle check runs inside the operation, after the master is taken into the model, and is
    // repeated on each retry; a failing check throws before anything is persisted.
    TicketOperationModel operationModel = doTicketOperation( ( model, operationTicket ) -> {
      ActionCheckError errormsg =
          actionChecker.checkAktionBuendeln( masterTicketID, slaveTicketIDs, ticketPermissionInfo );
      if( errormsg != null )
      {
        throw HDErrors.createExceptionForCode( errormsg );
      }
      manipulator.bundleTickets( operationTicket, slaveTicketIDs, ticketPermissionInfo, model );
    }, masterTicketID );

    return firstStepFirstAddedReaId( operationModel );
  }

  /**
   * Checks the action with ID -13 on the bundle before the operation, so a refusal costs no
   * transaction.
   */
  @Override
  public int unbundleTickets( int bundleID, List<Integer> idsOfTicketsToUnbundle )
  {
    TicketPermissionContext ticketPermissionInfo = permissionChecker.getTicketPermissionInfo( bundleID );
    ActionCheckError errormsg = actionChecker.checkAction( getAction( -13 ), bundleID, ticketPermissionInfo );
    if( errormsg != null )
    {
      throw HDErrors.createExceptionForCode( errormsg );
    }

    TicketOperationModel operationModel = doTicketOperation( ( model, operationTicket ) -> {
      manipulator.unbundleTickets( operationTicket, idsOfTicketsToUnbundle, ticketPermissionInfo, model );
    }, bundleID );

    return firstStepFirstAddedReaId( operationModel );
  }

  /**
   * Closing is the action with ID 2 applied through applyAction.
   */
  @Override
  public int closeTicket( int ticketID, final ReaStepTextVO text, final ExtensionArguments extensionArgs )
  {
    return applyAction( ticketID, new MutableReaStepData(), text, getAction( 2 ), extensionArgs );
  }

  /**
   * close all ITIL slave if a ITIL Details is closed
   * 
   * @param ticketID the ticket id
   */
  private void closeItilSlaves( int ticketID )
  {
    // Each slave is closed in its own applyAction call; a failure on one slave stops the loop, and
    // the slaves closed before it stay closed.
    List<Integer> itilSlaveIDs = readDAO.getITILSlaves( ticketID );
    for( int slaveID : itilSlaveIDs )
    {
      MutableReaStepData reaStepData = new MutableReaStepData();
      // Every slave step gets a processing time taken from the current clock at the moment its
      // close is prepared.
      ProcessingTime processingTime = ProcessingTime.of( System.currentTimeMillis() );
      reaStepData.put( ReaStepVO.FIELD_PROCESSING_TIME, processingTime );
      // For master 42 each slave's step description becomes "ITIL Slave #42".
      reaStepData.put( ReaStepVO.FIELD_DESC, "ITIL Slave #" + ticketID );
      applyAction( slaveID, reaStepData, ReaStepTextVO.empty(), getAction( 2 ), ExtensionArguments.create() );
    }
  }

  /**
   * Deletion here is the action with ID 7 applied through applyAction; removing a ticket from the
   * datastore is done by deleteTicketForever.
   */
  @Override
  public int deleteTicket( int ticketID, ReaStepTextVO text, ExtensionArguments extensionArgs )
  {
    return applyAction( ticketID, new MutableReaStepData(), text, getAction( 7 ), extensionArgs );
  }

  /**
   * Reactivation is the action with ID -2 with an empty text and fresh arguments; a bundle slave
   * is redirected to its master inside applyAction.
   */
  @Override
  public int reactivateTicket( int ticketID )
  {
    return applyAction( ticketID, new MutableReaStepData(), ReaStepTextVO.empty(), getAction( -2 ),
                        ExtensionArguments.create() );
  }

  /**
   * A comment is the action with ID -12 applied through applyAction.
   */
  @Override
  public int addComment( int ticketID, ReaStepTextVO text, ExtensionArguments extensionArgs )
  {
    ActionVO action = getAction( -12 );
    return applyAction( ticketID, new MutableReaStepData(), text, action, extensionArgs );
  }

  /**
   * Looks up the action by ID in the ActionManager on every call; a missing ID makes applyAction
   * throw its NullPointerException.
   */
  private static ActionVO getAction( int aktID )
  {
    return ActionManager.getInstance().get( aktID );
  }

  /**
   * Adapter that takes the ticket into the new model at the start of each attempt and hands the
   * model and that changed ticket to the operation.
   */
  private TicketOperationModel doTicketOperation( BiConsumer<TicketOperationModel, OperationChangedTicket> operations, int ticketID )
  {
    return doTicketOperation( model -> {
      OperationChangedTicket ticket = model.changeExistingTicket( ticketID );
      operations.accept( model, ticket );
    } );
  }

  private TicketOperationModel doTicketOperation( Consumer<TicketOperationModel> businessOperations )
  {
    // The nesting guard is entered before the retry loop and released when the method leaves,
    // whether it returns or throws.
    try( Closeable nestingProtection = checkNestingTicketOperation() )
    {
      TicketChangeCollector changeCollector = null;
      // With 5, the retry check lets the transaction run up to six times: the sixth retry
      // exception finds retry at 0 and gives up.
      int retry = 5;
      while( true )
      {
        // Each attempt starts with a new model, so nothing recorded by a failed attempt carries
        // over.
        OperationModelImpl model = new OperationModelImpl( idGenerator );
        AtomicBoolean transactionCompleted = new AtomicBoolean( false );
        try
        {
          // additional check against an already open transaction
          if( ConnectionFactory.getCurrentConnectionWithTransaction() != null )
          {
            throw new UnsupportedOperationException( "Cannot use TicketManipulator-methods inside an open transaction." );
          }

          OperationModelImpl finalModel = model;
          changeCollector = writeDAO.inTransaction( () -> {
            Connection connection = ConnectionFactory.getCurrentConnectionWithTransaction();
            // set the isolation level only for this transaction
            int isoLevel = connection.getTransactionIsolation();
            try
            {
              connection.setTransactionIsolation( Connection.TRANSACTION_READ_COMMITTED );
              // The business lambda records its changes in the model first; only then does
              // persistChangesFromModel write them and return the collector.
              businessOperations.accept( finalModel );
              return persistChangesFromModel( finalModel );
            }
            finally
            {
              try
              {
                connection.setTransactionIsolation( isoLevel );
              }
              catch( SQLException ex )
              {
                HDLogger.error( ex );//should not happen
              }
            }
          } );

          // From here on the transaction is committed, so neither the retry branch nor the error
          // branch may return the new ticket IDs.
          transactionCompleted.set( true );

          // changes are written, now clear caches, run after-write operations and fire events
          return afterTicketChangesWerePersisted( model, changeCollector );
        }
        catch( TicketOperationRetryException e )
        {
          // The retry count is checked before the commit state: once the count is used up, the
          // exception is wrapped even if the failure came before the commit.
          if( retry-- == 0 )
          {
            //give up: something is wrong with the system, throw a hard RuntimeException
            throw new IllegalStateException( e );
          }
          // A retry exception after the commit cannot be retried, because the changes are already
          // written; it is wrapped instead.
          if( transactionCompleted.get() )
          {
            throw new IllegalStateException( e );
          }
          HDLogger.debug( e );
          // IDs taken for new tickets in this attempt go back to the generator before the next
          // attempt takes new ones.
          restorePossibleNewUsedTicketID( model );
        }
        catch( Throwable e )
        {
          // For any other error the IDs are handed back only if the commit did not happen, and the
          // error is rethrown unchanged.
          if( !transactionCompleted.get() )
          {
            restorePossibleNewUsedTicketID( model );
          }
          throw e;
        }
        finally
        {
          // Locks taken by the model are released after each attempt, also before the pause, so
          // other operations can progress while this one waits.
          model.releaseAllLocks();
        }

        // One second passes between attempts; this is reached only after a retry exception, since
        // the other paths return or throw.
        try
        {
          //sleep a second
          Thread.sleep( 1000 );
        }
        catch( InterruptedException interrupted )
        {
          //should not happen
          throw new IllegalStateException( interrupted );
        }
      } //end while(retry)
    }
    catch( IOException e )
    {
      //closing the nesting protection does not throw an IOException
      return null;
    }
  }

  /**
   * Walks the changed tickets from last to first and gives back each new ticket's ID, so IDs go
   * back in the reverse of the order they were added.
   */
  private void restorePossibleNewUsedTicketID( OperationModelImpl model )
  {
    List<OperationChangedTicket> changedTickets = model.getChangedTickets();
    for( int i = changedTickets.size() - 1; i >= 0; --i )
    {
      OperationChangedTicket ticket = changedTickets.get( i );
      if( ticket.isNew() )
      {
        idGenerator.transactionFailed( ticket.getTicketId() );
      }
    }
  }

  /**
   * Runs after the commit in a fixed order: caches first, so after-write operations and listeners
   * read persisted data, then the after-write operations, then the index update and events.
   */
  private TicketOperationModel afterTicketChangesWerePersisted( OperationModelImpl model,
                                                                TicketChangeCollector changeCollector )
  {
    // clear all caches.
    for( OperationChangedTicket changedTicket : model.getChangedTickets() )
    {
      clearCacheFor( changedTicket );
    }

    for( OperationChangedTicket changedTicket : model.getChangedTickets() )
    {
      // A failing after-write operation is logged and skipped; it neither stops the other
      // operations nor undoes the committed changes.
      changedTicket.getAfterWriteOperations().forEach( ( action ) -> {
        try
        {
          action.run();
        }
        catch( Throwable error )
        {
          HDLogger.error( "Error while performing operation on:" + model.toString() );
          HDLogger.error( error );
        }
      } );
    }
    // The true flag is passed with the collected changes; the forever-delete chunks pass false for
    // their partial index updates.
    indexUpdateAndEvents.handleTicketChangeCollectorResult( changeCollector.collectChanges(), true );
    return model;
  }

  /**
   * Writes the model inside the open transaction and returns the collector that was told about
   * each changed ticket and step along the way.
   */
  private TicketChangeCollector persistChangesFromModel( OperationModelImpl model )
  {
    // The false flag is passed on creation; updateTicketInStore passes true when no single step is
    // named.
    TicketChangeCollector changeCollector = TicketChangeCollector.start( readDAO, false );
    try
    {
      DatabaseTransactionUtils.executeWithToleranceOfTransientExceptions( () -> {
        // as first: mark all existing tickets as changed
        model.getChangedTickets().stream().filter( oct -> !oct.isNew() )
          .forEach( ( oct ) -> changeCollector.collectChangedTicket( oct.getTicketId() ) );

        // as second: create all new tickets
        model.getChangedTickets().stream().filter( OperationChangedTicket::isNew ).forEach( ( oct ) -> writeDAO.createTicket( oct.getTicketId() ) );

        // as third: update/create reasteps and update/create ticket data and attributes
        // don't transform stream because of side effect changeCollector and not threadsafe!
        for( OperationChangedTicket changedTicket : model.getChangedTickets() )
        {
          // Fields come first because processNewOrChangedTicketFieldsAndAttributes may add
          // field-change steps, which processAddedReaSteps then writes.
          processNewOrChangedTicketFieldsAndAttributes( changeCollector, changedTicket );
          processAddedReaSteps( changeCollector, changedTicket );
          processUpdatedReaSteps( changeCollector, changedTicket );
        }
        return null;
      } );
      return changeCollector;
    }
    catch( SQLException e )
    {
      //error is only happening if something is wrong with the persitent layer and no retry happens
      throw new IllegalStateException( e );
    }
    catch( Throwable th )
    {
      // On any other failure the caches of the touched tickets are cleared before the error
      // propagates.
      for( OperationChangedTicket changedTicket : model.getChangedTickets() )
      {
        clearCacheFor( changedTicket );
      }
      throw th;
    }
  }

  /**
   * Clears the cached ticket, its step list when steps were added, and for each changed step the
   * step, its text if changed, and the step list of the step's new bundle; new tickets are
   * skipped.
   */
  private void clearCacheFor( OperationChangedTicket changedTicket )
  {
    if( changedTicket.isNew() )
    {
      return;
    }

    writeDAO.getCacheCleaner().clearTicket( changedTicket.getTicketId() );
    if( !changedTicket.getAddedReaSteps().isEmpty() )
    {
      writeDAO.getCacheCleaner().clearListOfReaSteps( changedTicket.getTicketId() );
    }

    for( OperationChangedReaStep changedStep : changedTicket.getChangedReaSteps() )
    {
      writeDAO.getCacheCleaner().clearReaStep( changedStep.getReaStepId() );
      if( changedStep.getText() != null )
      {
        writeDAO.getCacheCleaner().clearReaStepText( changedStep.getReaStepId() );
      }
      // The cast relies on the model producing OperationChangedReaStepImpl instances for changed
      // steps.
      OperationChangedReaStepImpl impl = (OperationChangedReaStepImpl)changedStep;
      // A step with a new bundle ID also lives in the other ticket's step list, so that list is
      // cleared too.
      if( impl.getBunId() != null )
      {
        writeDAO.getCacheCleaner().clearListOfReaSteps( impl.getBunId() );
      }
    }
  }

  /**
   * Each changed step is reported to the collector, then only the parts that were set are written:
   * the text if non-null, the bundle ID if non-null, and the fields if any changed.
   */
  private void processUpdatedReaSteps( TicketChangeCollector changeCollector, OperationChangedTicket changedTicket )
  {
    for( OperationChangedReaStep updatedStep : changedTicket.getChangedReaSteps() )
    {
      changeCollector.markUpdatedReaStep( changedTicket.getTicketId(), updatedStep.getReaStepId() );
      // The initial-step flag is passed to the text write; it is true only for the step whose ID
      // equals the ticket's initial-step attribute.
      boolean initialStep = isInitialReaStep( updatedStep.getReaStepId(), changedTicket );
      if( updatedStep.getText() != null )
      {
        writeDAO.updateReaStepText( updatedStep.getReaStepId(), updatedStep.getText().toVO(), initialStep, changedTicket.getTicketId() );
      }
      OperationChangedReaStepImpl impl = (OperationChangedReaStepImpl)updatedStep;
      if( impl.getBunId() != null )
      {
        writeDAO.updateReaStepBunId( updatedStep.getReaStepId(), impl.getBunId(), changedTicket.getTicketId() );
      }
      if( !updatedStep.getChangedFields().isEmpty() )
      {
        writeDAO.updateReaStepFields( updatedStep.getReaStepId(), updatedStep.getChangedFields() );
      }
    }
  }

  /**
   * Writes each added step with its attributes, fields and optional text, then reports it to the
   * collector, in the order the steps were added.
   */
  private void processAddedReaSteps( TicketChangeCollector changeCollector, OperationChangedTicket changedTicket )
  {
    for( OperationNewReaStep addedStep : changedTicket.getAddedReaSteps() )
    {
      int reaId = addedStep.getReaStepId();
      boolean initialStep = isInitialReaStep( reaId, changedTicket );
      writeDAO.addReaStep( reaId, addedStep.getAttributes(), addedStep.getFields(),
                           addedStep.getText() == null ? null : addedStep.getText().toVO(), initialStep );
      changeCollector.markAddedReaStep( changedTicket.getTicketId(), reaId );
    }
  }

  /**
   * Validates all new field values first, so an invalid value aborts the transaction before any
   * ticket data is written.
   */
  private int processNewOrChangedTicketFieldsAndAttributes( TicketChangeCollector changeCollector, OperationChangedTicket changedTicket )
  {
    int ticketID = changedTicket.getTicketId();
    changedTicket.getNewTicketData().validateAllForValidValue();
    if( changedTicket.isNew() )
    {
      // A new ticket must have been given its first step by the operation; the first added step is
      // the request step.
      OperationNewReaStep anfrageReaStep = changedTicket.getAddedReaSteps().get( 0 );
      if( anfrageReaStep == null )
      {
        throw new IllegalArgumentException( "There must be a reaStep when creating a ticket" );
      }

      writeDAO.updateTicketData( ticketID, changedTicket.getNewTicketAttributes(), changedTicket.getNewTicketData() );
      // A new ticket is reported to the collector only after its data is written, unlike existing
      // tickets, which persistChangesFromModel reports before any write.
      changeCollector.collectNewCreatedTicket( ticketID );
    }
    else
    {
      // For existing tickets the ID comes from the old ticket's data.
      ticketID = changedTicket.getOldTicket().get().getID();

      // Field-change steps are created before the ticket data write, so the loop in
      // persistChangesFromModel writes them with processAddedReaSteps.
      changedTicket.createFieldChangeReaStepsIfNeeded( null );
      writeDAO.updateTicketData( ticketID, changedTicket.getNewTicketAttributes(), changedTicket.getNewTicketData() );
    }
    return ticketID;
  }

  /**
   * Compares the step ID with the ticket's initial-step attribute, as seen by the model.
   */
  private boolean isInitialReaStep( int stepID, OperationChangedTicket ticket )
  {
    return stepID == (Integer)ticket.getAttributeValue( Tickets.ATTRIBUTE_INITIAL_REA_STEP_ID );
  }

  /**
   * Move all tickets, which belong to the deleted resources, to the specified non-deleted resource.
   * 
   * @param deletedResourceIDs The list of resource IDs of deleted resources
   * @param targetResID The resource ID of resource, which should get all tickets
   * @throws IllegalArgumentException if the specified list is <code>null</code> or empty, or if the list contains null elements, if the list contains the
   *           specified ID of the target resource or if specified resource does not exists.
   */
  public void moveAllTicketsFromDeletedResources( List<Integer> deletedResourceIDs, int targetResID ) throws IllegalArgumentException
  {
    // The checks run in a fixed order, so a null list, an empty list, a null entry and the target
    // ID in the list each give their own message.
    if( deletedResourceIDs == null )
    {
      throw new IllegalArgumentException( "list with IDs of deleted resources must not be null" );
    }
    else if( deletedResourceIDs.isEmpty() )
    {
      throw new IllegalArgumentException( "list with IDs of deleted resources must not be empty" );
    }
    else if( deletedResourceIDs.contains( null ) )
    {
      throw new IllegalArgumentException( "list with IDs of deleted resources must not contain null elements" );
    }
    else if( deletedResourceIDs.contains( targetResID ) )
    {
      throw new IllegalArgumentException( "list with IDs of deleted resources must not contain ID of specified target resource" );
    }

    // The target must exist before any ticket moves, so an unknown target fails with nothing
    // changed.
    UserGroupInfo targetResource = HDUsersAndGroups.getResource( targetResID );
    if( targetResource == null )
    {
      throw new IllegalArgumentException( String.format( "Resource with ID \"%d\" does not exist.", targetResID ) );
    }
    // Each ticket is moved in its own operation and transaction; if one fails, the tickets moved
    // before it stay in the target resource.
    for( int resID : deletedResourceIDs )
    {
      TicketReadDAOImpl.TicketsInResource ticketsInResource = readDAO.listTicketsInResource( resID );

      Map<Integer, List<Integer>> ticketIdToSlaveTicketIDs = ticketsInResource.getTicketIdToSlaveTicketIDs();
      for( int ticketID : ticketIdToSlaveTicketIDs.keySet() )
      {
        doTicketOperation( ( model, operationTicket ) -> {
          // The ticket is read again inside the operation to choose between the inquiry path and
          // the escalation path.
          TicketVOSingle ticket = readDAO.getTicket( ticketID );
          if( ticket.isInquiry() )
          {
            // An inquiry only gets the target's resource GUID and a new last-changed time, with no
            // action applied.
            operationTicket.getNewTicketData().put( Tickets.FIELD_RESOURCE_GUID, HDUsersAndGroups.getResourceGroupUUID( targetResID ) );
            operationTicket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_LAST_CHANGED, System.currentTimeMillis() );
          }
          else
          {
            List<Integer> slaveTicketIDs = ticketIdToSlaveTicketIDs.get( ticketID );

            ExtensionArguments extensionArgs = ExtensionArguments.create();
            extensionArgs.put( ExtensionArguments.EXTARG_RESOURCE_ACTION_EXTENSION_DATA,
                               ExtensionArguments.ResourceActionExtensionData
                                 .forEscalationOfActivAndInactivTicketsWithoutChangingStatus( targetResource.getID(), slaveTicketIDs ) );

            ActionVO action = ActionManager.getInstance().get( Actions.AKTION_MANUELL_ESKALIEREN );
            // Other tickets are escalated with an artificial owner context, and their slave IDs go
            // along in the extension data.
            manipulator.applyAction( TicketPermissionContext.artificialTicketOwner(), operationTicket, new MutableReaStepData(), ReaStepTextVO.empty(),
                                     action, extensionArgs );
          }
        }, ticketID );
      }

      // Slaves whose master lies in another resource are not keys of the map above, so they are
      // escalated one by one and silently here.
      for( int ticketID : ticketsInResource.getIDsOfSlaveTicketsWithMastersInOtherResources() )
      {
        doTicketOperation( ( model, ct ) -> ExtensionUtils.escalateTicketSilently( ct, targetResource, System.currentTimeMillis() ), ticketID );
      }
    }
  }

  /**
   * applies the action Anlage loeschen
   * 
   * @param ticketID ID of the ticket which is deleted
   * @param stepText text as reason, why ticket is deleted
   * @param stepDescription describtion of the reastep
   */
  public void applyActionAnlageLoeschen( int ticketID, ReaStepTextVO stepText, String stepDescription )
  {
    // Existence is checked before the operation; the step gets the given description and the
    // action runs with an artificial owner context.
    TicketVO ticket = readDAO.getTicket( ticketID );
    TicketPreconditionChecks.throwIfTicketDoesNotExists( ticket, ticketID );

    doTicketOperation( ( model, operationTicket ) -> {
      MutableReaStepData stepData = new MutableReaStepData();
      stepData.put( ReaStepVO.FIELD_DESC, stepDescription );
      ActionVO action = ActionManager.getInstance().get( Actions.AKTION_ANLAGE_LOESCHEN );

      manipulator.applyAction( TicketPermissionContext.artificialTicketOwner(), operationTicket, stepData, stepText, action,
                               ExtensionArguments.create() );
    }, ticket.getID() );
  }


  /**
   * This method closes all released tickets where the "DefaultEMailSendCloseTime" has elapsed.
   * 
   * @param currentTimeMillis the current time
   */
  public void closeAutoFinishableTickets( long currentTimeMillis )
  {
    // For example, a configured 0 or -3 gives 1 required idle day, and 14 stays 14.
    int requiredIdleDays = Math.max( 1, DEFAULT_EMAIL_SEND_CLOSE_TIME.get() );
    List<Integer> autoFinishableTicketIDs = readDAO.listAutoFinishableTickets( currentTimeMillis, requiredIdleDays );
    // One artificial supporter context and one localized text are built once and shared by all
    // tickets closed in this run.
    TicketPermissionContext permissionContext = TicketPermissionContext.artificialSupporterForDispatchedTicket();
    ReaStepTextVO text = ReaStepTextVO.of( Tickets.MSG.getMsg( Tickets.serverLocale(), "text.autoTicketClose" ), false );
    for( int ticketID : autoFinishableTicketIDs )
    {
      // Each ticket closes in its own operation, so an error stops the loop and leaves the earlier
      // closes committed.
      doTicketOperation( ( model, ticket ) -> {
        manipulator.closeTicket( permissionContext, ticket, text, ExtensionArguments.create(), model );
      }, ticketID );
    }
  }

  /**
   * Throws if the current thread is already inside an operation; otherwise sets the flag and
   * returns a Closeable that clears it, for use in try-with-resources.
   */
  private Closeable checkNestingTicketOperation()
  {
    if( ticketOperationNesting.get().booleanValue() )
    {
      throw new IllegalStateException( "No nested calls of TicketOperations are allowed. "
          + "Change the ChangedTicket of the already started operation by using methode "
          + "from TicketSubOperations." );
    }
    ticketOperationNesting.set( true );
    return () -> ticketOperationNesting.set( false );
  }

  /**
   * forever delete all tickets which are marked as to be deleted forever
   */
  public void deleteForeverAllTicketsMarkedAsDeleted()
  {
    // Deletes each bundle found by the read DAO one after another through deleteTicketForever,
    // each with its own retry handling.
    List<Integer> bunleTicketIDs = readDAO.findTicketBundlesMarkedAsDeleted();
    for( int bunID : bunleTicketIDs )
    {
      deleteTicketForever( bunID );
    }
  }

  /**
   * forever delete all tickets which are modified till this date
   *
   * @param lastModified to be deleted
   */
  public void deleteTicketsForeverByDate( long lastModified )
  {
    // Each bundle is deleted by deleteTicketForever in turn, and an error on one bundle stops the
    // rest.
    List<Integer> bunleTicketIDs = readDAO.findTicketBundlesByDate( lastModified );
    for( int bunID : bunleTicketIDs )
    {
      deleteTicketForever( bunID );
    }
  }

  /**
   * forever delete all tickets which are in the range of the given ticket ids.
   *
   * @param fromID first to be deleted
   * @param toID last to be deleted
   */
  public void deleteTicketsForeverByID( int fromID, int toID )
  {
    // Each bundle in the ID range is deleted by deleteTicketForever in turn, and an error on one
    // bundle stops the rest.
    List<Integer> bunleTicketIDs = readDAO.findTicketBundlesInRangeOfTicketIDs( fromID, toID );
    for( int bunID : bunleTicketIDs )
    {
      deleteTicketForever( bunID );
    }
  }

  /**
   * forever delete a ticket bundle or a single ticket and every tickets that belongs to the same bundle
   * 
   * @param ticketID the id of a single ticket or of the master of a bundle; slave tickets are rejected
   */
  public void deleteTicketForever( int ticketID )
  {
    // The whole deletion runs under the ticket's lock and is wrapped in a task so the retry loop
    // below can run it again.
    Runnable task = () -> {
      try( ServerLock lock = TicketManipulatorSync.getTicketLock( ticketID ) )
      {
        TicketVO ticket = readDAO.getTicket( ticketID );

        // A ticket that cannot be read may still have leftover rows; these are deleted, and the
        // return value tells whether any data was removed.
        if( ticket == null )
        {
          boolean hasDeletedTicketData = writeDAO.deleteTicketsOfSingleBundleForeverAndClearInCache( ticketID );
          if( hasDeletedTicketData )
          {
            HDLogger.debug( "Ticket with probably corrupted data has been deleted: " + ticketID );
            TicketEventLog.FullyDeleted.log( UserManager.getRecoveryEnabledInstance().getCurrentUserAccount(), ticketID );
          }
          else
          {
            HDLogger.warn( "Ticket to be deleted could not be found, probably is already deleted: " + ticketID );
          }
          return;
        }
        // Slaves are rejected, so this method deletes only single tickets and bundle masters.
        if( ticket.isSlaveInBundle() )
        {
          throw new IllegalArgumentException(
                                              "Slave tickets of bundles cannot be deleted separately, you must delete the whole bundle. Given ID=" + ticketID );
        }
        Integer itilID = ticket.getItilID();
        if( itilID != null )
        {
          // ITIL links are removed before the ticket data; a master-type ITIL removes all links to
          // this ticket, any other removes only this slave's link to its master.
          ItilLinkManager itilManager = ServerPluginManager.getInstance().getSingleInstance( ItilLinkManager.class );
          if( ItilManager.getInstance().get( itilID ).isMasterType() )
          {
            itilManager.removeAllLinksToItilMaster( ticketID );
          }
          else
          {
            itilManager.removeLinkFromItilSlaveToItilMaster( ticketID );
          }
        }

        int reaStepCount = readDAO.getReaStepCountForTicket( ticketID );
        // Above 1000 steps the index removal is done in chunks by deleteMonsterTicketForever; up
        // to 1000 the deletion is done in one pass here.
        if( reaStepCount > MAX_REA_STEP_COUNT_BEFORE_DOING_SPECIAL_HANDLING_OF_TICKET_DELETION )
        {
          deleteMonsterTicketForever( ticket );
        }
        else
        {
          // The collector is started before the delete, so it still captures the ticket's state
          // before it disappears.
          TicketChangeCollector changeCollector = TicketChangeCollector.start( readDAO, ticket, true );

          writeDAO.deleteTicketsOfSingleBundleForeverAndClearInCache( ticketID );
          indexUpdateAndEvents.handleTicketChangeCollectorResult( changeCollector.collectChanges(), true );

          // note: attemption execution will handle TicketOperationRetryException, this is ok
          TicketEventLog.FullyDeleted.log( UserManager.getRecoveryEnabledInstance().getCurrentUserAccount(), ticketID );
        }
      }
    };


    // With 5, the task runs up to six times: every retry exception waits half a second, and the
    // sixth one finds count at 0 and is rethrown.
    int count = 5;
    while( true )
    {
      try
      {
        // Only TicketOperationRetryException leads to another attempt; any other error propagates
        // at once.
        task.run();
        return; // everything was perfect -> handled
      }
      catch( TicketOperationRetryException ex )
      {
        // now: wait some time and retry
        try
        {
          Thread.sleep( 500 );// half a second
        }
        catch( InterruptedException e )
        {
          throw new IllegalStateException( e );
        }

        if( count-- == 0 )
        {
          //give up, rethrow
          throw ex;
        }
      }
    }
  }

  // this method is used for tickets with a very high reastep count (more than 1000).
  // the reasteps are removed from the index in sublists before the ticket itself is deleted
  private void deleteMonsterTicketForever( TicketVO ticket )
  {
    // The ticket lock is taken again, here through the ticket object, around the chunked index
    // removal and the delete.
    try( ServerLock lock = TicketManipulatorSync.getTicketLock( ticket ) )
    {
      try
      {
        int ticketID = ticket.getID();

        List<Integer> reaStepIDsForTicket = readDAO.getReaStepIDsForTicket( ticketID );

        // The step IDs are passed to the executor with a sublist size of 1000, and for each
        // sublist the index removal below runs.
        new SubListTaskExecutor().executeForEachSubList( reaStepIDsForTicket, 1000, new SubListTaskExecutor.SubListExecutionTask<Integer>()
        {

          @Override
          public void execute( List<Integer> sublist )
          {
            // For each step ID of the sublist the text and step are read, so the old index data
            // holds just these steps.
            Map<Integer, ReaStepIndexData> reaStepTexts = sublist.stream().collect( Collectors.toMap( Function.identity(), ( reaStepID ) -> {
              return new ReaStepIndexData( readDAO.getReaStepText( reaStepID ), readDAO.getReaStep( reaStepID ) );
            } ) );

            List<TicketDataForIndexingVO.TicketDataForIndexingVOPair> dataForIndexing = new ArrayList<>();
            TicketDataForIndexingVO oldData = new TicketDataForIndexingVO( ticket, reaStepTexts );
            // The new data has no steps, so the index update drops exactly the steps of this
            // sublist while the ticket itself still exists.
            TicketDataForIndexingVO newData = new TicketDataForIndexingVO( ticket, Map.of() );
            dataForIndexing.add( new TicketDataForIndexingVO.TicketDataForIndexingVOPair( oldData, newData ) );


            List<ChangedTicketVO> dataForEvent = new ArrayList<>();

            TicketChangeCollector.TicketChangeCollectorResult change = new TicketChangeCollector.TicketChangeCollectorResult( dataForIndexing, dataForEvent );
            // The event list is empty and the flag is false, so these partial updates only touch
            // the index and fire no events.
            indexUpdateAndEvents.handleTicketChangeCollectorResult( change, false );
          }
        } );

        // The final collector is started after the chunks and before the delete, and it gets false
        // where the normal path passes true.
        TicketChangeCollector changeCollector = TicketChangeCollector.start( readDAO, ticket, false );

        writeDAO.deleteTicketsOfSingleBundleForeverAndClearInCache( ticketID );
        indexUpdateAndEvents.handleTicketChangeCollectorResult( changeCollector.collectChanges(), true );

        // note: attemption execution will handle TicketOperationRetryException, this is ok
        TicketEventLog.FullyDeleted.log( UserManager.getRecoveryEnabledInstance().getCurrentUserAccount(), ticketID );
      }
      catch( Exception e )
      {
        // Any failure is logged; runtime exceptions keep their type, so a retry exception still
        // reaches the loop in deleteTicketForever, and checked ones are wrapped.
        HDLogger.error( e );
        if( e instanceof RuntimeException )
        {
          throw (RuntimeException)e;
        }
        throw new IllegalStateException( e );
      }
    }
  }

  @Override
  public void performManipulation( Consumer<TicketOperationModel> task )
  {
    // Only a caller running as the privileged account may hand in raw operations; any other
    // account is refused before any transaction starts.
    if( !Objects.equals( UserManager.getInstance().getCurrentUserAccountID(), UserManager.PRIVILEGED_ACCOUNT_ID ) )
    {
      throw new AccessDeniedException( "No access to this method as non-privileged user" );
    }
    doTicketOperation( task );
  }

  /**
   * Change the additional access attribute of a ticket.
   *
   * @param ticketID the ID of the ticket to update.
   * @param value a additional access value
   */
  @Override
  public void changeTicketAdditionalAccess( int ticketID, TicketAdditionalAccessValue value )
  {
    TicketVO ticket = readDAO.getTicket( ticketID );
    // No-op default, so a missing ticket sends no notifications; updateTicketData then throws for
    // it.
    Runnable sendNotifications = () -> {
    };

    if( ticket != null )
    {
      TicketAdditionalAccessValue oldAccess = ticket.getValue( Tickets.FIELD_ADDITIONAL_ACCESS );
      // Notifications are prepared from the old and new access values before the update, while the
      // old value can still be read.
      sendNotifications = TicketShareNotifier.prepareAccessGrantedNotifications( ticket, oldAccess, value );
    }
    MutableTicketData data = new MutableTicketData();
    data.put( Tickets.FIELD_ADDITIONAL_ACCESS, value );
    // If the update throws, the method leaves here and the notifications are never sent.
    updateTicketData( ticketID, data );

    // run notification job if everything worked fine
    sendNotifications.run();
  }

  @Override
  public void updateReaStepData( int reaStepId, MutableReaStepData stepData )
  {
    // The step is read before the operation, so its old values and dates used below come from this
    // read and not from the model.
    ReaStepVO reaStep = readDAO.getReaStep( reaStepId );
    TicketPreconditionChecks.throwIfReaStepDoesNotExists( reaStep, reaStepId );

    int ticketID = reaStep.getOrgBunID();
    TicketVOSingle ticket = readDAO.getTicket( ticketID );
    TicketPreconditionChecks.throwIfTicketDoesNotExists( ticket, ticketID );

    ActionCheckError checkAction = actionChecker.checkEditReastepData( ticket );
    if( checkAction != null )
    {
      throw HDErrors.createExceptionForCode( checkAction );
    }

    // Rejected before any transaction when the processing time is among the given fields and the
    // effort setting is off.
    if( stepData.containsField( ReaStepVO.FIELD_PROCESSING_TIME ) && !EFFORT_CHANGEABLE.get() )
    {
      throw new IllegalArgumentException( Tickets.MSG.getMsg( "error.effortCannotBeChanged" ) );
    }

    doTicketOperation( ( model, operationTicket ) -> {
      OperationChangedReaStep stepToChange = operationTicket.changeReaStep( reaStepId );

      // All given fields go into the changed step, including those equal to the old value; only
      // the field-change steps below skip equal values.
      stepToChange.getChangedFields().putAll( stepData );
      operationTicket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_LAST_CHANGED, System.currentTimeMillis() );

      if( stepData.containsField( ReaStepVO.FIELD_PROCESSING_TIME ) )
      {
        ProcessingTime processingTime = stepData.get( ReaStepVO.FIELD_PROCESSING_TIME );
        // The change in duration in milliseconds: a new span of 30 minutes against an old one of
        // 20 gives 1,800,000 - 1,200,000 = 600,000.
        long diff = (processingTime.getEnd() - processingTime.getStart()) - (reaStep.getEndDate() - reaStep.getStartDate());
        // Converted to whole minutes by long division: 600,000 gives 10, while 90,000 ms gives 1
        // because the remainder is dropped.
        manipulator.updateTicketSumTime( operationTicket, diff / (60 * 1000) );
      }

      MutableReaStepData fieldChangeData = new MutableReaStepData();
      // Field-change steps get a processing time at the ticket's new last-changed time, set above,
      // and point to the edited step as their parent.
      fieldChangeData.put( ReaStepVO.FIELD_PROCESSING_TIME,
                           ProcessingTime.of( operationTicket.getAttributeValue( Tickets.ATTRIBUTE_LAST_CHANGED ) ) );
      fieldChangeData.put( ReaStepVO.FIELD_ACTION_LABEL, Tickets.MSG.getMsg( "field.reaStepChange.label" ) );
      fieldChangeData.put( ReaStepVO.FIELD_PARENT_REASTEP, reaStepId );

      // The extra step data applies only inside this block, while the field-change steps for the
      // edited fields are created.
      try( WithAdditionalReaStepData add = WithAdditionalReaStepData.create( fieldChangeData ) )
      {
        for( ReaStepField<Object> field : stepData.getIncludedFields() )
        {
          if( Objects.equals( reaStep.getValue( field ), stepData.get( field ) ) )
          {
            continue;
          }
          OperationNewReaStep step = field.createFieldChangeReaStep( reaStep.getValue( field ), stepData.get( field ), operationTicket );
          // A field that creates no change step throws, which aborts the whole operation before
          // anything is persisted.
          if( step == null )
          {
            throw new IllegalArgumentException( String.format( "The reaStep-field %s cannot be changed "
                + "by the user. To allow this, the corresponding field must create a fieldChangeReaStep "
                + "for that change. If caller is an (internal) API "
                + "which want to change the field silently, then do not call this method, but use "
                + "the API of OperationChangeTicket and OperationChangedReaStep to change "
                + "your reastep-field."
                                               , field.getLabel() ) );
          }
        }
      }
    }, ticketID );
  }

  @Override
  public void markReaStepAsRead( int ticketID, int reaStepId )
  {
    // Both the step and the ticket must exist, and the permission context decides which unread
    // list is checked.
    ReaStepVO reaStep = readDAO.getReaStep( reaStepId );
    TicketPreconditionChecks.throwIfReaStepDoesNotExists( reaStep, reaStepId );
    TicketVOSingle ticket = readDAO.getTicket( ticketID );
    TicketPreconditionChecks.throwIfTicketDoesNotExists( ticket, ticketID );
    TicketPermissionContext permissionInfo = permissionChecker.getTicketPermissionInfo( ticketID );
    // Returns without a transaction if none of the supporter's unread step IDs is at or below the
    // given step: with unread {12, 15}, step 10 returns, step 13 goes on since 12 <= 13.
    if( permissionInfo.hasSupporterAccessToTicket() && !ticket
      .getAttribute( Tickets.ATTRIBUTE_UNREAD_SUPPORTER ).stream().anyMatch( sId -> sId <= reaStepId ) )
    {
      return;
    }
    // The same test runs against the end-user unread list when the caller has end-user access.
    if( permissionInfo.hasEnduserAccessToTicket() && !ticket.getAttribute(
                                                                           Tickets.ATTRIBUTE_UNREAD_ENDUSER ).stream().anyMatch( sId -> sId <= reaStepId ) )
    {
      return;
    }

    // The ticket is taken into the model inside the lambda, so each retry attempt works on fresh
    // ticket state.
    doTicketOperation( ( model ) -> {
      manipulator.markReaStepAsRead( model.changeExistingTicket( ticketID ), reaStepId );
    } );
  }

  @Override
  public void markReaStepAsUnread( int ticketID, int reaStepId )
  {
    // Only existence is checked here; unlike markReaStepAsRead there is no permission or
    // unread-state check before the operation.
    ReaStepVO reaStep = readDAO.getReaStep( reaStepId );
    TicketPreconditionChecks.throwIfReaStepDoesNotExists( reaStep, reaStepId );
    TicketVOSingle ticket = readDAO.getTicket( ticketID );
    TicketPreconditionChecks.throwIfTicketDoesNotExists( ticket, ticketID );
    doTicketOperation( ( model ) -> {
      manipulator.markReaStepAsUnread( model.changeExistingTicket( ticketID ), reaStepId );
    } );
  }

  /**
   * Passes the reset straight to the shared ID generator; it does not touch tickets that already
   * exist.
   */
  public void resetTicketIDGenerator()
  {
    idGenerator.reset();
  }

  @Override
  public void updateAttachmentFlag( int ticketID )
  {
    // The flag write runs as a direct store change with no step named, followed by cache clearing
    // and the index update.
    updateTicketInStore( ticketID, false, null, () -> {
      writeDAO.updateAttachmentFlagForTicketAndClearCache( ticketID );
      return null;
    } );
  }

  @Override
  public void notifyNewTicketCreatedUpdateSearchIndexAfterwardsAndSendEvent( int ticketID )
  {
    // The no-op change just reports the ticket as new, so the cache is cleared and the index and
    // events are updated for the created ticket.
    updateTicketInStore( ticketID, true, null, () -> null );
  }

  /**
   * Not supported here: changes made directly in the datastore give no field change steps; use
   * {@link #updateTicketData(int, MutableTicketData)} for changes that are logged.
   */
  @Override
  public <V> V updateTicketWithFieldChangeReaStepsAndUpdateSearchIndexAfterwardsAndSendEvent( int ticketID, Callable<V> callable )
  {
    // Always throws, whatever the arguments; the callable is never called.
    throw new UnsupportedOperationException( "Field change steps are only written through updateTicketData" );
  }

  @Override
  public <V> V updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent( int ticketID, Callable<V> callable ) throws SQLException
  {
    // Delegates with wasCreated false, treating the ticket as changed rather than new.
    return updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent( ticketID, false, callable );
  }

  @Override
  public <V> V updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent( int ticketID, Callable<V> callable, boolean wasCreated ) throws SQLException
  {
    return updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent( ticketID, wasCreated, callable );
  }

  /**
   * Unwraps a PersistenceException whose cause is an SQLException, so callers of this method see
   * the original SQL error.
   */
  @Override
  public <V> V updateTicketAndUpdateSearchIndexAfterwardsAndSendEvent( int ticketID, boolean wasCreated, Callable<V> callable ) throws SQLException
  {
    try
    {
      return updateTicketInStore( ticketID, wasCreated, null, callable );
    }
    catch( PersistenceException e )
    {
      if( e.getCause() instanceof SQLException )
      {
        throw (SQLException)e.getCause();
      }
      throw e;
    }
  }

  @Override
  public boolean updateReaStepTextWithoutCheckingServerOptions( int ticketID, ReaStepTextVO reaStepText )
  {
    TicketVOSingle ticket = readDAO.getTicket( ticketID );
    TicketPreconditionChecks.throwIfTicketDoesNotExists( ticket, ticketID );
    // The text change always targets the ticket's initial step, and the true flag marks it as such
    // for the text write.
    int stepID = ticket.getInitialReaStepID();
    return updateTicketInStore( ticketID, false, stepID, () -> {
      boolean updated = writeDAO.updateReaStepText( stepID, reaStepText, true, ticketID );
      // The step text cache is cleared here, since updateTicketInStore clears only the ticket, its
      // step list and its bundle list.
      writeDAO.getCacheCleaner().clearReaStepText( stepID );
      return updated;
    } );
  }

  @Override
  public IDGeneratorBackdoor getIDGenerator()
  {
    // The same generator the operations use, so any change made through it affects new ticket IDs.
    return idGenerator;
  }

  @Override
  public void updateReaStepFields( int ticketID, @Nonnull MutableReaStepData reaStepData )
  {
    TicketVOSingle ticket = readDAO.getTicket( ticketID );
    TicketPreconditionChecks.throwIfTicketDoesNotExists( ticket, ticketID );
    // The fields are written to the initial step, and that step's cache entry is cleared inside
    // the change.
    int stepID = ticket.getInitialReaStepID();
    updateTicketInStore( ticketID, false, stepID, () -> {
      writeDAO.updateReaStepFields( stepID, reaStepData );
      writeDAO.getCacheCleaner().clearReaStep( stepID );
      return null;
    } );
  }

  /**
   * Runs a change of a ticket directly in the datastore, then clears the ticket's cache, updates the search index and
   * sends the event, as the ticket operations do.
   *
   * @param ticketID the ticket
   * @param wasCreated true if the ticket is new, so it has no state before the change
   * @param reaStepID the step whose text or fields change, or null
   * @param callable the change
   * @param <V> the result type of the change
   * @return the result of the change
   */
  private <V> V updateTicketInStore( int ticketID, boolean wasCreated, @Nullable Integer reaStepID, Callable<V> callable )
  {
    // a change without a given step may have added steps (the older server code writes them itself): all texts are indexed
    TicketChangeCollector changeCollector = TicketChangeCollector.start( readDAO, reaStepID == null );
    // A created ticket is reported as new and any other one as changed, so the collector knows
    // whether a before state exists.
    if( wasCreated )
    {
      changeCollector.collectNewCreatedTicket( ticketID );
    }
    else
    {
      changeCollector.collectChangedTicket( ticketID );
    }
    // Naming the step marks only that step as updated; with no step, the collector was started to
    // index all texts instead.
    if( reaStepID != null )
    {
      changeCollector.markUpdatedReaStep( ticketID, reaStepID );
    }
    V result;
    try
    {
      // Runtime exceptions pass through unchanged, and checked ones are wrapped in
      // PersistenceException, which the public wrapper can unwrap again.
      result = callable.call();
    }
    catch( RuntimeException e )
    {
      throw e;
    }
    catch( Exception e )
    {
      throw new PersistenceException( e );
    }
    finally
    {
      // under the ticket's lock, as the ticket operations run: the cache of a ticket is cleared only by its holder
      try( ServerLock lock = TicketManipulatorSync.getTicketLock( ticketID ) )
      {
        // The caches are cleared in the finally block, so they are dropped even when the change
        // fails partway.
        writeDAO.getCacheCleaner().clearTicket( ticketID );
        writeDAO.getCacheCleaner().clearListOfReaSteps( ticketID );
        writeDAO.getCacheCleaner().clearListOfTicketsInBundle( ticketID );
      }
    }
    // Reached only when the change succeeded, so a failed change updates no index and sends no
    // event.
    indexUpdateAndEvents.handleTicketChangeCollectorResult( changeCollector.collectChanges(), true );
    return result;
  }

  @Override
  public void addTicketChangeListener( TicketEventListener ticketEventListener )
  {
    // Listeners added here receive the same events as the ITIL-closing listener registered in the
    // constructor.
    indexUpdateAndEvents.registerListener( ticketEventListener );
  }

  @Override
  public void removeTicketChangeListener( TicketEventListener ticketEventListener )
  {
    indexUpdateAndEvents.unregisterListener( ticketEventListener );
  }
}
