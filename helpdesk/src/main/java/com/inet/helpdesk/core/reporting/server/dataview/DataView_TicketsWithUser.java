/*
 * Builds an ad hoc reporting data view that joins the ticket table source "TicketAdhoc" to the
 * user table source "UserAdhoc", linking the ticket's ticketownerid to the user's userGUID.
 * getFields registers every column of both data sources on an engine and returns the labeled ones.
 * createDataView calls getFields on the engine it is given, adds the join, passes the filter as a
 * JSON input parameter to both table sources and then calls setSelectionFormula. Subclasses add
 * their own conditions through getTemplateSpecificConditions. Default columns, default sorting and
 * filter value suggestions depend on which ticket and user fields are available.
 */
package com.inet.helpdesk.core.reporting.server.dataview;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.error.ErrorCode;
import com.inet.field.SelectOption;
import com.inet.helpdesk.core.reporting.HDReporting;
import com.inet.helpdesk.core.reporting.server.datasource.ITicketDataSourceConfiguration;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.SelectEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.report.DatabaseField;
import com.inet.report.DatabaseTables;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.Field;
import com.inet.report.FieldElement;
import com.inet.report.Fields;
import com.inet.report.FormulaField;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.TableSource;
import com.inet.helpdesk.core.reporting.server.dataview.DataViewConditions;
import com.inet.helpdesk.core.reporting.server.datasource.UserDataSourceConfiguration;
import com.inet.report.adhoc.server.api.dataview.DataFilter;
import com.inet.report.adhoc.server.api.dataview.DataView;
import com.inet.report.adhoc.server.api.dataview.SimpleDataView;
import com.inet.report.adhoc.server.api.dataview.TemplateDataViewDefaults;
import com.inet.report.adhoc.server.api.renderer.AbstractFormatableColumn;
import com.inet.report.adhoc.server.api.renderer.GroupData;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.api.renderer.table.TableColumnData;
import com.inet.report.adhoc.server.api.renderer.table.TableSortingData;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.DataFactory;
import com.inet.search.SearchTag;
import com.inet.search.SuggestedValue;
import com.inet.search.SuggestedValuesFilter;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchExpression;
import com.inet.search.command.TokenMatcher;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Class to create initial data for a dataview with a join on tickets and a joined user table
 */
public abstract class DataView_TicketsWithUser extends TemplateDataViewDefaultsHD
{
  
  /**
   * Full column name matched in applySpecialFormat; the "TicketAdhoc." prefix is the alias of the
   * ticket table source created in getFields.
   */
  private static final String COLUMN_TICKET_TEXT_FULL = "TicketAdhoc.ticketText";
  /**
   * Full priority column name, which getSortField maps to the priorityidValue column.
   */
  private static final String COLUMN_PRIO_FULL        = "TicketAdhoc.priorityid";
  
  /**
   * Returns the columns available for an empty template
   */
  @Nonnull
  public List<TemplateDataViewDefaults.@Nonnull Column> getAvailableColumns()
  {
    // This only checks that the ticket data source exists; getFields fetches and checks it again,
    // together with the user data source.
    DataSourceConfiguration configuration = DataSourceConfigurationManager.getDataSource("HelpDeskTickets");
    if( configuration == null )
      throw new IllegalStateException( "Datasource HelpDeskTickets is missing" );
    
    try
    {
      // The engine exists only so that getFields can register the table sources on it; only the
      // returned column list is kept.
      Engine engine = RDC.createEmptyEngine( "java" );
      return getFields( engine );
    }
    catch( ReportException ex )
    {
      // The result of ErrorCode.throwAny is cast to RuntimeException so it can be thrown from a
      // method that declares no checked exceptions.
      throw (RuntimeException)ErrorCode.throwAny( ex );
    }
  }
  
  /**
   * Each supported key gets its preselected list converted to an array of that key's element type.
   * Any other key returns null. The unchecked casts rely on each key's type parameter matching the
   * array or filter type returned for it.
   */
  public <T> @Nullable T get( @Nonnull RendererPropertyKey<T> key )
  {
    if( key == TABLE_COLUMNS )
      return (@Nullable T)getPreselectedColumns().toArray( new TableColumnData[0] );
    else if( key == TABLE_SORTING )
      return (@Nullable T)getPreselectedSorting().toArray( new TableSortingData[0] );
    else if( key == TABLE_GROUPS )
      return (@Nullable T)getPreselectedGrouping().toArray( new GroupData[0] );
    else if( key == FILTER_DEFINITION )
      return (@Nullable T)getPreselectedFilter();
    else
      return null;
  }
  
  /**
   * No grouping by default; subclasses may override.
   */
  protected @Nonnull List<@Nonnull GroupData> getPreselectedGrouping()
  {
    return List.of();
  }
  
  /**
   * A key without a field definition counts as visible; only known fields are checked with
   * isAvailable.
   */
  protected static boolean ticketFieldIsVisible( String column )
  {
    TicketFieldDefinition def = Tickets.getFieldDefinitionByKey( column );
    if( def == null )
      return true;
    return def.isAvailable();
  }
  
  /**
   * Create the initial fields to be selected in an empty template
   */
  protected @Nonnull List<@Nonnull TableColumnData> getPreselectedColumns()
  {
    // Columns are added in a fixed order: ticket id, inquiry date, subject, category, owner, then
    // user email, and each hidden field is skipped. For example, if only the subject is
    // unavailable, the list holds five columns.
    List<@Nonnull TableColumnData> list = new ArrayList<>();
    if( ticketFieldIsVisible( Tickets.ATTRIBUTE_TICKET_ID.getKey() ) )
      list.add( new TableColumnData( "TicketAdhoc." +
          Tickets.ATTRIBUTE_TICKET_ID.getKey(), AbstractFormatableColumn.ValueFormat.NUMBER_FORMAT_INTEGER, List.of() ) );
    if( ticketFieldIsVisible( Tickets.ATTRIBUTE_INQUIRY_DATE.getKey() ) )
      list.add( new TableColumnData( "TicketAdhoc." +
          Tickets.ATTRIBUTE_INQUIRY_DATE.getKey(), AbstractFormatableColumn.ValueFormat.DATE_FORMAT_MEDIUM, List.of() ) );
    if( ticketFieldIsVisible( Tickets.FIELD_SUBJECT.getKey() ) )
      list.add( new TableColumnData( "TicketAdhoc." +
          Tickets.FIELD_SUBJECT.getKey() ) );
    if( ticketFieldIsVisible( Tickets.FIELD_CATEGORY_ID.getKey() ) )
      list.add( new TableColumnData( "TicketAdhoc." +
          Tickets.FIELD_CATEGORY_ID.getKey() ) );
    if( ticketFieldIsVisible( Tickets.FIELD_OWNER_GUID.getKey() ) )
      list.add( new TableColumnData( "TicketAdhoc." +
          Tickets.FIELD_OWNER_GUID.getKey() ) );
    // The email column belongs to the user table, so its visibility is checked through the user
    // field rule instead of ticketFieldIsVisible.
    if( HDReporting.userFieldIsVisible( (UserField)UsersAndGroups.FIELD_EMAIL ) )
      list.add( new TableColumnData( "UserAdhoc." +
          UsersAndGroups.FIELD_EMAIL.getKey() ) );
    return list;
  }
  
  @Override
  public @Nullable DataFilter getPreselectedFilter()
  {
    // Templates start without a filter unless a subclass overrides this.
    return null;
  }
  
  /**
   * Create the initial sorting of an empty template
   */
  protected @Nonnull List<@Nonnull TableSortingData> getPreselectedSorting()
  {
    // Sorting is on the ticket id only; the list stays empty if that field is hidden.
    List<@Nonnull TableSortingData> list = new ArrayList<>();
    if( ticketFieldIsVisible( Tickets.ATTRIBUTE_TICKET_ID.getKey() ) )
      list.add( new TableSortingData( "TicketAdhoc." +
          Tickets.ATTRIBUTE_TICKET_ID.getKey(), true ) );
    return list;
  }
  
  /**
   * Create the initial tables and fields to be selected in an LiveReport-Engine of an empty template
   */
  protected @Nonnull List<TemplateDataViewDefaults.@Nonnull Column> getFields( @Nonnull Engine engine ) throws ReportException
  {
    // Both data sources must exist; if either is missing, an IllegalStateException is thrown
    // before the engine is changed.
    DataSourceConfiguration ticketSourceCfg = DataSourceConfigurationManager.getDataSource( "HelpDeskTickets" );
    if( ticketSourceCfg == null )
      throw new IllegalStateException( "Datasource HelpDeskTickets is missing" );
    DataSourceConfiguration userSourceCfg = DataSourceConfigurationManager.getDataSource( "Users" );
    if( userSourceCfg == null )
      throw new IllegalStateException( "Datasource Users is missing" );
    
    DatabaseTables dbTables = engine.getDatabaseTables();
    // The engine's first datasource is reused for tickets, and a second one is created for users.
    Datasource tsDS = dbTables.getDatasource( 0 );
    tsDS.setDataSourceConfiguration( ticketSourceCfg );
    Datasource usTableDS = dbTables.createDatasource( "" );
    usTableDS.setDataSourceConfiguration( userSourceCfg );
    
    List<TemplateDataViewDefaults.@Nonnull Column> dataFields = new ArrayList<>();
    
    DataFactory dataFactory = tsDS.getDataFactory();
    // The table source alias becomes the column prefix, e.g. "TicketAdhoc.subject"; the same
    // prefix strings are used in the preselected columns, the user filter check and the filter
    // suggestions.
    TableSource ts = tsDS.createTableSource( "TicketAdhoc" );
    List<ColumnInfo> columns = dataFactory.getColumns( ts );
    String alias = ts.getAlias() + ".";
    for( ColumnInfo col : columns )
    {
      String name = col.getName();
      int dataType = col.getDataType();
      // Every column is registered, even the ones left out of the returned list, so the join
      // (ticketownerid), the text formula (ticketTextIsHtml) and the sort mapping
      // (priorityidValue) can refer to them.
      ts.addColumn( name, dataType );
      switch( name )
      {
        // These three columns serve the join, the formatting and the sorting, and are not offered
        // as selectable columns.
        case "ticketTextIsHtml":
        case "ticketownerid":
        case "priorityidValue":
          break;
        default:
          // Only columns of type 3 are offered; the cast relies on such columns carrying a label.
          if( col.getColumnType() == 3 )
          {
            HDReporting.ColumnInfoWithLabel column = (HDReporting.ColumnInfoWithLabel)col;
            dataFields.add( new TemplateDataViewDefaults.Column( alias + name, column.getLabel(), dataType ) );
          }
          break;
      }
    }
    
    // User columns are handled like ticket columns, but none are excluded.
    DataFactory dataFactory2 = usTableDS.getDataFactory();
    TableSource us_TS = usTableDS.createTableSource( "UserAdhoc" );
    List<ColumnInfo> columns2 = dataFactory2.getColumns( us_TS );
    String alias2 = us_TS.getAlias() + ".";
    for( ColumnInfo col : columns2 )
    {
      String name = col.getName();
      int dataType = col.getDataType();
      us_TS.addColumn( name, dataType );
      if( col.getColumnType() == 3 )
      {
        HDReporting.ColumnInfoWithLabel column = (HDReporting.ColumnInfoWithLabel)col;
        dataFields.add( new TemplateDataViewDefaults.Column( alias2 + name, column.getLabel(), dataType ) );
      }
    }
    
    return dataFields;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull DataView createDataView( @Nonnull Engine engine, @Nullable DataFilter filter )
  {
    try
    {
      // getFields also creates both table sources on this engine, so the lookups below depend on
      // it running first.
      List<@Nonnull LocalizedKey> dataFields = (List)getFields( engine );
      
      DatabaseTables dbTables = engine.getDatabaseTables();
      TableSource fromTS = dbTables.getTablesource( "TicketAdhoc" );
      DatabaseField fromField = fromTS.getDatabaseField( "ticketownerid" );
      TableSource toTS = dbTables.getTablesource( "UserAdhoc" );
      DatabaseField toField = toTS.getDatabaseField( "userGUID" );
      // The join type constant differs depending on whether the filter holds an active user-column
      // condition.
      if( filterContainsUserFilters( filter ) )
        dbTables.addJoin( fromTS, fromField, toTS, toField, 21, 1 );
      else
        dbTables.addJoin( fromTS, fromField, toTS, toField, 23, 1 );
      
      // Create the sql parameter for the table-source: set InputParameter to same value
      setSearchPhrasePrompt( engine, filter );
      
      // Runs after the input parameters have been set on both table sources.
      setSelectionFormula( engine, filter );
      
      return new SimpleDataView( dataFields, engine );
    }
    catch( ReportException ex )
    {
      throw (RuntimeException)ErrorCode.throwAny( ex );
    }
  }
  
  /**
   * Returns at the first entry whose column starts with "UserAdhoc"; later user entries are not
   * examined. Positive operations count only when a value is given, negated ones only when the
   * value is empty, and all other operations always count. For example, "contains" with an empty
   * value gives false, while "notequals" with an empty value gives true.
   */
  private boolean filterContainsUserFilters( @Nullable DataFilter filter )
  {
    if( filter == null )
      return false;
    for( List<DataFilter.DataFilterEntry> filterList : filter.getFilterLists() )
    {
      for( DataFilter.DataFilterEntry entry : filterList )
      {
        if( entry.getColumnKey().startsWith( "UserAdhoc" ) )
        {
          switch( entry.getOperation() )
          {
            case equals:
            case contains:
            case endswith:
            case greaterthan:
            case greaterthanequals:
            case inrange:
            case lessthan:
            case lessthanequals:
            case startswith:
              return !StringFunctions.isEmpty( entry.getValue() );
            case notcontains:
            case notequals:
            case notendswith:
            case notinrange:
            case notstartswith:
              return StringFunctions.isEmpty( entry.getValue() );
            default:
              return true;
          }
        }
      }
    }
    return false;
  }
  
  private void setSearchPhrasePrompt( @Nonnull Engine engine, @Nullable DataFilter filter ) throws ReportException
  {
    // A null filter becomes an empty DataFilter. Otherwise a JSON round trip produces a separate
    // object, so removing conditions from the original leaves this one unchanged.
    @Nonnull
    DataFilter filterForIndex = filter == null
        ? new DataFilter( new ArrayList<>() )
        : new Json().fromJson( new Json().toJson( filter ), DataFilter.class );

    if( filter != null )
    {
      // Remove the conditions handled by the index searches from the original filter; filterForIndex keeps a copy of all conditions
      DataViewConditions wrapperToRemoveConditionsUsedByIndex = new DataViewConditions( filter, List.of() );
      ITicketDataSourceConfiguration.buildSearchPhraseForTicketTable( wrapperToRemoveConditionsUsedByIndex, "TicketAdhoc",
          HDReporting.joinTokenInfoForTicketTable() );
    
      // Build the phrase for the user table after the ticket table
      UserDataSourceConfiguration.buildSearchExpressionFromFilter( wrapperToRemoveConditionsUsedByIndex );
    }
    
    // Subclass conditions are combined with the full copy of the user's filter.
    List<DataFilter.DataFilterEntry> templateSpecificConditions = getTemplateSpecificConditions();
    DataViewConditions dataViewConditions = new DataViewConditions( filterForIndex, templateSpecificConditions );
    // The same JSON string is given to both table sources, under different parameter names.
    String json = new Json().toJson( dataViewConditions );
    
    // Pass the filter conditions to both table sources as input parameter
    TableSource ticketSource = engine.getDatabaseTables().getTablesource( "TicketAdhoc" );
    HDReporting.setInputParameter( ticketSource, "TicketSearchPhrase", json );
    TableSource userSource = engine.getDatabaseTables().getTablesource( "UserAdhoc" );
    HDReporting.setInputParameter( userSource, "UserSearchPhrase", json );
  }
  
  /**
   * Supplies fixed conditions that every data view of the subclass adds to the user's filter.
   */
  protected abstract List<DataFilter.DataFilterEntry> getTemplateSpecificConditions();
  
  /**
   * Only the full ticket text column is affected. Whether its text is read as HTML is decided per
   * row from ticketTextIsHtml. Each call adds two new formula fields to the engine.
   */
  public void applySpecialFormat( @Nonnull FieldElement el ) throws ReportException
  {
    Field field = el.getField();
    if( COLUMN_TICKET_TEXT_FULL.equals( field.getName() ) )
    {
      Fields fields = el.getEngine().getFields();
      FormulaField formula = fields.addFormulaField( "", "IIF( {TicketAdhoc.ticketTextIsHtml}, "+
          "advancedHtmlText, uninterpretedText )", 3 );
      el.setTextInterpretationFormula( formula );
      formula = fields.addFormulaField( "", "getUrlPrefixString();", 3 );
      el.setBaseUrlFormula( formula );
    }
  }
  
  @Override
  public @Nullable String getSortField ( @Nonnull String name )
  {
    // Only the priority column has a separate sort column; null is returned for every other name.
    switch( name )
    {
      case COLUMN_PRIO_FULL:
        return "TicketAdhoc.priorityidValue";
    }
    return null;
  }
  
  /**
   * getFilterSuggestions for tickets and users
   *
   * @param engine unused yet
   * @param filterColumn column to create the value suggestions for
   * @param filterText entered value to search in the db
   *
   * @return a list with values from filter column matching the filterText
   */
  @Override
  public @Nullable List<LocalizedKey> getFilterSuggestions( @Nonnull Engine engine, @Nonnull String filterColumn, @Nonnull String filterText )
  {
    // Strips the prefix and the dot, e.g. "TicketAdhoc.subject" becomes "subject".
    if( filterColumn.startsWith( "TicketAdhoc" ) )
    {
      String key = filterColumn.substring( "TicketAdhoc".length()+1 );
      return getFilterSuggestionsForTickets(key, filterText);
    }

    if( filterColumn.startsWith( "UserAdhoc" ) )
      return DataView_GroupMembers.getSuggestedValuesForUserColumn( filterColumn, filterText );
    return List.of();
  }

  public static List<LocalizedKey> getFilterSuggestionsForTickets(String key, String filterText)
  {
    // Unknown or unavailable fields give an empty list.
    TicketFieldDefinition def = Tickets.getFieldDefinitionByKey( key );
    if( def != null && def.isAvailable() )
    {
      FieldEditDefinition editDefinition = def.getEditDefinition();
      // Fields without select options are answered from the ticket search index; select fields are
      // handled after this block.
      if( !( editDefinition instanceof SelectEditDefinition ) )
      {
        // Search term in the form label:text, e.g. "Subject:net"; trim removes surrounding blanks
        // when the text is empty or padded.
        String term = def.getLabel() + ":" + filterText;
        term = term.trim();
        if( def.getFieldKey().equals(Tickets.FIELD_OWNER_GUID.getKey()) )
        {
          // Owner suggestions are searched through the user display-name tag, with the field label
          // in brackets.
          String displayName = UserManager.getInstance().getSearchEngine().getTag( "useraccountdisplayname" ).getDisplayName();
          term = displayName + "-(" + def.getLabel() + "):" + filterText;
        }
        else
        {
          TicketField<Object> ticketField = Tickets.getFieldByKey( key );
          // For tags that are not suggested tags, raw index values are scanned and up to 50 are
          // kept whose lowercase form starts with the lowercase filter text, e.g. "Ab" matches
          // "abc".
          if(ticketField != null && !ticketField.getSearchTag().isSuggestedTag() )
          {
            Iterator<String> valuesIterator = TicketManager.getReader().getSearchEngine().createValuesIterator(ticketField.getSearchTag(),true);
            List<LocalizedKey> result = new ArrayList<>();
            while(result.size() < 50 && valuesIterator.hasNext())
            {
              String next = valuesIterator.next();
              // A null index value becomes an empty string, which only an empty filter text
              // matches.
              String val = next == null?"":next.toString();
              if(!val.toLowerCase().startsWith( filterText.toLowerCase() ))
                continue;
              result.add( new LocalizedKey( val, val ) );
            }
            return result;
          }
        }
        IndexSearchEngine<Integer> searchEngine = TicketManager.getReader().getSearchEngine();
        // The supporter flag and the account are read once on the calling thread and captured by
        // the filter below.
        boolean isSupporter = HDUsersAndGroups.isSupporter();
        GUID accountId = UserManager.getInstance().getCurrentUserAccountID();
        SuggestedValuesFilter<Integer> filter = new SuggestedValuesFilter<Integer>()
        {
          @Override
          public Collection<SearchTag> getSearchTags()
          {
            // Tags are limited to the keys of fields the user can see, plus itilLinks when the
            // ITIL id is visible, plus attachment names and bundle slaves for supporters.
            Set<String> fieldIdsVisible = Tickets.getFieldsVisibleForUser().stream().map( TicketFieldDefinition::getKey )
                .collect( Collectors.toCollection( HashSet::new ) );
            if(fieldIdsVisible.contains(Tickets.FIELD_ITIL_ID.getKey() ))
              fieldIdsVisible.add("itilLinks");
            if(isSupporter)
            {
              fieldIdsVisible.add("attachmentnames");
              fieldIdsVisible.add("bundleslave");
            }
            Set<SearchTag> tags = searchEngine.getTags();
            tags = tags.stream().filter( tag -> fieldIdsVisible.contains(tag.getTag())).collect( Collectors.toSet());
            return tags;
          }

          @Override
          public Collection<TokenMatcher<Integer>> getTokenMatchers()
          {
            if(isSupporter)
              return null;
            return Collections.emptySet();
          }

          @Override
          public @Nonnull Predicate<Integer> getCondition()
          {
            return new Predicate<Integer>()
            {

              // The set of visible tickets is computed on the first test and cached. If no global
              // search expression exists, canSeeAll is set so that every later test passes without
              // a search.
              private boolean canSeeAll = false;
              private Collection<Integer> tickets;

              @Override
              public boolean test( Integer t )
              {
                if( canSeeAll )
                  return true;
                if( tickets == null )
                {
                  SearchExpression globalSearchExpressionForAllVisibleTickets = TicketManager.getReader().getGlobalSearchExpressionForAllVisibleTickets(
                      accountId, ClientLocale.getThreadLocale() );
                  if( globalSearchExpressionForAllVisibleTickets == null )
                  {
                    canSeeAll = true;
                    return true;
                  }
                  tickets = searchEngine.simpleSearch( new SearchCommand( globalSearchExpressionForAllVisibleTickets ) );
                }
                return tickets.contains( t );
              }
            };
          }

          @Override
          public int getMaxValues()
          {
            // At most 100 suggestions are requested from the search engine.
            return 100;
          }
        };
        List<SuggestedValue> suggestions = searchEngine.getSuggestedValues( term, filter );
        // The suggestion's display name is used as both key and label.
        return suggestions.stream().map( sv -> new LocalizedKey( sv.getDisplayName(), sv.getDisplayName() ) ).toList();
      }
      
      // An empty text becomes null before the select options are queried.
      if( filterText.isEmpty() )
        filterText = null;
      List<SelectOption> options = ((SelectEditDefinition)editDefinition).getSelectOptions( List.of(), filterText, 100, 0 ).getOptions();
      return HDReporting.selectOptionsToLocalizedKeys( options, key );
    }
    
    return List.of();
  }
  
}
