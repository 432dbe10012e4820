package com.inet.helpdesk.plugins.setupwizard.migrators.autotext;

import com.inet.helpdesk.core.ticketmanager.model.AutoTextManager;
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

import java.sql.SQLException;
import java.util.Map;

/**
 * Adds the type bit 2 to every AutoText whose type has the bit 1 set.
 */
public class AutoTextVisibilityMigration extends AutoSetupStep
{

  /**
   * Must be set through setAutoTextManager before execute runs, because execute uses it without a
   * null check.
   */
  private AutoTextManager autoTextManager;


  /**
   * Sets the manager used by this migration.
   *
   * @param autoTextManager The AutoText manager for the migration.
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
    return new StepKey( "autoTextMigration" );
  }


  /**
   * @return translated name of the Migration step.
   */
  @Override
  public String getStepDisplayName()
  {
    return HelpDeskSetupWizardPlugin.MSG.getMsg( "autoTextVisibilityMigration.displayName" );
  }


  /**
   * Creates the information message shown for the execution of this migration.
   *
   * @param role the step configuration, not used
   * @return the getter for the translated execution message
   */
  public com.inet.setupwizard.api.InfoMessageGetter createExecutionInfoMessage( EmptyStepConfig role )
  {
    return () -> HelpDeskSetupWizardPlugin.MSG.getMsg( "autoTextVisibilityMigration.executionMessage" );
  }


  /**
   * @return true if the migration has pending tasks that have to be executed by a step
   */
  @Override
  public boolean hasPendingTasks()
  {
    // This always reports work. A repeated run does not change the result, because OR-ing a bit
    // that is already set keeps the type as it is.
    return true;
  }


  @Override
  public void execute( EmptyStepConfig stepConfig, Map<String, String> metaData ) throws StepExecutionException
  {
    // Every AutoText is examined, but only entries with bit 1 in the type are rewritten. A failed
    // update of one entry is logged and reported as a warning, and the other entries are still
    // processed.
    autoTextManager.getAll( false ).forEach( autoTextVO -> {
      if( ( autoTextVO.getTyp() & 1 ) > 0 )
      {
        // Only the type changes. OR-ing 2 turns 1 into 3 and 5 into 7, and an entry that already
        // has bit 2 keeps the same value.
        AutoTextVO newVo = AutoTextVO.of( autoTextVO.getId(),
                                          autoTextVO.getUserId(),
                                          autoTextVO.getLabel(),
                                          autoTextVO.getTyp() | 2,
                                          autoTextVO.getContentText(),
                                          autoTextVO.getShortcut(),
                                          autoTextVO.getGroupLabel(),
                                          autoTextVO.getMemberships() );
        try
        {
          this.autoTextManager.update( newVo );
        }
        catch( SQLException e )
        {
          SetupLogger.LOGGER.error( e );
          StepExecutionWarnings.get()
                               .error( () -> "Could not update AutoText " + newVo.getLabel() + ". Message was: "
                                             + e.getMessage() );
        }
      }
    } );
  }


  /**
   * @return the priority of this migration.
   */
  @Override
  public SetupStepPriority getPriority()
  {
    return SetupStepPriorities.priority3502;
  }


  /**
   * Returns the version where this migration was added
   *
   * @return {@link com.inet.shared.utils.Version}
   */
  @Override
  public Version getMigrationVersion()
  {
    return new Version( "22.10" );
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
