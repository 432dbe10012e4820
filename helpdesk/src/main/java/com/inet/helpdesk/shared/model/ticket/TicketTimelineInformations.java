package com.inet.helpdesk.shared.model.ticket;

import com.inet.annotations.JsonData;

import java.sql.Timestamp;

/**
 * A data class that provides all information for visualizing a time-line for a ticket and its reference time
 *
 */
@JsonData
public class TicketTimelineInformations implements Cloneable {

  public static enum TimelineType {
    ESCALATION, DEADLINE
  }

  // contains the reference time for calculating timespan values using firstThreshold, secondThreshold and targetTime
  private Timestamp referenceTime;

  private long firstThreshold;

  private long secondThreshold;

  private long targetTime;

  // true when firstThreshold or secondThreshold has been reached
  private boolean expired;

  private int ticketId;

  private TicketTimelineInformations.TimelineType type;

  // the resource whose working times the thresholds were calculated with
  private int calculationResource;

  /**
   * This leaves every field at its default: referenceTime and type are null and ticketId is 0.
   */
  private TicketTimelineInformations() {

  }

  /**
   * referenceTime and type are stored as passed and may be null. Nothing here checks either one.
   */
  public TicketTimelineInformations( int ticketId, final Timestamp referenceTime, TicketTimelineInformations.TimelineType type ) {
    this.referenceTime = referenceTime;
    this.ticketId = ticketId;
    this.type = type;
  }

  public void setCalculationResource( int resourceId ) {
    calculationResource = resourceId;
  }

  public int getCalculationResource() {
    return calculationResource;
  }

  public void setFirstThreshold( long in ) {
    firstThreshold = in;
  }

  public long getFirstThreshold() {
    return firstThreshold;
  }

  public void setSecondThreshold( long in ) {
    secondThreshold = in;
  }

  public long getSecondThreshold() {
    return secondThreshold;
  }

  public void setTargetTime( long in ) {
    targetTime = in;
  }

  public long getTargetTime() {
    return targetTime;
  }

  /**
   * @return the reference time to calculate every absolute time based on the dispatcher set firstThreshold
   *         secondThreshold and targetTime values
   */
  public Timestamp getReferenceTime() {
    return referenceTime;
  }

  public int getTicketId() {
    return ticketId;
  }

  public TicketTimelineInformations.TimelineType getTimelineType() {
    return type;
  }

  /**
   * @return if one of the thresholds has been reached (the target time is not being considered)
   */
  public boolean isExpired() {
    // expired is never computed in this class. It reports only what setExpired last stored, and it
    // is false until then.
    return expired;
  }

  /**
   * @param expired
   */
  public void setExpired( boolean expired ) {
    this.expired = expired;
  }

  /**
   * @return a clone of this instance
   */
  @Override
  public TicketTimelineInformations clone() {
    // The clone shares the same Timestamp object, so a change made through setTime shows in both
    // instances. The long and boolean fields are copied by value.
    TicketTimelineInformations clone = new TicketTimelineInformations( ticketId, referenceTime, type );
    clone.firstThreshold = firstThreshold;
    clone.secondThreshold = secondThreshold;
    clone.targetTime = targetTime;
    clone.expired = expired;
    clone.calculationResource = calculationResource;
    return clone;
  }
}
