package com.inet.helpdesk.plugins.setupwizard.migrators.tickets;

import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusVO;
import com.inet.helpdesk.core.ticketview.TicketViewManager;
import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.steps.SetupStepPriorities;
import com.inet.helpdesk.plugins.setupwizard.steps.database.DatabaseConnectionFactory;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepExecutionProgressInfo;
import com.inet.setupwizard.api.StepExecutionWarnings;
import com.inet.setupwizard.api.StepKey;
import com.inet.shared.utils.Version;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * Migrates the unread state of tickets by adding special flags to the actions and marking tickets as unread
 */
public class UnreadFlagMigrator extends AutoSetupStep {

  public static final StepKey unreadFlagKey = new StepKey( "migrateUnreadFlag" );

  private DatabaseConnectionFactory connectionFactory;

  private int processedCount;

  /**
   * Instantiates the step with the connection factory of the database
   */
  public UnreadFlagMigrator( DatabaseConnectionFactory connectionFactory ) {
    this.connectionFactory = connectionFactory;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public StepKey stepKey() {
    return unreadFlagKey;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getStepDisplayName() {
    return HelpDeskSetupWizardPlugin.MSG.getMsg( "migrateUnreadFlag.displayname" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasPendingTasks() {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nullable Version getMigrationVersion() {
    return new Version( "25.10" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void execute( EmptyStepConfig config, Map<String, String> settings ) throws StepExecutionException {
    ActionManager actionManager = ActionManager.getInstance();
    try (UserAccountScope scope = UserAccountScope.createPrivileged()) {

      addSpecialFlag( actionManager, 4, 0xC0 );

      addSpecialFlag( actionManager, -5, 0x40 );
      addSpecialFlag( actionManager, -11, 0x40 );

      // all actions that set the status 100 or 101
      List<ActionVO> all = actionManager.getAll( false );
      for (ActionVO actionVO : all) {
        if (actionVO.getStatusID() == 100 || actionVO.getStatusID() == 101) {
          addSpecialFlag( actionManager, actionVO.getId(), 0x40 );
        }
      }

      addSpecialFlag( actionManager, 6, 0x20 );
      addSpecialFlag( actionManager, 1, 0x20 );
      addSpecialFlag( actionManager, -9, 0x20 );

      addSpecialFlag( actionManager, 8, 0x20 );

      // all tickets with status 100 or 101
      String sql = "SELECT b.BunID FROM tblBuendel b INNER JOIN tblAuftraege a ON b.bunID = a.aufID WHERE b.Status IN (100,101)";

      Set<Integer> ids = new HashSet<Integer>();
      try (Connection conn = connectionFactory.getConnectionFromCurrentConfiguration()) {
        try (Statement stmt = conn.createStatement()) {
          try (ResultSet resultSet = stmt.executeQuery( sql )) {
            while (resultSet.next()) {
              ids.add( resultSet.getInt( 1 ) );
            }
          }
        }
      }
      SetupLogger.LOGGER.info( ids.size() + " tickets to update" );
      processedCount = 0;

      for (Integer id : ids) {
        try {
          TicketManager.getManipulator().changeTicketStatusToUnread( id );
        } catch (Exception e) {
          SetupLogger.LOGGER.error( e );
          StepExecutionWarnings.get().warn( () -> HelpDeskSetupWizardPlugin.MSG.getMsg( "migrateUnreadFlag.couldNotUpdateTicket", id, e.getMessage() ) );
        }

        getStepExecutionProgressListener().progressInfoUpdated( new StepExecutionProgressInfo( ++processedCount / ids.size(), new StepExecutionProgressInfo.ProgressMessageProvider() {

          @Override
          public String progressMessage() {
            return HelpDeskSetupWizardPlugin.MSG.getMsg( "migrateUnreadFlag.progress", processedCount, ids.size() );
          }
        } ) );
      }

      // change status "bestätigt/gelesen" to "bestätigt/offen"
      StatusVO statusVO = StatusManager.getInstance().get( 103 );
      if (statusVO != null && statusVO.getDisplayValue().equals( "Bestätigt - gelesen" )) {
        StatusManager.getInstance().update( new StatusVO( statusVO.getId(),
                                                          "Bestätigt - offen",
                                                          statusVO.getImageName(),
                                                          statusVO.isDeleted(),
                                                          statusVO.isInternal() ) );
      }

      // remove views that filter by status ids
      TicketViewManager.getInstance().removeView( "statusid.ge100.statusid.le101" );
      TicketViewManager.getInstance().removeView( "statusid.100" );
    } catch (SQLException e) {
      throw new StepExecutionException( e );
    } catch (ClassNotFoundException e) {
      throw new StepExecutionException( e );
    }
  }

  /**
   * Add a special flag to an action
   * 
   * @param actionManager the manager
   * @param actionID the action to change
   * @param flag the flag to add
   * @throws SQLException thrown if the update failed
   */
  private void addSpecialFlag( ActionManager actionManager, int actionID, int flag ) throws SQLException {
    ActionVO actionVO = actionManager.get( actionID );
    if (actionVO != null) {
      actionManager.update( new ActionVO( actionVO.getId(),
                                          actionVO.getDisplayValue(),
                                          actionVO.getStatusID(),
                                          actionVO.isInternal(),
                                          actionVO.getBillingType(),
                                          actionVO.getLumpSumType(),
                                          actionVO.getFixedCharge(),
                                          actionVO.isDeleted(),
                                          actionVO.getSpecial() | flag,
                                          actionVO.isHidden() ) );
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SetupStepPriority getPriority() {
    return SetupStepPriorities.priority4601;
  }

  /**
   * Creates the execution info message of this step
   *
   * @param emptyStepConfig the step configuration
   * @return the message getter
   */
  public InfoMessageGetter createExecutionInfoMessage( EmptyStepConfig emptyStepConfig ) {
    return () -> HelpDeskSetupWizardPlugin.MSG.getMsg( "migrateUnreadFlag.executionMessage" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig stepConfig ) {
    return createExecutionInfoMessage( stepConfig );
  }
}
