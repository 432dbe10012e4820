package com.inet.helpdesk.plugins.ticketlist.api.data;

import com.inet.annotations.JsonData;

/**
 * Contains the data for the frontend to choose senders.
 */
@JsonData
public class Sender
{
  /**
   * The different types which can have an icon.
   */
  @JsonData
  public static enum IconType
  {
    /**
     * An icon defined by the given owner ID on top of the sender.
     */
    ownerid,

    /**
     * An icon defined by the resource on top of the sender.
     */
    resourceid,

    /**
     * An icon defined by the status on top of the sender.
     */
    statusid;
  }

  /**
   * The name to display.
   */
  private String displayName;

  /**
   * The type of the icon if any.
   */
  private IconType iconType;

  /**
   * The value belonging to the given icon type if any.
   */
  private String iconValue;

  /**
   * The email address.
   */
  private String email;

  @SuppressWarnings("unused")
  private Sender()
  {
    // needed for json output
  }

  public Sender( String displayName, String email, String iconValue, IconType iconType )
  {
    this.displayName = displayName;
    this.email = email;
    this.iconValue = iconValue;
    this.iconType = iconType;
  }

  /**
   * @return the email
   */
  public String getEmail()
  {
    return email;
  }

  /**
   * @return the displayName
   */
  public String getDisplayName()
  {
    return displayName;
  }

  /**
   * @return the iconType
   */
  public IconType getIconType()
  {
    return iconType;
  }

  /**
   * @return the iconValue
   */
  public String getIconValue()
  {
    return iconValue;
  }
}
