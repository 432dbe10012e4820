package com.inet.helpdesk.plugins.setupwizard.migrators.usergroup;

import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.steps.SetupStepPriorities;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.HelpDeskUserGroupManager;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.setupwizard.basicsteps.UserManagerWait;
import com.inet.shared.utils.Version;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Removes the beep from the notification settings of resource groups.
 */
public class BeepRemovalMigrator extends AutoSetupStep {

  public static final StepKey beepRemovalKey = new StepKey( "BeepRemoval" );

  /**
   * {@inheritDoc}
   */
  @Override
  public StepKey stepKey() {
    return beepRemovalKey;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getStepDisplayName() {
    return HelpDeskSetupWizardPlugin.MSG.getMsg( "beepRemoval.displayname" );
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
    return new Version( "24.4.148" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void execute( EmptyStepConfig emptyStepConfig, Map<String, String> map ) throws StepExecutionException {
    UserManagerWait.waitForUserManagerVeto( getStepExecutionProgressListener(), this );

    UserGroupManager resourcesManager = HelpDeskUserGroupManager.getRecoveryEnabledInstance();
    Set<UserGroupInfo> resources = resourcesManager.getAllGroups().stream().filter( t -> t.getType() == HDUsersAndGroups.RESOURCE )
                                                   .collect( Collectors.toSet() );
    resources.forEach( group -> {

      Integer notif = group.getValue( HDUsersAndGroups.RES_FIELD_NOTIF_SETTINGS );
      int notifyFlags = notif == null ? 0 : notif.intValue();

      //If notify flags contain beep
      if ((notifyFlags & 0xC) == 0x8 || (notifyFlags & 0xC) == 0xC) {
        //Remove beeps -> 4
        MutableUserGroupData changes = new MutableUserGroupData();
        changes.put( HDUsersAndGroups.RES_FIELD_NOTIF_SETTINGS, (notifyFlags & ~0xC) | 0x4 );
        resourcesManager.updateGroupData( group.getID(), changes );
      }
    } );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public SetupStepPriority getPriority() {
    return SetupStepPriorities.priority4496;
  }

  /**
   * Creates the execution info message of this step
   *
   * @param emptyStepConfig the step configuration
   * @return the message getter
   */
  public InfoMessageGetter createExecutionInfoMessage( EmptyStepConfig emptyStepConfig ) {
    return () -> getStepDisplayName();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig stepConfig ) {
    return createExecutionInfoMessage( stepConfig );
  }
}
