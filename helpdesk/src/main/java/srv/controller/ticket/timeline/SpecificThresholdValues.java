package srv.controller.ticket.timeline;

import java.util.Date;

/**
 * Holds a target date with an optional critical and an optional attention date. Missing thresholds
 * fall back toward the target.
 */
public class SpecificThresholdValues
{
  private Date target;

  private Date critical;

  private Date attention;

  /** whether the values are valid */
  private boolean valid = true;

  protected SpecificThresholdValues( Date target, Date critical, Date attention )
  {
    this( target, critical, attention, true );
  }

  /**
   * The other constructor creates values marked valid.
   */
  protected SpecificThresholdValues( Date target, Date critical, Date attention, boolean valid )
  {
    this.target = target;
    this.critical = critical;
    this.attention = attention;
    this.valid = valid;
  }

  /** @return the target */
  public Date getTarget()
  {
    return target;
  }

  /**
   * Return the late threshold
   *
   * @return the critical the late threshold or the target time, if there is no late threshold
   */
  public Date getCriticalThreshold()
  {
    return critical != null ? critical : target;
  }

  /**
   * The the early threshold.
   *
   * @return The earliest threshold or the critical time, if there is no attention threshold.
   */
  public Date getRelevantThreshold()
  {
    // The fallback order is attention, then critical, then target.
    return attention != null ? attention : getCriticalThreshold();
  }

  /** @return the valid */
  public boolean isValidValue()
  {
    return valid;
  }
}
