package com.inet.helpdesk.plugins.ticketprocess.client.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a parallel ticket.
 */
@JsonData
public class ParallelTicketDescription {

  /**
   * The parallel ticket id.
   */
  private GUID id;

  /**
   * The name of the parallel ticket.
   */
  private String name;

  /**
   * Id of the activity where the parallel ticket begins; it may be null, because the constructor
   * accepts it unchecked.
   */
  private GUID startActivityId;

  /**
   * The activities of the parallel ticket.
   */
  private List<ActivityDetailsDescription> activities = new ArrayList<>();

  /**
   * The start conditions of the parallel ticket.
   */
  private List<ProcessConditionDescription> startConditions;

  /**
   * True if it is not active.
   */
  private boolean deactivated;

  /**
   * latest start
   */
  private Long latestStart;

  /**
   * action on main ticket end
   */
  private Integer actionOnMainTicketEnd;

  /**
   * empty for json
   */
  private ParallelTicketDescription()
  {
  }

  /**
   * Constructor
   *
   * @param id                   of the parallel ticket
   * @param name                 of the parallel ticket
   * @param activities           of the parallel ticket
   * @param deactivated          set to true if the parallel ticket is deactivated
   * @param latestStart          the latest start of the parallel ticket
   * @param actionOnMainTicketEnd the action on the end of the main ticket
   */
  public ParallelTicketDescription( GUID id, String name, GUID startActivityId, List<ProcessConditionDescription> startConditions, List<ActivityDetailsDescription> activities, boolean deactivated, Long latestStart, Integer actionOnMainTicketEnd )
  {
    this.id = id;
    this.name = name;
    this.startActivityId = startActivityId;
    // Replaces the default empty list, so a null argument leaves activities null.
    this.activities = activities;
    // startConditions comes before activities in the parameter list, but it is declared after
    // them.
    this.startConditions = startConditions;
    this.deactivated = deactivated;
    // latestStart and actionOnMainTicketEnd are wrapper types, so null means not set.
    this.latestStart = latestStart;
    this.actionOnMainTicketEnd = actionOnMainTicketEnd;
  }

  public GUID getId()
  {
    return id;
  }

  public String getName()
  {
    return name;
  }

  public GUID getStartActivityId()
  {
    return startActivityId;
  }

  public List<ProcessConditionDescription> getStartConditions()
  {
    return startConditions;
  }

  public List<ActivityDetailsDescription> getActivities()
  {
    return activities;
  }

  public boolean isDeactivated()
  {
    return deactivated;
  }

  public Long getLatestStart() {
    return latestStart;
  }

  public Integer getActionOnMainTicketEnd()
  {
    return actionOnMainTicketEnd;
  }
}
