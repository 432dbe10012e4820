/*
 * Collects named parameters, passes them through trigger 4 and returns them as one row. setObject
 * and its typed variants append name/value pairs in call order, and executeQuery turns them into
 * columns, typed INTEGER for Number values and VARCHAR for everything else. If trigger 4 exists,
 * some ids are replaced by display names and checkData runs on the resulting map. Names are then
 * mapped back to ids, and the old id is kept when no key is found. Without that trigger the row is
 * returned with the values as set.
 */
package srv;

import com.inet.helpdesk.core.HDLogger;
import com.inet.jj.srv.JavaCommand;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Hashtable;

import srv.automatic.trigger.Trigger;
import srv.automatic.trigger.TriggerHandler;
import srv.controller.ticket.Auftrag.Field;

/**
 * JavaCommand to trigger the internal trigger of HELP DESK
 */
public class NewTicketModificationCommand extends JavaCommand
{

  /**
   * Column names of the answer, built in executeQuery from columnNames.
   */
  private String[] columns;

  /**
   * Names are kept in call order; a repeated name adds a second column rather than replacing the
   * first.
   */
  private ArrayList<String> columnNames = new ArrayList<>();

  private ArrayList<Object> columnValues = new ArrayList<>();

  /**
   * Column types parallel to columns, fixed before the trigger runs.
   */
  private int[] typs;

  /**
   * {@inheritDoc}
   */
  @Override
  public void setObject( String paramName, Object value ) throws SQLException
  {
    // The name and value lists grow together, so index i in both refers to the same parameter.
    columnNames.add( paramName );
    columnValues.add( value );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setString( String paramName, String value ) throws SQLException
  {
    setObject( paramName, value );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setInt( String paramName, int value ) throws SQLException
  {
    setObject( paramName, Integer.valueOf( value ) );
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public void setMaxRows( int maxRs )
  {
    //ignored
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ResultSet executeQuery() throws SQLException
  {
    columns = new String[columnNames.size()];
    typs = new int[columnNames.size()];
    Object[] result = new Object[columnNames.size()];
    for( int i = 0; i < columnNames.size(); i++ )
    {
      columns[i] = columnNames.get( i );
      result[i] = columnValues.get( i );
      // Any Number, Long or Double included, is typed INTEGER; everything else, including null, is
      // VARCHAR.
      if( result[i] instanceof Number )
        typs[i] = Types.INTEGER;
      else
        typs[i] = Types.VARCHAR;
    }

    Trigger tr = TriggerHandler.getTrigger( 4 );
    if( tr != null )
    {
      // Trigger keys are the lower-cased parameter names, and some are renamed to other field
      // names; for example ResID becomes resbezeichnung.
      String[] codetNames = new String[columns.length];
      Hashtable<String, String> data = new Hashtable<>();
      for( int i = 0; i < columns.length; i++ )
      {
        codetNames[i] = columns[i].toLowerCase();
        Object value = result[i];
        if( value instanceof Number )
        {
          // Numeric ids are handed to the trigger as names: a ResID of 5 becomes the resource name
          // for key 5, and a ResID of 0 or less becomes an empty string.
          int val = ((Number)value).intValue();
          if( "resid".equals( codetNames[i] ) )
          {
            codetNames[i] = "resbezeichnung";
            if( val > 0 )
            {
              value = ServerUtilities.getOpenOrderController().getAttributName( Field.RESOURCE, val, true );
            }
            else
            {
              value = "";
            }
          }
          else if( "priid".equals( codetNames[i] ) )
          {
            codetNames[i] = "pribezeichnung";
            value = ServerUtilities.getOpenOrderController().getAttributName( Field.PRIORITAET, val, true );
          }
          else if( "klaid".equals( codetNames[i] ) )
          {
            codetNames[i] = "klassifizierung";
            value = ServerUtilities.getOpenOrderController().getAttributName( Field.KLASSIFIZIERUNG, val,
                                                                              true );
          }
          else if( "itiid".equals( codetNames[i] ) )
          {
            codetNames[i] = "itilbezeichnung";
            value = ServerUtilities.getOpenOrderController().getAttributName( Field.ITIL, val, true );
          }
          else if( "gebid".equals( codetNames[i] ) )
          {
            codetNames[i] = "gebbezeichnung";
            value = ServerUtilities.getOpenOrderController().getAttributName( Field.ORT, val, true );
          }
          else if( "bgrid".equals( codetNames[i] ) )
          {
            codetNames[i] = "benutzergruppe";
            value = ServerUtilities.getOpenOrderController().getAttributName( Field.BENUTZERGRUPPE, val,
                                                                              true );
          }
        }
        else
        {
          // Among string values only spezfeld is renamed, to kennung; other strings keep their
          // lower-cased name.
          if( "spezfeld".equals( codetNames[i] ) )
          {
            codetNames[i] = "kennung";
          }
        }
        // A lookup that finds nothing, or a null parameter, is stored as an empty string because
        // Hashtable rejects null values.
        if( value == null )
        {
          HDLogger.debug( codetNames[i] + " is null" );
          value = "";
        }
        // A later column with the same lower-cased key overwrites an earlier one in the map.
        data.put( codetNames[i], value.toString() );
      }
      // checkData gets the map itself, and the loop below reads the values back from it.
      tr.checkData( data, true );
      for( int i = 0; i < columns.length; i++ )
      {
        // Only INTEGER columns are mapped back from names to keys; gebbezeichnung, benutzergruppe
        // and unrenamed numbers keep their original values.
        if( typs[i] == Types.INTEGER )
        {
          String str = data.get( codetNames[i] );
          if( "resbezeichnung".equals( codetNames[i] ) )
          {
            int wert = ServerUtilities.getOpenOrderController().getKey( str.toLowerCase(),
                                                                        Field.RESOURCE, true );
            // A key above -1 replaces the id; otherwise the original id stays.
            if( wert > -1 )
            {
              result[i] = new Integer( wert );
            }
            // A resbezeichnungstart entry, when present and matched, is applied last and so wins
            // over resbezeichnung.
            str = data.get( "resbezeichnungstart" );
            if( str != null )
            {
              wert = ServerUtilities.getOpenOrderController().getMatchingResource( str.toLowerCase() );
              if( wert > -1 )
              {
                result[i] = new Integer( wert );
              }
            }

          }
          else if( "pribezeichnung".equals( codetNames[i] ) )
          {
            int wert = ServerUtilities.getOpenOrderController().getKey( str.toLowerCase(),
                                                                        Field.PRIORITAET, true );
            if( wert > -1 )
            {
              result[i] = new Integer( wert );
            }
          }
          else if( "klassifizierung".equals( codetNames[i] ) )
          {
            int wert = ServerUtilities.getOpenOrderController().getKey( str.toLowerCase(),
                                                                        Field.KLASSIFIZIERUNG, true );
            if( wert > -1 )
            {
              result[i] = new Integer( wert );
            }
          }
          else if( "itilbezeichnung".equals( codetNames[i] ) )
          {
            int wert = ServerUtilities.getOpenOrderController().getKey( str.toLowerCase(), Field.ITIL, true );
            if( wert > -1 )
            {
              result[i] = new Integer( wert );
            }
          }
        }
        else
        {
          // String columns take the value now in the map, so any change the trigger made to a text
          // field reaches the caller.
          result[i] = (String)data.get( codetNames[i] );
        }
      }
    }
    ListResultSet theRS = new ListResultSet();
    ArrayList<Object[]> daten = new ArrayList<>();
    daten.add( result );
    theRS.setColumns( columns );
    theRS.setColumnTypes( typs );
    theRS.setValues( daten );
    return theRS;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean execute() throws SQLException
  {
    // Only executeQuery is supported by this command.
    throw new SQLException( "not supported" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int executeUpdate() throws SQLException
  {
    throw new SQLException( "not supported" );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void close() throws SQLException
  {
    //do nothing
  }
}
