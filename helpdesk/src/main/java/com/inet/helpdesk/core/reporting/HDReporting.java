package com.inet.helpdesk.core.reporting;

import com.inet.annotations.InternalApi;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.field.Field;
import com.inet.field.SelectOption;
import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeBoolean;
import com.inet.field.fieldtypes.FieldTypeCurrency;
import com.inet.field.fieldtypes.FieldTypeDate;
import com.inet.field.fieldtypes.FieldTypeDouble;
import com.inet.field.fieldtypes.FieldTypeGUID;
import com.inet.field.fieldtypes.FieldTypeInteger;
import com.inet.field.fieldtypes.HasSelectOptions;
import com.inet.helpdesk.core.reporting.server.dataview.DataViewConditions;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.id.GUID;
import com.inet.report.DatabaseTables;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.report.TableSource;
import com.inet.report.adhoc.server.api.dataview.DataFilter;
import com.inet.report.database.ColumnInfo;
import com.inet.search.SearchTag;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.JoinSearchCondition;
import com.inet.search.command.OrSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchCondition.SearchTermOperator;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * HD Reporting static information source.
 */
@InternalApi
public class HDReporting
{
  /**
   * Fixed Datasourcename for Tickets reporting.
   */
  public static final String DATASOURCE_TICKETS = "HelpDeskTickets";


  public static Map<String, JoinTokenInfo> joinTokenInfoForTicketTable()
  {
    Map<String, JoinTokenInfo> map = new HashMap<>();
    // "UserAdhoc" joins tickets to users through the ticket owner GUID. Keys of the joined columns
    // are resolved as user fields via UsersAndGroups.
    map.put( "UserAdhoc", new JoinTokenInfo( UserManager.getInstance().getSearchEngine(), Tickets.FIELD_OWNER_GUID.getKey(), key-> UsersAndGroups.getFieldByKey( key ) ) );
    return map;
  }


  /**
   * A column of a data factory with the label that the ad hoc reporting shows.
   */
  public static class ColumnInfoWithLabel extends ColumnInfo
  {
    private final String label;

    /**
     * @param name the name of the column
     * @param label the label to show
     * @param type the value type of the reporting engine: 6 number, 8 boolean, 11 string, 14 binary, 15 date-time
     */
    public ColumnInfoWithLabel( String name, String label, int type )
    {
      super( name, type );
      this.label = label;
    }

    /**
     * @return the label to show
     */
    public String getLabel()
    {
      return label;
    }
  }

  /**
   * How the columns of a joined table ("UserAdhoc.xyz") are searched: the search engine of the joined
   * data, the field of this table that holds the joined ids, and the fields of the joined data by key.
   */
  public static class JoinTokenInfo
  {
    private final IndexSearchEngine<?> searchEngine;

    private final String joinFieldKey;

    private final Function<String, ? extends Field<?>> fieldByKey;

    /**
     * @param searchEngine the search engine of the joined data
     * @param joinFieldKey the key of the field of this table that holds the ids of the joined data
     * @param fieldByKey the fields of the joined data by key, null for an unknown key
     */
    public JoinTokenInfo( IndexSearchEngine<?> searchEngine, String joinFieldKey, Function<String, ? extends Field<?>> fieldByKey )
    {
      this.searchEngine = searchEngine;
      this.joinFieldKey = joinFieldKey;
      this.fieldByKey = fieldByKey;
    }
  }

  /**
   * Joins two table sources of a report on a column of each, compared with "=".
   *
   * @param dbTables the tables of the report
   * @param from the left table
   * @param fromColumn its column
   * @param to the right table
   * @param toColumn its column
   * @param joinType the kind of join of the reporting engine
   * @throws ReportException if the columns can't be joined
   */
  public static void join( DatabaseTables dbTables, TableSource from, String fromColumn, TableSource to, String toColumn, int joinType )
      throws ReportException
  {
    join( dbTables, from, fromColumn, to, toColumn, joinType, 0 );
  }

  /**
   * Joins two table sources of a report on a column of each.
   *
   * @param dbTables the tables of the report
   * @param from the left table
   * @param fromColumn its column
   * @param to the right table
   * @param toColumn its column
   * @param joinType the kind of join of the reporting engine
   * @param linkType the comparison of the reporting engine
   * @throws ReportException if the columns can't be joined
   */
  public static void join( DatabaseTables dbTables, TableSource from, String fromColumn, TableSource to, String toColumn, int joinType, int linkType )
      throws ReportException
  {
    dbTables.addJoin( from, from.getDatabaseField( fromColumn ), to, to.getDatabaseField( toColumn ), joinType, linkType );
  }

  /**
   * Sets the value of an input parameter of a table source (a stored procedure); a missing parameter is added.
   *
   * @param ts the table source
   * @param name the name of the parameter
   * @param value the value
   */
  public static void setInputParameter( TableSource ts, String name, String value )
  {
    for( PromptField prompt : ts.getInputParameters() )
    {
      if( prompt.getName().equals( name ) )
      {
        prompt.setPromptValue( value );
        return;
      }
    }
    PromptField prompt = new PromptField( name, 11 );
    prompt.setPromptValue( value );
    ts.getInputParameters().add( prompt );
  }

  /**
   * @param field a field
   * @return the value type of the reporting engine for its values: 6 number, 8 boolean, 15 date-time, else 11 string
   */
  public static int apiFieldTypeToReportFieldType( Field<?> field )
  {
    FieldType<?> type = field.getFieldType();
    if( type instanceof HasSelectOptions || type instanceof FieldTypeGUID )
    {
      return 11;
    }
    if( type instanceof FieldTypeInteger || type instanceof FieldTypeDouble || type instanceof FieldTypeCurrency )
    {
      return 6;
    }
    if( type instanceof FieldTypeBoolean )
    {
      return 8;
    }
    if( type instanceof FieldTypeDate )
    {
      return 15;
    }
    return 11;
  }

  /**
   * @param field a field
   * @return true if the reports show its display value (the label of a selected option, the name of an id)
   *         rather than its raw value
   */
  public static boolean showDisplayValueForField( Field<?> field )
  {
    FieldType<?> type = field.getFieldType();
    return type instanceof HasSelectOptions || type instanceof FieldTypeGUID;
  }

  /**
   * @param value a raw value of the field, not null
   * @param field the field
   * @return the value in the type of {@link #apiFieldTypeToReportFieldType(Field)}
   */
  public static Object convertFieldValueToReportingValue( Object value, Field<?> field )
  {
    switch( apiFieldTypeToReportFieldType( field ) )
    {
      case 6:
        return value instanceof Number ? value : Double.valueOf( value.toString() );
      case 8:
        return value instanceof Boolean ? value : Boolean.valueOf( value.toString() );
      case 15:
        if( value instanceof Number )
        {
          return new Timestamp( ( (Number)value ).longValue() );
        }
        return value instanceof Date ? new Timestamp( ( (Date)value ).getTime() ) : value;
      default:
        if( value instanceof Collection )
        {
          List<String> parts = new ArrayList<>();
          for( Object o : (Collection<?>)value )
          {
            parts.add( String.valueOf( o ) );
          }
          return String.join( ", ", parts );
        }
        return value instanceof GUID ? value.toString() : String.valueOf( value );
    }
  }

  /**
   * @param options select options
   * @return the options as suggestions of filter values: the value is the option's label
   */
  public static List<LocalizedKey> selectOptionsToLocalizedKeys( List<SelectOption> options )
  {
    return selectOptionsToLocalizedKeys( options, null );
  }

  /**
   * @param options select options
   * @param key the key of the column they belong to
   * @return the options as suggestions of filter values: the value is the option's label
   */
  public static List<LocalizedKey> selectOptionsToLocalizedKeys( List<SelectOption> options, String key )
  {
    List<LocalizedKey> list = new ArrayList<>();
    for( SelectOption option : options )
    {
      list.add( new LocalizedKey( option.getLabel(), option.getLabel() ) );
    }
    return list;
  }

  /**
   * @param field a user field
   * @return false if the field is switched off in the configuration
   */
  public static boolean userFieldIsVisible( UserField<?> field )
  {
    UserFieldDefinition<Object> def = UsersAndGroups.getUserFieldDefinitionByKey( field.getKey() );
    return def == null || def.isEnabled();
  }

  /**
   * Builds the search of the rows of a table from the filter of a data view.
   *
   * @param filter the filter and the conditions of the view
   * @param tableName the table of the data source; its columns are "tableName.fieldKey"
   * @param fieldByKey the searchable field of a column key, null if the column can't be searched
   * @param searchEngine the search engine of the table
   * @return the search, or null if no condition can be searched
   */
  public static AndSearchExpression buildSearchPhraseExpression( DataViewConditions filter, String tableName, Function<String, ? extends Field<?>> fieldByKey,
                                                                 IndexSearchEngine<?> searchEngine )
  {
    return buildSearchPhraseExpression( filter, tableName, fieldByKey, searchEngine, Map.of() );
  }

  /**
   * Builds the search of the rows of a table from the filter of a data view. The alternatives of the filter
   * become an OR, the conditions of each an AND; the conditions of the view are added to the AND. A condition
   * on a joined table ("UserAdhoc.xyz") searches the joined data and this table's rows that refer to it.
   * Conditions on columns that can't be searched are left out (the report filters them).
   *
   * @param filter the filter and the conditions of the view
   * @param tableName the table of the data source; its columns are "tableName.fieldKey"
   * @param fieldByKey the searchable field of a column key, null if the column can't be searched
   * @param searchEngine the search engine of the table
   * @param joinTokenInfo the joined tables by name
   * @return the search, or null if no condition can be searched
   */
  public static AndSearchExpression buildSearchPhraseExpression( DataViewConditions filter, String tableName, Function<String, ? extends Field<?>> fieldByKey,
                                                                 IndexSearchEngine<?> searchEngine, Map<String, JoinTokenInfo> joinTokenInfo )
  {
    AndSearchExpression result = new AndSearchExpression();
    for( DataFilter.DataFilterEntry entry : filter.getConditionsFromView() )
    {
      SearchExpression expr = toSearch( entry, tableName, fieldByKey, joinTokenInfo );
      if( expr != null )
      {
        result.add( expr );
      }
    }
    OrSearchExpression alternatives = new OrSearchExpression();
    for( List<DataFilter.DataFilterEntry> entries : filter.getFilter().getFilterLists() )
    {
      AndSearchExpression and = new AndSearchExpression();
      for( DataFilter.DataFilterEntry entry : entries )
      {
        SearchExpression expr = toSearch( entry, tableName, fieldByKey, joinTokenInfo );
        if( expr == null )
        {
          // this alternative can't be searched as a whole, so the search must not narrow it
          and = null;
          break;
        }
        and.add( expr );
      }
      if( and == null )
      {
        alternatives = null;
        break;
      }
      if( !and.isEmpty() )
      {
        alternatives.add( and );
      }
    }
    if( alternatives != null && !alternatives.isEmpty() )
    {
      result.add( alternatives.size() == 1 ? alternatives.get( 0 ) : alternatives );
    }
    return result.isEmpty() ? null : result;
  }

  private static SearchExpression toSearch( DataFilter.DataFilterEntry entry, String tableName, Function<String, ? extends Field<?>> fieldByKey,
                                            Map<String, JoinTokenInfo> joinTokenInfo )
  {
    String column = entry.getColumnKey();
    int dot = column.indexOf( '.' );
    String table = dot < 0 ? tableName : column.substring( 0, dot );
    String key = dot < 0 ? column : column.substring( dot + 1 );
    if( table.equals( tableName ) )
    {
      return condition( fieldByKey.apply( key ), entry );
    }
    JoinTokenInfo join = joinTokenInfo.get( table );
    if( join == null )
    {
      return null;
    }
    SearchExpression sub = condition( join.fieldByKey.apply( key ), entry );
    if( sub == null )
    {
      return null;
    }
    return new JoinSearchCondition( join.joinFieldKey, join.searchEngine, new SearchCommand( sub ) );
  }

  private static SearchCondition condition( Field<?> field, DataFilter.DataFilterEntry entry )
  {
    if( field == null )
    {
      return null;
    }
    SearchTag tag = field.getSearchTag();
    if( tag == null )
    {
      return null;
    }
    String tagName = tag.getTag();
    String value = entry.getValue();
    switch( entry.getOperation() )
    {
      case equals:
        return new SearchCondition( tagName, SearchTermOperator.Equals, value );
      case notequals:
        return new SearchCondition( tagName, SearchTermOperator.Unequals, value );
      case lessthan:
        return new SearchCondition( tagName, SearchTermOperator.LT, value );
      case lessthanequals:
        return new SearchCondition( tagName, SearchTermOperator.LE, value );
      case greaterthan:
        return new SearchCondition( tagName, SearchTermOperator.GT, value );
      case greaterthanequals:
        return new SearchCondition( tagName, SearchTermOperator.GE, value );
      case inrange:
        return new SearchCondition( tagName, SearchTermOperator.BETWEEN, value, entry.getValue2() );
      case startswith:
        return new SearchCondition( tagName, SearchTermOperator.StartsWith, value );
      case contains:
        return new SearchCondition( tagName, SearchTermOperator.Contains, value );
      case notinrange:
        return new SearchCondition( tagName, SearchTermOperator.NOT_BETWEEN, value, entry.getValue2() );
      default:
        // endswith and the negated text comparisons have no search operator; the report filters them
        return null;
    }
  }
}
