/*
 * Holds one ticket action for JSON transfer: numeric id, uid, display name, status id and internal
 * flag. Only the display name can change after construction.
 */
package com.inet.helpdesk.plugins.ticketlist.api.data;

import com.inet.annotations.JsonData;

/**
 * Contains data of a ticket action.
 */
@JsonData
public class ActionDescription
{
  private int id;

  private String displayName;

  /**
   * statusId and internal have no getters here; they reach the client through the serialized form.
   */
  private int statusId;

  private String uid;

  private boolean internal;

  /**
   * Lets the JSON layer create empty instances.
   */
  public ActionDescription()
  {
    // needed for json
  }

  public ActionDescription( int id, String uid, String displayName, int statusId, boolean internal )
  {
    this.id = id;
    this.uid = uid;
    this.displayName = displayName;
    this.statusId = statusId;
    this.internal = internal;
  }

  public void setDisplayName( String displayName )
  {
    this.displayName = displayName;
  }

  public String getDisplayName()
  {
    return displayName;
  }

  /**
   * @return the id
   */
  public int getId()
  {
    return id;
  }

  /**
   * @return the uid
   */
  public String getUid()
  {
    return uid;
  }
}
