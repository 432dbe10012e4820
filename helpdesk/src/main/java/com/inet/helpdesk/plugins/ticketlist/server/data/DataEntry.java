package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

/**
 * A Single Entry for a dropdown/table option
 */
@JsonData
public class DataEntry
{

  /**
   * The constructor's id and name arguments are stored as value and label.
   */
  private String value;

  private String label;

  private String icon;

  private int level;

  /**
   * The parser needs a no-argument constructor. Making it private keeps other code from building
   * empty entries.
   */
  @SuppressWarnings( "unused" )
  private DataEntry()
  {
    // required for JSON parser
  }

  /**
   * The DataEntry to send to the client (a single option for a dropdown e.g. priority)
   * 
   * @param id the id of the DataEntry
   * @param name the name of the DataEntry
   * @param iconName the name of the icon for the data entry
   * @param level the level of the DataEntry
   */
  public DataEntry( String id, String name, String iconName, int level )
  {
    this.value = id;
    this.label = name;
    this.icon = iconName;
    this.level = level;
  }

}
