/*
 * Moves a reminder status number from the configuration key reminderStatus onto the action with id
 * -24. It replaces that action with a copy that has the parsed status and keeps its existing
 * special flag, then clears the key so later runs find nothing to do.
 */
package com.inet.helpdesk.plugins.setupwizard.steps.initupdate;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;

import java.sql.SQLException;

/**
 * Applies the reminder status from configuration to the action
 */
public class ReminderStatusMigrator
{

  /**
   * applies the reminder status from configuration to the action
   */
  public static void applyReminderStatus()
  {

    Configuration current = ConfigurationManager.getInstance().getCurrent();
    String reminderStatus = current.get( "reminderStatus" );

    ActionVO action = ActionManager.getInstance().get( -24 );
    // A missing action or a null or blank value skips everything, including clearing the key.
    if ( action == null || reminderStatus == null || reminderStatus.trim().isEmpty() )
    {
      return;
    }
    try
    {
      action = action.copyActionWithChangedStatusAndSpecialFlag(  Integer.valueOf( reminderStatus ), action.getSpecial() );
      ActionManager.getInstance().update( action );
    }
    catch ( SQLException | NumberFormatException e1 )
    {
      HDLogger.error( e1 );
    }
    // Reached after a successful update and after a logged SQL or number-format error alike.
    current.put( "reminderStatus", null );
  }
}
