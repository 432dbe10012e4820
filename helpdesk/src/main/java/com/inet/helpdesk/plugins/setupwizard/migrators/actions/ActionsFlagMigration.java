/*
 * Auto setup step that visits every action known to the ActionManager, ORs extra bits into its
 * special flags and writes back a copy of the action in which only the flags differ. Which bits an
 * action gets depends on three fixed id lists, on whether the action is custom or internal, and on
 * one id handled separately. Bits are only ever added, never cleared, so running the step again
 * leaves the flag values as they were. The display name and the info message come from the same
 * message key.
 */
package com.inet.helpdesk.plugins.setupwizard.migrators.actions;

import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.plugins.setupwizard.HelpDeskSetupWizardPlugin;
import com.inet.helpdesk.plugins.setupwizard.steps.SetupStepPriorities;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;
import com.inet.shared.utils.Version;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Set new special flags to actions
 */
public class ActionsFlagMigration extends AutoSetupStep
{
  /**
   * The key of this step
   */
  public final static StepKey key = new StepKey( "ActionsFlagMigration" );

  /**
   * Ids that receive bit 0x20 in addition to every custom action. -9, -24, -12 and -25 also appear
   * in specialFlag8Ids, so they end up with both bits.
   */
  private static final List<Integer> specialFlag20Ids = List.of( 
                                                                 -9,
                                                                 -24,
                                                                 -12,
                                                                 9,
                                                                 -36,
                                                                 -25 );

  /**
   * Ids that receive bit 0x8. Membership is tested with List.contains, so the order of the entries
   * and their overlap with the other lists do not matter.
   */
  private static final List<Integer> specialFlag8Ids =  List.of(-16,
                                                                -15,
                                                                -14,
                                                                -13,
                                                                -12,
                                                                -11,
                                                                -9,
                                                                -24,
                                                                -7,
                                                                -21,
                                                                -6,
                                                                -5,
                                                                -1,
                                                                6,
                                                                -10,
                                                                3,
                                                                4,
                                                                -32,
                                                                -31,
                                                                -22,
                                                                -26,
                                                                -27,
                                                                -28,
                                                                -19,
                                                                -18,
                                                                -30,
                                                                -29,
                                                                -25,
                                                                -33,
                                                                -17
  );

  //exempt from the external flag
  private static final List<Integer> nonExternalExemptIds = List.of(  1,
                                                                         -3,
                                                                         10,
                                                                         2,
                                                                         5,
                                                                         -1,
                                                                         -13,
                                                                         8,
                                                                         -2,
                                                                         -12,
                                                                         -7,
                                                                         7,
                                                                         -19,
                                                                         -34,
                                                                         -36,
                                                                         -25,
                                                                         -123,
                                                                         -124,
                                                                         -125
                                                                       );

  @Override
  public StepKey stepKey()
  {
    return key;
  }

  @Override
  public String getStepDisplayName()
  {
    return HelpDeskSetupWizardPlugin.MSG.getMsg( "migrate.actionFlags.message" );
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage( EmptyStepConfig configuration )
  {
    return () -> getStepDisplayName();
  }

  @Override
  public boolean hasPendingTasks()
  {
    // Returns true unconditionally, so this method never suppresses the step on its own.
    return true;
  }

  @Override
  public @Nullable Version getMigrationVersion()
  {
    return new Version( "25.4.38" );
  }

  @SuppressWarnings( "unchecked" )
  @Override
  public void execute( EmptyStepConfig stepConfig, Map<String, String> metaData ) throws StepExecutionException
  {
    ActionManager actionManager = ActionManager.getInstance();
    // Each action returned here is visited once, and the loop makes at most one update call per
    // action.
    List<ActionVO> all = actionManager.getAll( false );

    for( ActionVO action : all )
    {
      // update records whether any rule matched. It stays true even when the OR adds no new bit,
      // so an action that already carries its bits is still written again.
      boolean update = false;
      int special = action.getSpecial();
      // Worked example: a non-internal action with id 9 and special 0 matches here (0x20). Because
      // 9 is not in nonExternalExemptIds, it also matches the external rule below (0x10), giving
      // 0x30.
      if( action.istCustomAction() || specialFlag20Ids.contains( action.getId() ) )
      {
        //custom actions get the 32 flag
        update = true;
        special = special | 0x20;
      }

      if( specialFlag8Ids.contains( action.getId() ) )
      {
        update = true;
        special = special | 0x8;
      }

      // Bit 0x10 goes to every action that is not internal, unless its id is exempt. For example,
      // -12 is exempt, so a non-internal -12 starting at 0 ends with 0x20 | 0x8 = 0x28 and no
      // 0x10.
      if( !action.isInternal() && !nonExternalExemptIds.contains( action.getId() ) )
      {
        update = true;
        special = special | 0x10;
      }

      // Id -23 is in none of the lists, yet this branch gives it all three bits whatever the
      // earlier checks decided. Starting from 0 it ends at 0x38.
      if( action.getId() == -23 )
      {
        update = true;
        special = special | 0x8 | 0x10 | 0x20;
      }

      if( update )
      {
        // The new ActionVO copies every field of the loaded action and substitutes only the
        // computed special value, so nothing else about the action changes.
        try
        {
          //Update the action with flags
          actionManager.update( new ActionVO( action.getId(),
                                              action.getDisplayValue(),
                                              action.getStatusID(),
                                              action.isInternal(),
                                              action.getBillingType(),
                                              action.getLumpSumType(),
                                              action.getFixedCharge(),
                                              action.isDeleted(),
                                              special,
                                              action.isHidden() ) );
        }
        catch( SQLException e )
        {
          // The first failing update aborts the loop. Actions updated in earlier iterations are
          // not reverted by this method.
          throw new StepExecutionException( e );
        }
      }
    }
  }

  @Override
  public SetupStepPriority getPriority()
  {
    // Fixed priority constant from SetupStepPriorities. Its value relative to other steps'
    // priorities decides where this step is placed among them.
    return SetupStepPriorities.priority5840;
  }


}
