package com.inet.helpdesk.plugins.ticketlist.api.data;

import com.inet.annotations.JsonData;

import java.util.HashMap;

/**
 * Contains data of an action count, additionally usable to count identifier.
 */
@JsonData
public class TicketActionCount
{

  private HashMap<Integer, Integer> counterMap = new HashMap<>();

  /**
   * This map is used to count action ids with reference names so there is not data from an different action set.
   */
  private HashMap<String, Integer> uniqueCounterMap = new HashMap<>();

  /**
   * Increase the counting for an action id.
   * 
   * @param uniqueID the id to increase
   */
  public void increaseActionCount( String uniqueID )
  {
    Integer count = uniqueCounterMap.get( uniqueID );
    if( count == null)
    {
      try
      {
        Integer actionId = Integer.valueOf( uniqueID );
        count = counterMap.get( actionId );
      }
      catch( NumberFormatException e )
      {
        // no Integer
      }
    }

    if( count == null )
    {
      count = 1;
    }
    else
    {
      count = count.intValue() + 1;
    }
    uniqueCounterMap.put( uniqueID, count );
  }

  /**
   * Get the count of an action id.
   * 
   * @param uniqueID the id to use
   * @return the count of an action id
   */
  public int getCount( String uniqueID )
  {
    Integer count = uniqueCounterMap.get( uniqueID );
    if( count == null )
    {
      try
      {
        Integer actionId = Integer.valueOf( uniqueID );
        count = counterMap.get( actionId );
      }
      catch( NumberFormatException e )
      {
        // no Integer
      }
    }
    if( count == null)
    {
      return 0;
    }
    return count;
  }

  /**
   * Get the map to count the different options.
   * 
   * @return the map
   */
  public HashMap<Integer, Integer> getCounterMap()
  {
    return counterMap;
  }

  /**
   * @return a copy of the current object
   */
  public TicketActionCount createCopy()
  {
    TicketActionCount tac = new TicketActionCount();
    tac.counterMap = new HashMap<>( counterMap );
    tac.uniqueCounterMap = new HashMap<>( uniqueCounterMap );
    return tac;
  }
}
