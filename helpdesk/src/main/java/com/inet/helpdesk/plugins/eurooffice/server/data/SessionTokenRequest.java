package com.inet.helpdesk.plugins.eurooffice.server.data;

import com.inet.annotations.JsonData;

/**
 * Reusable request payload that only contains an editor session token.
 */
@JsonData
public class SessionTokenRequest
{

  /**
   * Null makes the session info and heartbeat methods throw an IOException.
   */
  private String sessionToken;

  /**
   * @return the opaque editor session token
   */
  public String getSessionToken()
  {
    return sessionToken;
  }

}
