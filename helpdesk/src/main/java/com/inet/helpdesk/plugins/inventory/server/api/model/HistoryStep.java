package com.inet.helpdesk.plugins.inventory.server.api.model;

import com.inet.id.GUID;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

/**
 * History of an asset
 */
@Immutable
public class HistoryStep
{
  /**
   * Fields are assigned only in the constructor and have no setters, so an instance does not
   * change after it is created.
   */
  private int assetID;
  private long date;
  /**
   * Null when no user is attached to the step.
   */
  private GUID user;
  private String change;
  
  /**
   * Init this {@link HistoryStep}
   * 
   * @param assetID id of the asset
   * @param date date time of the history step as long
   * @param user user who did this step
   * @param change what has been changed
   */
  public HistoryStep( int assetID, long date, @Nullable GUID user, String change )
  {
    this.date = date;
    this.user = user;
    this.change = change;
    this.assetID = assetID;
  }

  /**
   * @return the date time of the history step as long
   */
  public long getDate()
  {
    return date;
  }

  /**
   * @return user who did this step
   */
  public @Nullable GUID getUser()
  {
    return user;
  }

  /**
   * @return what has been changed
   */
  public String getChange()
  {
    return change;
  }

  /**
   * @return the asset id
   */
  public int getAssetID()
  {
    return assetID;
  }

}
