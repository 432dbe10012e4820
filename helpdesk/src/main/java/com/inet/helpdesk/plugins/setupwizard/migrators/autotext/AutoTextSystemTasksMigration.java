package com.inet.helpdesk.plugins.setupwizard.migrators.autotext;

import com.inet.helpdesk.core.ticketmanager.model.AutoTextManager;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextMember;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextVO;
import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.steps.SetupStepPriorities;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepExecutionWarnings;
import com.inet.setupwizard.api.StepKey;
import com.inet.shared.utils.Version;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * Adds the type bit 0x20 to every AutoText that has a membership of the "All users" group and does not carry
 * this bit yet. The memberships of the AutoText are left unchanged.
 */
public class AutoTextSystemTasksMigration extends AutoSetupStep
{

  /**
   * Must be set through setAutoTextManager before execute runs, because execute uses it without a
   * null check.
   */
  private AutoTextManager autoTextManager;


  /**
   * Sets the manager used by this migration.
   *
   * @param autoTextManager the {@link AutoTextManager} managing the AutoText entries
   */
  public void setAutoTextManager( AutoTextManager autoTextManager )
  {
    this.autoTextManager = autoTextManager;
  }


  /**
   * @return key based on the name of the migrator.
   */
  @Override
  public StepKey stepKey()
  {
    return new StepKey( "autoTextTaskPlannerSystemTasksMigration" );
  }


  /**
   * @return translated name of the Migration step.
   */
  @Override
  public String getStepDisplayName()
  {
    return HelpDeskSetupWizardPlugin.MSG.getMsg( "autoTextTaskPlannerSystemTasksMigration.displayName" );
  }


  /**
   * Creates the information message shown for the execution of this migration.
   *
   * @param role the step configuration, not used
   * @return the getter for the translated execution message
   */
  public com.inet.setupwizard.api.InfoMessageGetter createExecutionInfoMessage( EmptyStepConfig role )
  {
    return () -> HelpDeskSetupWizardPlugin.MSG.getMsg( "autoTextTaskPlannerSystemTasksMigration.executionMessage" );
  }


  /**
   * @return true if the migration has pending tasks that have to be executed by a step
   */
  @Override
  public boolean hasPendingTasks()
  {
    // This always reports work. That holds up on a repeated run, because execute only rewrites
    // entries whose type still lacks 0x20, so already migrated entries stay untouched.
    return true;
  }


  @Override
  public void execute( EmptyStepConfig stepConfig, Map<String, String> metadata ) throws StepExecutionException
  {
    // Each matching entry is updated on its own. An SQLException for one entry is logged and
    // reported as a step warning, the loop goes on with the remaining entries, and the step itself
    // does not fail.
    autoTextManager.getAll( false )
                   .forEach( vo -> {
                     if( hasAllUsersMembership( vo ) && !hasHiddenFlag( vo ) )
                     {
                       // Every field is copied unchanged except the type, which gains 0x20. For
                       // example, type 1 becomes 33 and type 3 becomes 35. Memberships are passed
                       // through as they are.
                       AutoTextVO newVo = AutoTextVO.of( vo.getId(),
                                                         vo.getUserId(),
                                                         vo.getLabel(),
                                                         vo.getTyp() | 0x20,
                                                         vo.getContentText(),
                                                         vo.getShortcut(),
                                                         vo.getGroupLabel(),
                                                         vo.getMemberships() );
                       try
                       {
                         this.autoTextManager.update( newVo, false );
                       }
                       catch( SQLException e )
                       {
                         SetupLogger.LOGGER.error( e );
                         StepExecutionWarnings.get()
                                              .error( () -> "Could not update AutoText " + newVo.getLabel()
                                                            + ". Message was: " + e.getMessage() );
                       }
                     }
                   } );
  }


  /**
   * True only when a membership of type group carries the "All users" group ID. A null or empty
   * membership list never matches.
   */
  private boolean hasAllUsersMembership( AutoTextVO autoTextVO )
  {
    List<AutoTextMember> memberships = autoTextVO.getMemberships();
    if( memberships == null || memberships.isEmpty() )
    {
      return false;
    }

    return memberships.stream()
                      .anyMatch( member -> Type.group == member.getType()
                                           && UsersAndGroups.GROUPID_ALLUSERS.equals( member.getId() ) );
  }


  private boolean hasHiddenFlag( AutoTextVO autoTextVO )
  {
    // 0b100000 equals the 0x20 set in execute. Both must name the same bit, or migrated entries
    // would keep matching and be updated again on every run.
    int BIT_5_MASK = 0b100000;
    return (autoTextVO.getTyp() & BIT_5_MASK) == BIT_5_MASK;
  }


  /**
   * @return the priority of this migration.
   */
  @Override
  public SetupStepPriority getPriority()
  {
    return SetupStepPriorities.priority3504;
  }


  /**
   * Returns the version where this migration was added
   *
   * @return {@link Version}
   */
  @Override
  public Version getMigrationVersion()
  {
    return new Version( "26.10" );
  }


  /**
   * Generates an information message about this migration step
   *
   * @param stepConfiguration to generate the message
   * @return the message with information about this migration step
   */
  @Override
  public InfoMessageGetter getExecutionInfoMessage( final EmptyStepConfig stepConfiguration )
  {
    return createExecutionInfoMessage( stepConfiguration );
  }
}
