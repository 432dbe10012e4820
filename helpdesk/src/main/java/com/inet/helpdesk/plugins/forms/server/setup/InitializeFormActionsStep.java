/*
 * Setup step that makes sure the two internal actions forms rely on, apply-form and ticket rating,
 * exist with the expected attributes. hasPendingTasks reports work when either action fails
 * needsRepair, and execute calls ensureAction for both. ensureAction adds a missing action or
 * rewrites a deviating one while keeping its display name, status and billing settings.
 * needsRepair is the one rule shared by both paths, so an action that passes it is left untouched.
 */
package com.inet.helpdesk.plugins.forms.server.setup;

import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.plugins.forms.server.FormsServerPlugin;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.setupwizard.api.AutoSetupStep;
import com.inet.setupwizard.api.EmptyStepConfig;
import com.inet.setupwizard.api.InfoMessageGetter;
import com.inet.setupwizard.api.SetupStepPriority;
import com.inet.setupwizard.api.StepExecutionException;
import com.inet.setupwizard.api.StepKey;

import java.sql.SQLException;
import java.util.Map;

/**
 * This step installs the internal HelpDesk actions used by forms.
 *
 */
public class InitializeFormActionsStep extends AutoSetupStep
{

  /**
   * Special-flags value that needsRepair requires and that ensureAction writes on every add or
   * update.
   */
  private static final int FORM_ACTION_SPECIAL_FLAGS = 12;

  @Override
  public StepKey stepKey()
  {
    return new StepKey("InitializeFormActions");
  }

  @Override
  public String getStepDisplayName()
  {
    return FormsServerPlugin.MSG.getMsg("setup.forms.actions.displayname");
  }

  @Override
  public InfoMessageGetter getExecutionInfoMessage(EmptyStepConfig stepConfig)
  {
    return () -> getStepDisplayName();
  }

  @Override
  public boolean hasPendingTasks()
  {
    // Pending if one of the form actions is missing or does not have the expected flags.
    ActionManager actionManager = ActionManager.getInstance();
    try
    {
      // Short-circuits: the rating action is only fetched when the apply-form action is already in
      // order.
      return needsRepair(actionManager.get(Actions.ACTION_APPLY_FORM)) || needsRepair(actionManager.get(Actions.ACTION_APPLY_TICKET_RATING));
    }
    catch( IllegalStateException e )
    {
      // An IllegalStateException from the action manager counts as pending, so the step still gets
      // a chance to run.
      return true;
    }
  }

  @Override
  public void execute( EmptyStepConfig stepConfig, Map<String, String> map ) throws StepExecutionException
  {
    ActionManager am = ActionManager.getInstance();
    try
    {
      ensureAction(am, Actions.ACTION_APPLY_FORM, "Formular ausführen");
      ensureAction(am, Actions.ACTION_APPLY_TICKET_RATING, "Ticket bewerten");
    } catch (SQLException e)
    {
      throw new StepExecutionException("Cannot initialize Forms actions", e);
    }
  }

  @Override
  public SetupStepPriority getPriority()
  {
    return new SetupStepPriority(5849);
  }

  private static boolean needsRepair(ActionVO action)
  {
    // Example: an action that is internal, hidden and not deleted but has special value 0 still
    // needs repair, because 0 differs from 12.
    return action == null || action.isDeleted() || !action.isInternal() || action.getSpecial() != FORM_ACTION_SPECIAL_FLAGS
           || !action.isHidden();
  }

  private static void ensureAction(ActionManager am, int id, String defaultDisplay) throws SQLException
  {
    ActionVO existing = am.get(id);
    if(!needsRepair(existing))
    {
      return;
    }
    // A missing action gets the caller's default name, status -100 and zero billing, lump-sum and
    // fixed charge; an existing one keeps its current values, so a repair only changes the
    // remaining attributes.
    String displayName = existing == null ? defaultDisplay : existing.getDisplayValue();
    int statusId = existing == null ? -100 : existing.getStatusID();
    int billingType = existing == null ? 0 : existing.getBillingType();
    int lumpSumTimeType = existing == null ? 0 : existing.getLumpSumType();
    double fixedCharge = existing == null ? 0 : existing.getFixedCharge();
    boolean applySingleWorkHoursRate = false;

    ActionVO setup = new ActionVO( id, displayName, statusId, true, billingType, lumpSumTimeType,
                                           fixedCharge, applySingleWorkHoursRate, FORM_ACTION_SPECIAL_FLAGS, true );
    if(existing == null)
    {
      // A missing action is added; otherwise the existing record with the same id is updated.
      am.add(setup, false);
    } else
    {
      am.update(setup);
    }
  }

}
