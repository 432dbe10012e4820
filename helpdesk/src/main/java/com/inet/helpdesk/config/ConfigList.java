package com.inet.helpdesk.config;

import com.inet.lib.json.Json;

import java.util.ArrayList;

/**
 * Abstract helper class to represent a list in system config.
 *
 * @param <E> the type of the list elements
 */
public abstract class ConfigList<E>
  extends ArrayList<E>
{

  /**
   * Creates a new List by parsing a Json string.
   *
   * @param <T>        a typed list
   * @param jsonList   json list to convert
   * @param resultType the type of the result
   * @return the parsed list
   */
  public static <T> T valueOf( String jsonList, Class<T> resultType )
  {
    // Only input that starts with '[' reaches the parser. Null, non-list JSON and text with
    // leading whitespace are rejected here with IllegalArgumentException.
    if( jsonList == null || !jsonList.startsWith( "[" ) )
    {
      throw new IllegalArgumentException( "invalid value: " + jsonList );
    }
    Json json = new Json();
    return json.fromJson( jsonList, resultType );
  }

  @Override
  public String toString()
  {
    // The list writes itself as JSON, in the same form that valueOf accepts.
    StringBuilder writer = new StringBuilder();
    Json json = new Json();
    json.toJson( this, writer );
    return writer.toString();
  }

}
