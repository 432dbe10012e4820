/*
 * Offers configured SQL queries as value sources for ticket and user fields.
 * getQueryValueProviders reads the field settings from configuration and builds one provider for
 * each field in ALIAS_TO_FIELD that has a setting. The caller then passes each provider its
 * registered id through notifyRegisteredId, and getData and getDefaultValue stamp that id on every
 * Entry they create. getData opens a connection for the stored database name, runs the named
 * command and turns the first column of each row into an entry.
 */
package com.inet.helpdesk.data.valueprovider;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.plugins.setupwizard.migrators.fieldsettings.sqlselect.FreifeldSourceType;
import com.inet.helpdesk.plugins.setupwizard.migrators.fieldsettings.sqlselect.FreifeldSetting;
import com.inet.helpdesk.plugins.setupwizard.migrators.fieldsettings.sqlselect.FreifeldSettingList;
import com.inet.helpdesk.plugins.setupwizard.migrators.fieldsettings.sqlselect.FreifeldType;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector.ValueProvider;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.data.ServerDataConnectorImpl;
import com.inet.helpdesk.shared.model.Field;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of {@link ValueProvider} for queries
 */
public class QueryValueProvider implements ValueProvider
{

  /**
   * Configured query settings, read again on each call of getQueryValueProviders.
   */
  private static final ConfigValue<FreifeldSettingList> FREIFELDER = new ConfigValue<FreifeldSettingList>( HDConfigKeys.FREIFELDER );

  /**
   * Pairs each configurable source type with the field it fills. The order here sets the order of
   * the returned providers, and the constructor also uses this table to turn a source type name
   * into a field name.
   */
  private static final Object[][] ALIAS_TO_FIELD = new Object[][]{
                                                                   { FreifeldSourceType.auftrag1, Field.TICKETDATA_TICKETFIELD1 },
                                                                   { FreifeldSourceType.auftrag2, Field.TICKETDATA_TICKETFIELD2 },
                                                                   { FreifeldSourceType.auftrag3, Field.TICKETDATA_TICKETFIELD3 },
                                                                   { FreifeldSourceType.auftrag4, Field.TICKETDATA_TICKETFIELD4 },
                                                                   { FreifeldSourceType.auftrag5, Field.TICKETDATA_TICKETFIELD5 },
                                                                   { FreifeldSourceType.auftrag6, Field.TICKETDATA_TICKETFIELD6 },
                                                                   { FreifeldSourceType.auftrag7, Field.TICKETDATA_TICKETFIELD7 },
                                                                   { FreifeldSourceType.kennung, Field.TICKETDATA_SPECIALFIELD },
                                                                   { FreifeldSourceType.benutzer1, Field.USERDATA_USERFIELD1 },
                                                                   { FreifeldSourceType.benutzer2, Field.USERDATA_USERFIELD2 },
                                                                   { FreifeldSourceType.benutzer3, Field.USERDATA_USERFIELD3 },
                                                                   { FreifeldSourceType.benutzer4, Field.USERDATA_USERFIELD4 },
                                                                   { FreifeldSourceType.benutzer5, Field.USERDATA_USERFIELD5 },
                                                                   { FreifeldSourceType.abteilung, Field.USERDATA_DEPARTMENT },

  };

  /**
   * Create new instance of {@link QueryValueProvider} for each possible FELD that is configured
   * 
   * @return all {@link QueryValueProvider} that have values
   */
  public static List<ValueProvider> getQueryValueProviders()
  {
    List<ValueProvider> result = new ArrayList<ValueProvider>();
    FreifeldSettingList list = FREIFELDER.get();
    for( int i = 0; i < ALIAS_TO_FIELD.length; i++ )
    {
      Object[] valueToField = ALIAS_TO_FIELD[i];
      FreifeldSourceType value = (FreifeldSourceType)valueToField[0];
      // Only the first setting for a source type counts; a source type without a setting gets no
      // provider.
      FreifeldSetting setting = list.stream().filter( s -> s.getFreifeld() == value ).findFirst().orElse( null );
      if( setting != null )
      {
        String db = setting.getDatabase();
        String command = setting.getQueryName();
        // The setting holds a single type, so a provider built here never has both allowCustom and
        // allowMulti set.
        boolean allowCustom = setting.getFreifeldType() == FreifeldType.Editable;
        boolean allowMulti = setting.getFreifeldType() == FreifeldType.Multi;
        Field field = (Field)valueToField[1];
        String fieldKey = field.name();
        result.add( new QueryValueProvider( db, command, allowCustom, allowMulti, fieldKey ) );
      }
    }
    return result;
  }

  private final String db;

  private final String command;

  private final boolean allowCustom;

  private final boolean allowMulti;

  private final String fieldKey;

  /**
   * Zero until notifyRegisteredId is called, so entries built before that carry id 0.
   */
  private int myId;

  /**
   * The default constructor
   *
   * @param db the database name
   * @param command the command to receive the data
   * @param allowCustom true if allow custom values
   * @param allowMulti true if multi selection
   * @param fieldKey the field key to fill with the data
   */
  public QueryValueProvider( String db, String command, boolean allowCustom, boolean allowMulti, String fieldKey )
  {
    String fieldKeyToSet = fieldKey;
    for( Object[] keyToField : ALIAS_TO_FIELD )
    {
      // A key given as a source type name, such as "auftrag1", is replaced by the matching field
      // name; any other key is kept as it is, so the field names passed by getQueryValueProviders
      // pass through unchanged.
      if( ((FreifeldSourceType)keyToField[0]).name().equals( fieldKey ) )
      {
        fieldKeyToSet = ((Field)keyToField[1]).name();
        break;
      }
    }
    this.fieldKey = fieldKeyToSet;
    this.db = db;
    this.command = command;
    this.allowCustom = allowCustom;
    this.allowMulti = allowMulti;
  }

  @Override
  public String getFieldKey()
  {
    return fieldKey;
  }

  @Override
  public void notifyRegisteredId( int yourId )
  {
    this.myId = yourId;
  }

  @Override
  public ArrayList<Entry> getData( UserAccount account, boolean emptyValue ) throws ServerDataException
  {
    ConnectionFactory f = (ConnectionFactory)ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
    Connection con = null;
    PreparedStatement pst = null;
    ResultSet rs = null;
    ArrayList<Entry> result = new ArrayList<>();
    // A single-choice list gets an empty entry first when the caller asks for one; its value id is
    // "".hashCode(), which is 0, matching getDefaultValue.
    if( emptyValue && !allowMulti )
    {
      result.add( new Entry( myId, "".hashCode(), "", "" ) );
    }
    try
    {
      con = f.getConnection( db );
      Object query = f.getCommand( command );
      // When the command is not found as SQL text, the method returns null rather than a list,
      // after the finally block has closed the connection.
      if( !(query instanceof String) )
      {
        return null;
      }
      pst = con.prepareStatement( query.toString() );
      rs = pst.executeQuery();

      while( rs.next() )
      {
        // Only the first column is read, and values that StringFunctions.isEmpty rejects are
        // skipped. Each remaining value serves as both the shown text and the stored value, with
        // its hash as the value id, so duplicate rows give duplicate entries.
        String key = rs.getString( 1 );
        if( !StringFunctions.isEmpty( key ) )
        {
          Entry res = new Entry( myId, key.hashCode(), key, key );
          result.add( res );
        }
      }
    }
    catch( SQLException e )
    {
      // SQL failures surface as ServerDataException; the finally block still closes the
      // connection, statement and result set.
      throw new ServerDataException( e );
    }
    finally
    {
      ServerDataConnectorImpl.closeAll( con, pst, rs );
    }
    return result;
  }

  @Override
  public boolean hasData( UserAccount account ) throws ServerDataException
  {
    // Reports data without running the query.
    return true;
  }

  @Override
  public boolean allowMultipleValues()
  {
    return allowMulti;
  }

  @Override
  public boolean allowCustomValues()
  {
    // Multi selection overrides the editable flag, so custom values are only offered for
    // single-choice fields.
    return allowCustom && !allowMulti;
  }

  @Override
  public Entry getDefaultValue( UserAccount account )
  {
    return new Entry( myId, "".hashCode(), "", "" );
  }

}
