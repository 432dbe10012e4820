package com.inet.helpdesk.plugins.ticketprocess.server.api.model;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.model.general.RelativeOrAbsoluteDate;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.plugins.ticketprocess.server.plugin.TicketProcessPlugin;
import com.inet.id.GUID;
import com.inet.lib.json.Json;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * An activity is a step in a process.<br>
 * Activities may have dependencies to other activities.
 *
 */
@JsonData
@Immutable
public class Activity
{
  /**
   * The type of an activity
   *
   */
  public static enum Type
  {
    /**
     * A standard activity
     */
    Standard,

    /**
     * An finish activity, when an activity is of this type then the process will finish after
     * the activity
     */
    FinishProcess
  }

  /**
   * Defines how the text of the main ticket is used in a parallel ticket.
   *
   */
  public static enum MainTicketTextInParallelMode
  {
    /**
     * The text of the main ticket is not used in the parallel ticket
     */
    NONE,

    /**
     * The text of the main ticket is appended to the text of the parallel ticket
     */
    APPEND,

    /**
     * The text of the main ticket is prepended to the text of the parallel ticket
     */
    PREPEND;
  }

  private GUID id;

  private String name;

  private String description;

  /**
   * Can be a ticket process, template or email start
   */
  private GUID nextProcessToStart;

  private Type type;

  private List<String> requiredFieldKeys;

  private List<ActivityTransition> followUpActivities;

  private List<Integer> allowedActions;

  // describes the data which should be written into the incoming ticket(main ticket when executing itself or the sub ticket)
  private ProcessTicketData processTicketData;

  // required for backwards compatibility of the transient properties
  private transient Map<String, String> ticketDataToSetAtStart;

  // only relevant for standard activities which are not starting a process, will be used at a start of sub ticket
  private ReaStepTextVO ticketText;

  private MainTicketTextInParallelMode mainTicketTextInParallelMode;

  // required for backwards compatibility of the transient properties
  private transient boolean appendTextOfMainTicketIntoParallel;

  /**
   * Default used when the field is not set by a constructor; the shorter constructors also pass
   * 10.
   */
  private int weight = 10;

  private Activity()
  {

  }

  /**
   * Creates an standard activity
   *
   * @param id
   *          the id to use
   * @param nextProcessToStart
   *          the next process to start
   * @param type
   *          the type of the activity
   * @param requiredFieldKeys
   *          the field list containing all the required fields, pass an empty
   *          list
   * @param followUpActivities
   *          the follow up activities
   * @param name
   *          the name of the activity
   * @param description
   *          the description, can be null
   * @param possibleActions
   *          the actions which can be executed by the user in this activity
   * @param incomingTicketData
   *          the data which can be set in the incoming ticket
   */
  public Activity( GUID id, GUID nextProcessToStart, Type type, List<String> requiredFieldKeys,
                   List<ActivityTransition> followUpActivities, String name, String description,
                   List<Integer> possibleActions, ProcessTicketData incomingTicketData )
  {
    // Uses weight 10 and no parallel text. The mode stays null, and
    // getMainTicketTextInParallelMode maps that to NONE.
    this( id, nextProcessToStart, type, requiredFieldKeys, followUpActivities, name, description, possibleActions,
          incomingTicketData, 10, null );
  }

  /**
   * Creates a standard activity with a text for a new parallel ticket.
   *
   * @param id
   *          the id of the activity
   * @param followUpActivities
   *          the permitted follow activities
   * @param name
   *          the name of the activity
   * @param description
   *          the description
   * @param possibleActions
   *          the actions to permit
   * @param incomingTicketData
   *          the data of the incoming sub ticket
   * @param parallelTicketText
   *          the text of the new parallel ticket
   * @param mainTicketTextInParallelMode
   *          how the text of the main ticket is used in the parallel ticket
   */
  public Activity( GUID id, List<ActivityTransition> followUpActivities, String name, String description,
                   List<Integer> possibleActions, ProcessTicketData incomingTicketData, ReaStepTextVO parallelTicketText,
                   @Nullable MainTicketTextInParallelMode mainTicketTextInParallelMode )
  {
    // No process to start and no required fields. The delegated constructor first sets the mode to
    // null, then the lines below replace it.
    this( id, null, Type.Standard, Collections.emptyList(), followUpActivities, name, description, possibleActions,
          incomingTicketData, 10, parallelTicketText );
    // Checked only after delegation, because the general constructor accepts a null text. This
    // constructor requires one.
    Objects.requireNonNull( parallelTicketText );
    // A null mode is stored as NONE.
    this.mainTicketTextInParallelMode = mainTicketTextInParallelMode == null ? MainTicketTextInParallelMode.NONE
                    : mainTicketTextInParallelMode;
  }

  /**
   * Creates an standard activity
   *
   * @param id
   *          the id to use
   * @param nextProcessToStart
   *          the next process to start
   * @param type
   *          the type of the activity
   * @param requiredFieldKeys
   *          the field list containing all the required fields, pass an empty
   *          list
   * @param followUpActivities
   *          the follow up activities
   * @param name
   *          the name of the activity
   * @param description
   *          the description, can be null
   * @param possibleActions
   *          the actions which can be executed by the user in this activity
   * @param incomingTicketData
   *          the data which can be set in the incoming ticket
   * @param weight
   *          the weight to use
   * @param parallelTicketText
   *          for sub tickets this is the initial state of the sub ticket
   */
  public Activity( GUID id, GUID nextProcessToStart, Type type, List<String> requiredFieldKeys,
                   List<ActivityTransition> followUpActivities, String name, String description,
                   List<Integer> possibleActions, ProcessTicketData incomingTicketData, int weight,
                   ReaStepTextVO parallelTicketText )
  {
    this( id, nextProcessToStart, type, requiredFieldKeys, followUpActivities, name, description, possibleActions,
          incomingTicketData, weight, parallelTicketText, null );
  }

  /**
   * Creates an standard activity
   *
   * @param id
   *          the id to use
   * @param nextProcessToStart
   *          the next process to start
   * @param type
   *          the type of the activity
   * @param requiredFieldKeys
   *          the field list containing all the required fields, pass an empty
   *          list
   * @param followUpActivities
   *          the follow up activities
   * @param name
   *          the name of the activity
   * @param description
   *          the description, can be null
   * @param possibleActions
   *          the actions which can be executed by the user in this activity
   * @param incomingTicketData
   *          the data which can be set in the incoming ticket
   * @param weight
   *          the weight to use
   * @param parallelTicketText
   *          for sub tickets this is the initial state of the sub ticket
   * @param mainTicketTextInParallelMode
   *          see {@link MainTicketTextInParallelMode}
   */
  public Activity( GUID id, GUID nextProcessToStart, Type type, List<String> requiredFieldKeys,
                   List<ActivityTransition> followUpActivities, String name, String description,
                   List<Integer> possibleActions, ProcessTicketData incomingTicketData, int weight,
                   ReaStepTextVO parallelTicketText, @Nullable MainTicketTextInParallelMode mainTicketTextInParallelMode )
  {
    // nextProcessToStart, description, the parallel text and the mode may be null. Lists must be
    // passed empty, never null.
    Objects.requireNonNull( id, "id cannot be null" );
    Objects.requireNonNull( type, "type cannot be null" );
    Objects.requireNonNull( requiredFieldKeys, "requiredFields cannot be null, pass empty list" );
    Objects.requireNonNull( followUpActivities, "followUpActivities cannot be null, pass empty list" );
    Objects.requireNonNull( name, "name cannot be null" );
    Objects.requireNonNull( possibleActions, "possibleActions cannot be null, pass empty list" );
    Objects.requireNonNull( incomingTicketData, "incomingTicketData cannot be null" );

    this.ticketText = parallelTicketText;
    this.id = id;
    this.nextProcessToStart = nextProcessToStart;
    this.type = type;
    // The lists are copied so later changes to the caller's lists do not reach this instance. The
    // getters return read-only views of these copies.
    this.requiredFieldKeys = new ArrayList<>( requiredFieldKeys );
    this.followUpActivities = new ArrayList<>( followUpActivities );
    this.name = name;
    this.weight = weight;
    this.description = description;
    allowedActions = new ArrayList<>( possibleActions );
    // Stored as a copy; the getter copies again, so callers never share this activity's ticket
    // data.
    this.processTicketData = incomingTicketData.copy();
    this.mainTicketTextInParallelMode = mainTicketTextInParallelMode;
  }

  /**
   * @return the name
   */
  @Nonnull
  public String getName()
  {
    // Constructors reject a null name; this fallback covers instances not built through them.
    return name == null ? "" : name;
  }

  /**
   * @return the allowedActions
   */
  public List<Integer> getPossibleActions()
  {
    // A read-only view of the internal copy, not a new list.
    return Collections.unmodifiableList( allowedActions );
  }

  /**
   * @return the sub ticket data
   */
  public ProcessTicketData getIncomingTicketData()
  {
    // A new copy on every call, so changes by the caller do not alter the activity.
    return processTicketData.copy();
  }

  /**
   * @return the type
   */
  public Type getType()
  {
    return type;
  }

  /**
   * @return the requiredFieldKeys
   */
  public List<String> getRequiredFieldKeys()
  {
    return Collections.unmodifiableList( requiredFieldKeys );
  }

  /**
   * @return the follow up activities
   */
  public List<ActivityTransition> getFollowUpActivities()
  {
    return Collections.unmodifiableList( followUpActivities );
  }

  /**
   * @return the id
   */
  public GUID getId()
  {
    return id;
  }

  /**
   * @return the nextProcessToStart, can be a ticket process, template or email
   *         start
   */
  public GUID getNextProcessToStart()
  {
    return nextProcessToStart;
  }

  /**
   * @return the description
   */
  public String getDescription()
  {
    return description;
  }

  /**
   * @return the weight
   */
  public int getWeight()
  {
    return weight;
  }

  /**
   * @return the text for the new parallel ticket
   */
  public @Nullable ReaStepTextVO getTicketText()
  {
    return ticketText;
  }

  /**
   * @return how the text of the main ticket is used in the parallel ticket, never null
   */
  public @Nonnull MainTicketTextInParallelMode getMainTicketTextInParallelMode()
  {
    // Null only for instances built without a mode, until restoreReferences fills it in.
    return mainTicketTextInParallelMode == null ? MainTicketTextInParallelMode.NONE : mainTicketTextInParallelMode;
  }

  /**
   * @return <code>true</code> if the text of the main ticket should be appended to the
   *         parallel ticket text in the activity
   */
  public boolean isAppendTextOfMainTicketIntoParallel()
  {
    // PREPEND also yields false here.
    return getMainTicketTextInParallelMode() == MainTicketTextInParallelMode.APPEND;
  }

  /**
   * Resolves follow-up transitions against the given activities, converts legacy
   * ticketDataToSetAtStart and fills in a missing mode. A transition whose target is not in the
   * list throws an IllegalStateException before any conversion happens.
   */
  void restoreReferences( List<Activity> activities, TicketProcess process )
  {
    for( ActivityTransition followUp : followUpActivities )
    {
      followUp.restoreReferences( activities, process, this );
    }
    // the following code is for backward compatibility
    if( processTicketData == null && ticketDataToSetAtStart != null )
    {
      processTicketData = new ProcessTicketData();
      for( Map.Entry<String, String> entry : ticketDataToSetAtStart.entrySet() )
      {
        try
        {
          // A key without a field is skipped silently. A key that throws is logged by the catch
          // below.
          TicketField<Object> field = Tickets.getFieldByKey( entry.getKey() );
          if( field != null )
          {
            // Each value is a JSON string parsed into the field's value type; a null value stays
            // null.
            Object value = entry.getValue() == null ? null
                            : new Json().fromJson( entry.getValue(), field.getValueType() );

            // Legacy minutes become a relative date in milliseconds, for example 5 minutes becomes
            // 5 * 60 * 1000 = 300000 ms. A value that does not cast to long throws and is logged
            // below.
            if( ProcessValueReference.isDateField( field ) && value != null )
            {
              // in the old version the value was stored in minutes
              value = RelativeOrAbsoluteDate.createRelative( (long)value * 60 * 1000 );
            }
            processTicketData.putRef( field, ProcessValueReference.createConcrete( field, value ) );
          }
        }
        catch( Exception e )
        {
          // Only the failing entry is dropped; the remaining entries are still converted.
          TicketProcessPlugin.LOGGER.warn( "Incompatible field in activity " + name + " of process " + process.getName() );
          TicketProcessPlugin.LOGGER.warn( e );
        }
      }
    }
    // Drops any entry stored under a null key.
    processTicketData.remove( null );
    // The legacy flag maps true to APPEND and false to NONE, so PREPEND can never come from old
    // data.
    if( mainTicketTextInParallelMode == null )
    {
      // backwards compatibility
      mainTicketTextInParallelMode = appendTextOfMainTicketIntoParallel ? MainTicketTextInParallelMode.APPEND
                      : MainTicketTextInParallelMode.NONE;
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
    result = prime * result + ( ( allowedActions == null ) ? 0 : allowedActions.hashCode() );
    // Uses the getter so that null and NONE hash alike, matching the comparison in equals.
    result = prime * result + getMainTicketTextInParallelMode().hashCode();
    result = prime * result + ( ( description == null ) ? 0 : description.hashCode() );
    result = prime * result + ( ( followUpActivities == null ) ? 0 : followUpActivities.hashCode() );
    result = prime * result + ( ( id == null ) ? 0 : id.hashCode() );
    result = prime * result + ( ( name == null ) ? 0 : name.hashCode() );
    result = prime * result + ( ( nextProcessToStart == null ) ? 0 : nextProcessToStart.hashCode() );
    // The transient legacy map is left out of hashCode and equals.
    result = prime * result + ( ( processTicketData == null ) ? 0 : processTicketData.hashCode() );
    result = prime * result + ( ( requiredFieldKeys == null ) ? 0 : requiredFieldKeys.hashCode() );
    result = prime * result + ( ( ticketText == null ) ? 0 : ticketText.hashCode() );
    result = prime * result + ( ( type == null ) ? 0 : type.hashCode() );
    result = prime * result + weight;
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
    Activity other = (Activity)obj;
    if( allowedActions == null )
    {
      if( other.allowedActions != null )
      {
        return false;
      }
    }
    else
      if( !allowedActions.equals( other.allowedActions ) )
      {
        return false;
      }
    if( getMainTicketTextInParallelMode() != other.getMainTicketTextInParallelMode() )
    {
      return false;
    }
    if( description == null )
    {
      if( other.description != null )
      {
        return false;
      }
    }
    else
      if( !description.equals( other.description ) )
      {
        return false;
      }
    if( followUpActivities == null )
    {
      if( other.followUpActivities != null )
      {
        return false;
      }
    }
    else
      if( !followUpActivities.equals( other.followUpActivities ) )
      {
        return false;
      }
    if( id == null )
    {
      if( other.id != null )
      {
        return false;
      }
    }
    else
      if( !id.equals( other.id ) )
      {
        return false;
      }
    if( name == null )
    {
      if( other.name != null )
      {
        return false;
      }
    }
    else
      if( !name.equals( other.name ) )
      {
        return false;
      }
    if( nextProcessToStart == null )
    {
      if( other.nextProcessToStart != null )
      {
        return false;
      }
    }
    else
      if( !nextProcessToStart.equals( other.nextProcessToStart ) )
      {
        return false;
      }
    if( processTicketData == null )
    {
      if( other.processTicketData != null )
      {
        return false;
      }
    }
    else
      if( !processTicketData.equals( other.processTicketData ) )
      {
        return false;
      }
    if( requiredFieldKeys == null )
    {
      if( other.requiredFieldKeys != null )
      {
        return false;
      }
    }
    else
      if( !requiredFieldKeys.equals( other.requiredFieldKeys ) )
      {
        return false;
      }
    if( ticketText == null )
    {
      if( other.ticketText != null )
      {
        return false;
      }
    }
    else
      if( !ticketText.equals( other.ticketText ) )
      {
        return false;
      }
    if( type != other.type )
    {
      return false;
    }
    if( weight != other.weight )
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
    // The parallel ticket text and the mode are not printed; the legacy map is.
    return "Activity [id=" + id + ", name=" + name + ", description=" + description + ", nextProcessToStart=" +
           nextProcessToStart + ", type=" + type + ", requiredFieldKeys=" + requiredFieldKeys +
           ", followUpActivities=" + followUpActivities + ", allowedActions=" + allowedActions +
           ", ticketDataToSetAtStart=" + ticketDataToSetAtStart + ", weight=" + weight + "]";
  }
}
