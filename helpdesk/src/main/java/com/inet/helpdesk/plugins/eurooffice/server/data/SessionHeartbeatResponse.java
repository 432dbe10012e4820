package com.inet.helpdesk.plugins.eurooffice.server.data;

import com.inet.annotations.JsonData;

/**
 * Response for an authenticated editor session heartbeat.
 */
@JsonData
public class SessionHeartbeatResponse
{

  /**
   * Always true as built by SessionHeartbeatMethod, which builds it only after authorizeSession
   * returns.
   */
  private final boolean alive;

  /**
   * Creates a heartbeat response.
   *
   * @param alive whether the referenced session was found
   */
  public SessionHeartbeatResponse( boolean alive )
  {
    this.alive = alive;
  }

  /**
   * @return whether the referenced session was found
   */
  public boolean isAlive()
  {
    return alive;
  }

}
