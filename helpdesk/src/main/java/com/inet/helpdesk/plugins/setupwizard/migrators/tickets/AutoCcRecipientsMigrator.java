package com.inet.helpdesk.plugins.setupwizard.migrators.tickets;

import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketManipulator;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.steps.SetupStepPriorities;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.basicsteps.UserManagerWait;
import com.inet.shared.utils.Version;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Migrates the users selected as recipients of a ticket into the AutoCC field as e-mail addresses
 */
public class AutoCcRecipientsMigrator extends AutoSetupStep {

  public static final StepKey autoCcKey = new StepKey( "addrecipToAutoCC" );

  /**
   * {@inheritDoc}
   */
  @Override
  public StepKey stepKey() {
    return autoCcKey;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getStepDisplayName() {
    return HelpDeskSetupWizardPlugin.MSG.getMsg( "addrecipToAutoCC.displayname" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean hasPendingTasks() {
    ConnectionFactory connectionFactory = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
    try (Connection conn = connectionFactory.getConnection()) {
      return hasMatchingRows( conn );
    } catch (SQLException e) {
      SetupLogger.LOGGER.debug( e );
      return true;
    } catch (Throwable e) {
      SetupLogger.LOGGER.error( e );
      return true;
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nullable Version getMigrationVersion() {
    return new Version( "24.10" );
  }

  /**
   * Check if there are some rows in the db that match the selection
   *
   * @param connection to db
   * @return true if there are matching rows
   * @throws SQLException .
   */
  private boolean hasMatchingRows( Connection connection ) throws SQLException {
    String sql = "SELECT BunID, BunFeld4 FROM tblBuendel WHERE BunFeld4 LIKE '{\"userIds%'";

    try (Statement stmt = connection.createStatement();
         ResultSet resultSet = stmt.executeQuery( sql )) {
      if (resultSet.next()) {
        return true;
      }
    }
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void execute( EmptyStepConfig emptyStepConfig, Map<String, String> map ) throws StepExecutionException {
    UserManagerWait.waitForUserManagerVeto( getStepExecutionProgressListener(), this );
    ConnectionFactory connectionFactory = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
    try (Connection conn = connectionFactory.getConnection();
         UserAccountScope userAccountScope = UserAccountScope.createPrivileged();) {
      TicketManipulator manipulator = TicketManager.getManipulator();
      String sql = "SELECT BunID, BunFeld4 FROM tblBuendel WHERE BunFeld4 LIKE '{\"userIds%'";
      Json json = new Json();
      try (Statement stmt = conn.createStatement();
           ResultSet resultSet = stmt.executeQuery( sql )) {
        while (resultSet.next()) {
          int ticketID = resultSet.getInt( 1 );

          @SuppressWarnings("unchecked")
          HashMap<String, ArrayList<Integer>> recipientMap = json.fromJson( resultSet.getString( 2 ), HashMap.class );

          MutableTicketData data = new MutableTicketData();
          if( recipientMap != null) {
            ArrayList<Integer> selectedUserIdList = recipientMap.get( "userIds" );
            StringBuilder autoCCFieldData = new StringBuilder();
            for (Integer userId : selectedUserIdList) {
              UserAccount user = lookupAccount( userId );
              if (user != null) {
                String email = user.getValue( UsersAndGroups.FIELD_EMAIL );
                if(email != null && !email.isBlank()){
                  autoCCFieldData.append( email ).append( "\n" );
                }
              }
            }
            if(autoCCFieldData.length() > 0){
              String autoCC = autoCCFieldData.substring( 0, autoCCFieldData.length() - 1);
              autoCC = Tickets.FIELD_AUTO_CC.getValidOrDefaultValue( autoCC, null );
              data.put( Tickets.FIELD_AUTO_CC, autoCC );
            }
          }
          //Reset user field so this step doesn't get executed again accidentally
          data.put( "custom4", "" );
          manipulator.performManipulation( ( m ) -> m.changeExistingTicket( ticketID ).getNewTicketData().putAll( data ) );
        }
      }
    } catch (Exception e) {
      throw new StepExecutionException( e );
    }
  }

  /**
   * Gets the user account for the given id
   *
   * @param userId the user id
   * @return the account or null
   */
  protected UserAccount lookupAccount( Integer userId ) {
    return HDUsersAndGroups.getUserAccount( userId );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SetupStepPriority getPriority() {
    return SetupStepPriorities.priority5571;
  }

  /**
   * Creates the execution info message of this step
   *
   * @param emptyStepConfig the step configuration
   * @return the message getter
   */
  public InfoMessageGetter createExecutionInfoMessage( EmptyStepConfig emptyStepConfig ) {
    return () -> HelpDeskSetupWizardPlugin.MSG.getMsg( "addrecipToAutoCC.executionMessage" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig stepConfig ) {
    return createExecutionInfoMessage( stepConfig );
  }
}
