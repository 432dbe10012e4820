package com.inet.helpdesk.plugins.ticketprocess.server.api.model;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.ConditionType;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.condition.ProcessCondition;
import com.inet.id.GUID;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * Represents a follow up transition of an activity.
 *
 */
@JsonData
@Immutable
public class ActivityTransition
{
  /**
   * Transient, so it is rebuilt by restoreReferences or set by the Activity constructor. It is
   * kept out of equals and hashCode, which use nextActivityId. Activity hashes its transitions, so
   * including the target would recurse endlessly on cyclic activities.
   */
  private transient Activity nextActivity;

  private GUID nextActivityId;

  private String actionLabel;

  private int actionid;

  private List<ProcessCondition<?>> conditionsForAutoTransition;

  private ReaStepTextVO autoTransitionText;

  private ActivityTransition()
  {

  }

  /**
   * @param nextActivityId
   *          the id of the next activity
   * @param actionLabel
   *          the action label, can be null
   * @param actionid
   *          the action id of this transition
   */
  public ActivityTransition( GUID nextActivityId, String actionLabel, int actionid )
  {
    // With no conditions the transition is never automatic, and the text is empty.
    this( nextActivityId, actionLabel, actionid, Collections.emptyList(), null );
  }

  /**
   * @param nextActivity the next activity
   * @param actionid the action id of this transition
   */
  public ActivityTransition( Activity nextActivity, int actionid )
  {
    // A null activity throws here. Because the reference is set directly, restoreReferences skips
    // resolution and condition validation for this transition.
    this( nextActivity.getId(), null, actionid );
    this.nextActivity = nextActivity;
  }

  /**
   * @param nextActivityId
   *          the id of the next activity
   * @param actionLabel
   *          the action label, can be null
   * @param actionid
   *          the action id of this transition
   * @param conditionsForAutoTransition
   *          the conditions
   * @param autoTransitionText
   *          the text for the ticket note
   */
  public ActivityTransition( GUID nextActivityId, String actionLabel, int actionid,
                             List<ProcessCondition<?>> conditionsForAutoTransition,
                             @Nullable String autoTransitionText )
  {
    Objects.requireNonNull( nextActivityId );
    Objects.requireNonNull( conditionsForAutoTransition );
    this.nextActivityId = nextActivityId;
    this.actionLabel = actionLabel;
    this.actionid = actionid;
    // This is a read-only view over the caller's list, not a copy.
    this.conditionsForAutoTransition = Collections.unmodifiableList( conditionsForAutoTransition );
    // A null text becomes an empty text, so autoTransitionText is never null after construction.
    this.autoTransitionText = autoTransitionText == null ? ReaStepTextVO.empty()
                    : ReaStepTextVO.of( autoTransitionText, false );
  }

  /**
   * @param nextActivityId
   *          the id of the next activity
   * @param actionLabel
   *          the action label, can be null
   * @param actionid
   *          the action id of this transition
   * @param conditionsForAutoTransition
   *          the conditions
   * @param autoTransitionText
   *          the text for the ticket note
   * @return the transition object
   */
  public static @Nonnull ActivityTransition of( @Nonnull GUID nextActivityId, @Nullable String actionLabel, int actionid,
                                               @Nonnull List<ProcessCondition<?>> conditionsForAutoTransition,
                                               @Nonnull ReaStepTextVO autoTransitionText )
  {
    // Built with an empty text first, then the given value object replaces it. A null text throws
    // only after construction.
    ActivityTransition transition = new ActivityTransition( nextActivityId, actionLabel, actionid,
                                                            conditionsForAutoTransition, (String)null );
    transition.autoTransitionText = Objects.requireNonNull( autoTransitionText );
    return transition;
  }

  /**
   * @return the nextActivity
   */
  public Activity getNextActivity()
  {
    return nextActivity;
  }

  /**
   * @return the nextActivityId
   */
  public GUID getNextActivityId()
  {
    return nextActivityId;
  }

  /**
   * @return the actionLabel
   */
  public String getActionLabel()
  {
    return actionLabel;
  }

  /**
   * @return the actionid
   */
  public int getActionid()
  {
    return actionid;
  }

  /**
   * @return the conditions which needs to be fulfilled to execute an automatic
   *         transition
   */
  public List<ProcessCondition<?>> getConditionsForAutoTransition()
  {
    return conditionsForAutoTransition;
  }

  /**
   * Does nothing once nextActivity is set. Otherwise the first activity with a matching id becomes
   * the target.
   */
  void restoreReferences( List<Activity> activities, TicketProcess process, Activity parentActivity )
  {
    if( nextActivity == null )
    {
      for( Activity activity : activities )
      {
        if( nextActivityId.equals( activity.getId() ) )
        {
          nextActivity = activity;
          break;
        }
      }
      // An unknown target id aborts the whole restore.
      if( nextActivity == null )
      {
        throw new IllegalStateException( "Activity not found: " + nextActivityId );
      }

      // Older data may lack the condition list; an empty list makes the transition manual.
      if( conditionsForAutoTransition == null )
      {
        conditionsForAutoTransition = Collections.emptyList();
      }
      for( int i = 0; i < conditionsForAutoTransition.size(); i++ )
      {
        ProcessCondition<?> condition = conditionsForAutoTransition.get( i );
        // getParallelTicket throws an IllegalStateException for a missing ticket, which is
        // rethrown with a localized message. The condition position is reported one-based, so the
        // third condition is reported as 3.
        if( condition.getType().equals( ConditionType.TICKET_FINISHED.getTypeIdentifier() ) )
        {
          GUID itemId = ConditionType.TICKET_FINISHED.convert( condition.getConditionData() )
                                                     .getItemId();
          try
          {
            // we call this to find out if the parallel ticket still exists
            process.getParallelTicket( itemId );
          }
          catch( IllegalStateException ex )
          {
            String transitionDescription = TicketProcessManager.MSG.getMsg( "validation.condition.usedInTransition",
                                                                            parentActivity.getName(),
                                                                            nextActivity.getName() );
            throw new IllegalStateException( TicketProcessManager.MSG.getMsg( "validation.condition.autoTransition.ticketNotFound",
                                                                              transitionDescription, i + 1, itemId ) );
          }
        }

        if( condition.getType().equals( ConditionType.ACTIVITY_FINISHED.getTypeIdentifier() )
            || condition.getType().equals( ConditionType.ACTIVITY_VISITED.getTypeIdentifier() ) )
        {
          // The item id of both condition types is read through the ACTIVITY_FINISHED converter.
          GUID itemId = ConditionType.ACTIVITY_FINISHED.convert( condition.getConditionData() )
                                                       .getItemId();
          // A null result means the referenced activity is not part of the process.
          if( process.getActivity( itemId ) == null )
          {
            String transitionDescription = TicketProcessManager.MSG.getMsg( "validation.condition.usedInTransition",
                                                                            parentActivity.getName(),
                                                                            nextActivity.getName() );
            throw new IllegalStateException( TicketProcessManager.MSG.getMsg( "validation.condition.autoTransition.activityNotFound",
                                                                              transitionDescription, i + 1, itemId ) );
          }
        }
      }

      // Only reached for unresolved transitions; older data may have no text.
      if( autoTransitionText == null )
      {
        // Backwards compatibility
        autoTransitionText = ReaStepTextVO.empty();
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // nextActivity is not hashed; nextActivityId stands for the target.
    result = prime * result + ( ( actionLabel == null ) ? 0 : actionLabel.hashCode() );
    result = prime * result + actionid;
    result = prime * result + ( ( autoTransitionText == null ) ? 0 : autoTransitionText.hashCode() );
    result = prime * result + ( ( conditionsForAutoTransition == null ) ? 0 : conditionsForAutoTransition.hashCode() );
    result = prime * result + ( ( nextActivityId == null ) ? 0 : nextActivityId.hashCode() );
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean equals( Object obj )
  {
    if( this == obj )
    {
      return true;
    }
    if( obj == null )
    {
      return false;
    }
    if( getClass() != obj.getClass() )
    {
      return false;
    }
    ActivityTransition other = (ActivityTransition)obj;
    if( actionLabel == null )
    {
      if( other.actionLabel != null )
      {
        return false;
      }
    }
    else
      if( !actionLabel.equals( other.actionLabel ) )
      {
        return false;
      }
    if( actionid != other.actionid )
    {
      return false;
    }
    if( autoTransitionText == null )
    {
      if( other.autoTransitionText != null )
      {
        return false;
      }
    }
    else
      if( !autoTransitionText.equals( other.autoTransitionText ) )
      {
        return false;
      }
    if( conditionsForAutoTransition == null )
    {
      if( other.conditionsForAutoTransition != null )
      {
        return false;
      }
    }
    else
      if( !conditionsForAutoTransition.equals( other.conditionsForAutoTransition ) )
      {
        return false;
      }
    if( nextActivityId == null )
    {
      if( other.nextActivityId != null )
      {
        return false;
      }
    }
    else
      if( !nextActivityId.equals( other.nextActivityId ) )
      {
        return false;
      }
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString()
  {
    return "ActivityTransition [nextActivityId=" + nextActivityId + ", actionLabel=" + actionLabel + ", actionid=" +
           actionid + "]";
  }

  /**
   * @return <code>true</code> if this transition can be executed automatically
   */
  public boolean isAutoTransition()
  {
    // Any condition at all makes the transition automatic, whatever its action id.
    return !conditionsForAutoTransition.isEmpty();
  }

  /**
   * @return Get the text for an automatic execution
   */
  public String getAutoTransitionText()
  {
    return autoTransitionText.getText();
  }

  /**
   * @return Get the text for an automatic execution
   */
  @Nonnull
  public ReaStepTextVO getAutoTransitionStepText()
  {
    return autoTransitionText;
  }
}
