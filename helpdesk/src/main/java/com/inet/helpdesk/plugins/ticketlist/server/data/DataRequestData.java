package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;

/**
 * A class that gets transmitted as a data request
 */
@JsonData
public class DataRequestData
{

  /**
   * There are no setters. chunkSize, currentSize and filter are filled only by the JSON parser, so
   * both constructors leave them at 0 and null.
   */
  private int dataType;

  private int chunkSize;

  private int currentSize;

  private String filter;

  /**
   * For JSON parser
   */
  public DataRequestData()
  {
    // required by parser
  }

  /**
   * Constructor
   * 
   * @param type the type of the data to request
   */
  public DataRequestData( int type )
  {
    this.dataType = type;
  }

  /**
   * @return {@link #dataType}
   */
  public int getDataType()
  {
    return dataType;
  }

  /**
   * @return the maximum count of entries in the response
   */
  public int getChunkSize()
  {
    return chunkSize;
  }

  /**
   * @return the size of the current request
   */
  public int getCurrentSize()
  {
    return currentSize;
  }

  /**
   * @return the filter text if already given
   */
  public String getFilter()
  {
    return filter;
  }

}
