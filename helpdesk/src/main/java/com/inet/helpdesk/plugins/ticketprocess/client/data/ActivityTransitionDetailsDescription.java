/*
 * Converts one ActivityTransition into its JSON form for the client: the target activity id as a
 * string, the action label and auto-transition text, the action resolved through ActionManager,
 * and one ProcessConditionDescription per auto-transition condition.
 * ActivityDetailsDescription.from calls it for each follow-up activity.
 */
package com.inet.helpdesk.plugins.ticketprocess.client.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.plugins.ticketlist.api.TicketFunctions;
import com.inet.helpdesk.plugins.ticketlist.api.data.ActionDescription;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.ActivityTransition;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.ProcessCondition;

import java.util.ArrayList;
import java.util.List;

@JsonData
public class ActivityTransitionDetailsDescription
{

  private String nextActivityId;

  private String actionLabel;

  private ActionDescription action;

  private List<ProcessConditionDescription> conditionsForAutoTransition;

  private String autoTransitionText;

  /**
   * @param activityTransition the transition to describe
   * @return the created details
   */
  public static ActivityTransitionDetailsDescription from( ActivityTransition activityTransition )
  {
    ActivityTransitionDetailsDescription details = new ActivityTransitionDetailsDescription();
    // The transition must have a next activity id; a null id fails here with a
    // NullPointerException.
    details.nextActivityId = activityTransition.getNextActivityId().toString();
    details.actionLabel = activityTransition.getActionLabel();
    ActionVO actionVO = ActionManager.getInstance().get( activityTransition.getActionid() );
    // An action id unknown to ActionManager leaves action null instead of failing.
    if( actionVO != null )
    {
      details.action = TicketFunctions.convertToActionDescription( actionVO );
    }
    details.autoTransitionText = activityTransition.getAutoTransitionText();

    List<ProcessCondition<?>> conditions = activityTransition.getConditionsForAutoTransition();
    // Null and empty condition lists both leave the field null, so the client receives no list
    // rather than an empty one.
    if( conditions != null && !conditions.isEmpty() )
    {
      details.conditionsForAutoTransition = new ArrayList<>();
      for( ProcessCondition<?> condition : conditions )
      {
        condition.getValue();
        details.conditionsForAutoTransition.add( new ProcessConditionDescription( condition ) );
      }
    }
    return details;
  }

  public String getNextActivityId()
  {
    return nextActivityId;
  }

  public String getActionLabel()
  {
    return actionLabel;
  }

  public ActionDescription getAction()
  {
    return action;
  }

  public String getAutoTransitionText()
  {
    return autoTransitionText;
  }

  public List<ProcessConditionDescription> getConditionsForAutoTransition()
  {
    return conditionsForAutoTransition;
  }
}
