/*
 * Turns each resource row in tblRessourcen that has a positive ResID and no GroupUUID into a user
 * group, nested under the group of its parent resource. hasPendingTasks counts such rows, and
 * execute converts them in repeated passes over one query, because a child is only attached once
 * its parent's group can be found. Groups are created through HelpDeskUserGroupManager after the
 * user manager wait. Resources left unconverted produce a setup error entry instead of a failed
 * step.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.resource;

import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.steps.SetupStepPriorities;
import com.inet.helpdesk.plugins.setupwizard.steps.database.DatabaseConnectionFactory;
import com.inet.helpdesk.usersandgroups.groups.HelpDeskUserGroupManager;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepExecutionWarnings;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.basicsteps.UserManagerWait;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;

/**
 * Convert Resources to Groups
 */
public class ResourceToGroupStep extends AutoSetupStep
{
  /**
   * Step key
   */
  private static final StepKey resourceStepKey = new StepKey( "ResourceToGroupInitialization" );

  /**
   * Source of JDBC connections for the current configuration; the count and execute each open and
   * close their own connection.
   */
  private DatabaseConnectionFactory connectionFactory;

  /**
   * @param connectionFactory The factory to get a connection
   */
  public ResourceToGroupStep( DatabaseConnectionFactory connectionFactory )
  {
    this.connectionFactory = connectionFactory;
  }

  @Override
  public StepKey stepKey()
  {
    return resourceStepKey;
  }

  @Override
  public String getStepDisplayName()
  {
    return HelpDeskSetupWizardPlugin.MSG.getMsg("ResourceToGroupname.displayname");
  }

  @Override
  public boolean hasPendingTasks()
  {
    // A failed count returns -1, which is not zero, so the step still reports pending work when
    // the database cannot be read.
    return countUnconvertedResources() != 0;
  }

  private int countUnconvertedResources()
  {
    try (Connection conn = connectionFactory.getConnectionFromCurrentConfiguration();
         Statement stmt = conn.createStatement();
         ResultSet set = stmt.executeQuery( "SELECT count(ResID) FROM tblRessourcen WHERE ResID > 0 AND GroupUUID IS NULL" ))
    {
      if(set.next())
      {
        return set.getInt(1);
      }
      return 0;
    }
    catch ( ClassNotFoundException | SQLException | IllegalStateException e )
    {
      SetupLogger.LOGGER.debug( e );
    }

    // Reached only when opening the connection or running the query threw; the cause is logged at
    // debug level.
    return -1;
  }

  @Override
  public void execute( EmptyStepConfig emptyStepConfig, Map<String, String> oldValues ) throws StepExecutionException
  {
    UserManagerWait.waitForUserManagerVeto( getStepExecutionProgressListener(), this );

    // The cast relies on the group manager being the helpdesk implementation, which offers the
    // resource-specific creation and lookup methods.
    HelpDeskUserGroupManager userGroupManager = (HelpDeskUserGroupManager) UserGroupManager.getInstance();

    try (Connection connection = connectionFactory.getConnectionFromCurrentConfiguration())
    {
      try (PreparedStatement selectResourcesStatement = connection
              .prepareStatement( "SELECT ResID, ParentRes, geloescht FROM tblRessourcen WHERE ResID > 0 AND GroupUUID IS NULL" ))
      {

        int unconvertedRes = 0;
        int convertedRes = 0;
        // Each pass reruns the query, so rows converted earlier drop out, and counts start again
        // from zero. The loop repeats only while a pass both converted something and left
        // something behind: a pass with 3 converted and 1 left runs again, and if the next pass
        // converts 0 and leaves 1, the loop stops.
        do
        {
          unconvertedRes = 0;
          convertedRes = 0;
          ResultSet set = selectResourcesStatement.executeQuery();
          while ( set.next() )
          {
            int resId = set.getInt( "ResID" );
            boolean deleted = set.getBoolean( "geloescht" );
            int parentResId = set.getInt( "ParentRes" );

            // ParentRes 0 marks a top-level resource, which gets a group with no parent.
            if ( parentResId == 0 )
            {
              userGroupManager.createGroupForExistingResource( resId, deleted, null );
              SetupLogger.LOGGER.info( String.format( "[ResourceToGroups] Converted Resource %d", resId ) );
              convertedRes += 1;
            }
            else
            {
              UserGroupInfo parentGroupInfo = userGroupManager.getUserGroupInfoForResourceId( parentResId );
              if ( parentGroupInfo != null )
              {
                try
                {
                  userGroupManager.createGroupForExistingResource( resId, deleted, parentGroupInfo.getID() );
                  SetupLogger.LOGGER.info( String.format( "[ResourceToGroups] Converted Resource %d", resId ) );
                  convertedRes += 1;
                }
                catch ( IllegalArgumentException exception )
                {
                  // If creation under the parent group throws IllegalArgumentException, a deleted
                  // resource is created at top level instead and its ParentRes is set to 0 so the
                  // row matches its group. A live resource rethrows, and since only
                  // ClassNotFoundException and SQLException are wrapped, that exception leaves
                  // execute unchanged.
                  if ( deleted )
                  {
                    userGroupManager.createGroupForExistingResource( resId, deleted, null );
                    try (PreparedStatement parentStatement = connection
                            .prepareStatement( "UPDATE tblRessourcen SET ParentRes = 0 WHERE ResID = ?" ))
                    {
                      parentStatement.setInt( 1, resId );
                      parentStatement.execute();
                    }
                    SetupLogger.LOGGER.info( String.format( "[ResourceToGroups] Converted and removed parent reference of Resource %d to %d", resId, parentResId ) );
                    convertedRes += 1;
                  }
                  else
                  {
                    throw exception;
                  }
                }
              }
              else
              {
                // A parent without a group counts as unconverted, so a later pass can retry once
                // the parent has been converted.
                String message = String.format( "[ResourceToGroups] Cannot convert Resource %d, the parent resource %d is missing", resId, parentResId );
                SetupLogger.LOGGER.info( message );
                unconvertedRes += 1;
              }
            }
          }
        }
        while ( unconvertedRes > 0 && convertedRes > 0 );

        // Remaining rows are recorded as an error in StepExecutionWarnings rather than thrown, so
        // execute returns normally.
        if ( unconvertedRes != 0 )
        {
          StepExecutionWarnings.get().error( () -> "[ResourceToGroups] Some resources could not be converted. See the log file for more details." );
        }
      }
    }
    catch ( ClassNotFoundException | SQLException e )
    {
      throw new StepExecutionException( e );
    }
  }

  @Override
  public SetupStepPriority getPriority()
  {
    return SetupStepPriorities.priority120;
  }


  @Override
  public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig stepConfig )
  {
    return () -> HelpDeskSetupWizardPlugin.MSG.getMsg( "ResourceToGroupname.executionmessage" );
  }
}
