/*
 * Migrates the stopwatch flags kept in each resource group's settings bitmask into the global
 * stopwatch configuration. execute first waits on UserManagerWait, then loads the stored
 * STOP_WATCH_RULES list from JSON. For each resource that has a settings value, it appends an
 * AUTOMATIC or MANUALLY rule and writes the value back with bits 0x08, 0x10 and 0x20 cleared.
 * Afterwards the rules may be collapsed into STOP_WATCH_STANDARD, and the rule list and start
 * threshold are written to the current configuration.
 */
package com.inet.helpdesk.plugins.setupwizard.migrators.stopwatch;

import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.config.stopwatch.ConditionType;
import com.inet.helpdesk.config.stopwatch.StopWatchCondition;
import com.inet.helpdesk.config.stopwatch.StopWatchList;
import com.inet.helpdesk.config.stopwatch.StopWatchRule;
import com.inet.helpdesk.config.stopwatch.StopWatchSetting;
import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.steps.SetupStepPriorities;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.lib.json.Json;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.basicsteps.UserManagerWait;
import com.inet.shared.utils.Version;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.util.Map;

import javax.annotation.Nullable;

/**
 * Update setting with name STOP_WATCH_RULES to the new settings.
 */
public class StopWatchSettingsMigrationStep extends AutoSetupStep
{
  public static final StepKey STEP_KEY = new StepKey("StopWatchSettings");

  @Override
  public StepKey stepKey()
  {
    return STEP_KEY;
  }

  @Override
  public String getStepDisplayName()
  {
    return HelpDeskSetupWizardPlugin.MSG.getMsg("stopWatchMigration.displayname");
  }

  /**
   * Returns a getter bound to getStepDisplayName, so the message is looked up each time the getter
   * is called, not when this method runs.
   */
  public InfoMessageGetter getDisplayInfoMessage( final EmptyStepConfig config )
  {
    return this::getStepDisplayName;
  }

  @Override
  public boolean hasPendingTasks()
  {
    return true; // there will always be tasks
  }

  @Override
  public @Nullable Version getMigrationVersion()
  {
    return new Version("24.4");
  }

  @Override
  public void execute( EmptyStepConfig stepConfig, Map<String, String> metaData ) throws StepExecutionException
  {
    // Called first so that the resource groups below are read only after this wait returns.
    UserManagerWait.waitForUserManagerVeto( getStepExecutionProgressListener(), this );

    UserGroupManager userGroupManager = UserGroupManager.getInstance();
    // Rules already stored are kept, and migrated rules are appended to this same list.
    StopWatchList rules = new Json().fromJson( ConfigurationManager.getInstance().getCurrent().get( HDConfigKeys.STOP_WATCH_RULES ), StopWatchList.class );
    // Counted before any rule is appended, so the collapse below can tell whether the list held
    // rules of its own.
    int existingRuleCount = rules.size();
    // Stays true unless some resource carries bit 0x20, and it decides whether the start threshold
    // is written at the end.
    boolean createStartSetting = true;
    for( UserGroupInfo resource : userGroupManager.getGroups( HDUsersAndGroups.RESOURCE ) )
    {
      Integer settings = resource.getValue( HDUsersAndGroups.RES_FIELD_SETTINGS );
      if( settings != null )
      {
        // Bit 0x08 is tested before 0x10, so a value with both bits set yields only an AUTOMATIC
        // rule.
        if( (settings & 0x08) > 0 )
        {
          rules.add( new StopWatchRule( new StopWatchCondition( ConditionType.TicketIsInResource, resource.getID() ), StopWatchSetting.AUTOMATIC ) );
          SetupLogger.LOGGER.info( String.format( "[StopWatch] Resource %s is AUTO", resource.getDisplayName() ) );
        }
        else if( (settings & 0x10) > 0 )
        {
          rules.add( new StopWatchRule( new StopWatchCondition( ConditionType.TicketIsInResource, resource.getID() ), StopWatchSetting.MANUALLY ) );
          SetupLogger.LOGGER.info( String.format( "[StopWatch] Resource %s is MANUALLY", resource.getDisplayName() ) );
        }
        else
        {
          SetupLogger.LOGGER.info( String.format( "[StopWatch] Resource %s is OFF", resource.getDisplayName() ) );
        }

        // a single resource with the start flag suppresses the global start threshold
        if( (settings & 0x20) > 0 )
        {
          createStartSetting = false;
        }

        // clear the migrated stopwatch flags from the resource settings
        MutableUserGroupData userGroupData = new MutableUserGroupData();
        // Example: 0x39 becomes 0x01, so bits other than the three migrated ones are kept; the
        // update data holds only this field.
        userGroupData.put( HDUsersAndGroups.RES_FIELD_SETTINGS, (settings & ~0x08 & ~0x10 & ~0x20) );
        userGroupManager.updateGroupData( resource.getID(), userGroupData );
      }
      else
      {
        // Such a resource gets no rule and is not updated, which leaves the rule count below the
        // group count and so rules out the collapse below.
        SetupLogger.LOGGER.info( String.format( "[StopWatch] Resource %s has no setting", resource.getDisplayName() ) );
      }
    }

    // clean rules set to default if all groups having the same
    if( existingRuleCount == 0 && rules.size() == userGroupManager.getGroups( HDUsersAndGroups.RESOURCE ).size() )
    {
      if( rules.stream().allMatch( r -> r.getSetting() == StopWatchSetting.AUTOMATIC ) )
      {
        rules.clear();
        SetupLogger.LOGGER.info( String.format( "[StopWatch] All Resources are AUTO" ) );
        ConfigurationManager.getInstance().getCurrent().put( HDConfigKeys.STOP_WATCH_STANDARD, StopWatchSetting.AUTOMATIC.name() );
      }
      else if( rules.stream().allMatch( r -> r.getSetting() == StopWatchSetting.MANUALLY ) )
      {
        rules.clear();
        SetupLogger.LOGGER.info( String.format( "[StopWatch] All Resources are MANUALLY" ) );
        ConfigurationManager.getInstance().getCurrent().put( HDConfigKeys.STOP_WATCH_STANDARD, StopWatchSetting.MANUALLY.name() );
      }
    }

    // write global settings
    if( !rules.isEmpty() )
    {
      ConfigurationManager.getInstance().getCurrent().put( HDConfigKeys.STOP_WATCH_RULES, new Json().toJson( rules ) );
    }
    if( createStartSetting )
    {
      // Reached only when no resource had bit 0x20 set.
      ConfigurationManager.getInstance().getCurrent().put( HDConfigKeys.STOP_WATCH_START_THRESHOLD, "0" );
    }
  }

  @Override
  public SetupStepPriority getPriority()
  {
    return SetupStepPriorities.priority4570;
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig configuration )
  {
    return getDisplayInfoMessage(configuration);
  }
}
