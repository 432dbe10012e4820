/*
 * Defines the "group_members" custom-reporting view, which lists users together with the groups
 * they belong to, using the HelpDeskUser data source. The selectable columns are read from the
 * UserAdhoc and UserGroups tables. A group label that clashes with an earlier label gets a
 * localized suffix. createDataView joins both tables through UserGroupMemberships, passes the
 * filter as a JSON search parameter on UserAdhoc and applies it as the selection formula. get
 * supplies the default columns, the grouping and a default group-type filter. getFilterSuggestions
 * offers values for filter inputs, taken either from a field's select options or from the user and
 * group search engines.
 */
package com.inet.helpdesk.core.reporting.server.dataview;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.error.ErrorCode;
import com.inet.field.fieldtypes.HasSelectOptions;
import com.inet.helpdesk.core.reporting.HDReporting;
import com.inet.helpdesk.core.reporting.server.datasource.ITicketDataSourceConfiguration;
import com.inet.helpdesk.core.reporting.server.datasource.UserDataSourceConfiguration;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.DatabaseTables;
import com.inet.report.Datasource;
import com.inet.report.Engine;
import com.inet.report.RDC;
import com.inet.report.ReportException;
import com.inet.report.TableSource;
import com.inet.report.adhoc.server.api.dataview.DataFilter;
import com.inet.report.adhoc.server.api.dataview.DataView;
import com.inet.report.adhoc.server.api.dataview.SimpleDataView;
import com.inet.report.adhoc.server.api.dataview.TemplateDataViewDefaults;
import com.inet.report.adhoc.server.api.renderer.GroupData;
import com.inet.report.adhoc.server.api.renderer.RendererPropertyKey;
import com.inet.report.adhoc.server.api.renderer.SortOrder;
import com.inet.report.adhoc.server.api.renderer.table.TableColumnData;
import com.inet.report.config.datasource.DataSourceConfiguration;
import com.inet.report.config.datasource.DataSourceConfigurationManager;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.DataFactory;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.group.GroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.SelectUserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Data view definition on group members usable in custom reporting
 *
 */
public class DataView_GroupMembers extends TemplateDataViewDefaultsHD
{

  @Override
  @Nonnull
  public String getExtensionName()
  {
    return "group_members";
  }

  @Nonnull
  @Override
  public List<TemplateDataViewDefaults.@Nonnull Column> getAvailableColumns()
  {
    // Fails with IllegalStateException before any engine is created; getFields repeats the same
    // check for callers such as createDataView.
    DataSourceConfiguration userSourceCfg = DataSourceConfigurationManager.getDataSource( "HelpDeskUser" );
    if( userSourceCfg == null )
    {
      throw new IllegalStateException( "Datasource HelpDeskUser is missing" );
    }

    try
    {
      // The empty engine only carries the table sources whose column lists getFields reads; a
      // ReportException is passed through ErrorCode.throwAny and rethrown as a RuntimeException.
      Engine engine = RDC.createEmptyEngine( "java" );
      return getFields( engine );
    }
    catch( ReportException ex )
    {
      throw (RuntimeException)ErrorCode.throwAny( ex );
    }
  }

  @Nullable
  @Override
  public <T> T get( @Nonnull RendererPropertyKey<T> key )
  {
    // Each branch casts its array or object to T unchecked, so it depends on the key's type
    // parameter matching what is built; keys other than the three handled here yield null.
    if( key == TABLE_COLUMNS )
    {
      List<TableColumnData> list = new ArrayList<>();
      // Username always comes first; location and room are added only when visible, giving one to
      // three columns, e.g. username plus the room column when only room is visible.
      list.add( new TableColumnData( "UserAdhoc.username" ) );

      if( HDReporting.userFieldIsVisible(HDUsersAndGroups.FIELD_LOCATION_ID) )
      {
        list.add(new TableColumnData("UserAdhoc." + HDUsersAndGroups.FIELD_LOCATION_ID.getKey()));
      }

      if( HDReporting.userFieldIsVisible(HDUsersAndGroups.FIELD_ROOM) )
      {
        list.add(new TableColumnData("UserAdhoc." + HDUsersAndGroups.FIELD_ROOM.getKey()));
      }
      //noinspection unchecked
      return (T)list.toArray( new TableColumnData[list.size()] );
    }
    // Groups rows by group name in ascending order, so members appear beneath each group.
    if( key == TABLE_GROUPS )
    {
      //noinspection unchecked
      return (T)new GroupData[]{
          new GroupData( "UserGroups.usergroupname", SortOrder.ASCENDING )
      };
    }
    if( key == FILTER_DEFINITION )
    {
      // The default is one filter list with one entry, comparing the group type to the resource
      // group type's display name, the same form the grouptype suggestions below offer.
      return (T)new DataFilter( List.of(
          List.of(new DataFilter.DataFilterEntry( "UserGroups.grouptype", DataFilter.Operation.equals, HDUsersAndGroups.GROUPTYPEDEF_RESOURCE.getDisplayName(), null ))
        ) );
    }
    return null;
  }

  @Override
  @Nonnull
  public DataView createDataView( @Nonnull Engine engine, @Nullable DataFilter filter )
  {
    // getFields must run first: it configures data source 0 and adds the UserAdhoc and UserGroups
    // table sources with their columns, which are then looked up by alias here.
    try
    {
      List<@Nonnull LocalizedKey> dataFields = (List)getFields( engine );
      DatabaseTables dbTables = engine.getDatabaseTables();
      Datasource userSource = dbTables.getDatasource( 0 );
      TableSource tblGroupMembers = userSource.createTableSource( "UserGroupMemberships" );
      TableSource tblUser = dbTables.getTablesource( "UserAdhoc" );
      TableSource tblGroups = dbTables.getTablesource( "UserGroups" );
      join( dbTables, tblUser, "userGUID", tblGroupMembers, "userGUID", 11 );
      // The group join takes a different option depending on the filter: 21 when any entry's
      // column starts with UserAdhoc, otherwise 23.
      join( dbTables, tblGroups, "usergroupid", tblGroupMembers, "usergroupid", 11,
          filterContainsUserFilters( filter ) ? 21 : 23 );

      // A null filter becomes an empty DataFilter, so the JSON and the search expression always
      // have a filter to work with; the view-condition list is always empty here.
      DataViewConditions dataViewConditions = new DataViewConditions( filter == null ? new DataFilter( List.of() ) : filter, List.of() );
      String json = new Json().toJson( dataViewConditions );
      UserDataSourceConfiguration.buildSearchExpressionFromFilter( dataViewConditions );
      // The serialized conditions reach the UserAdhoc table as its UserSearchPhrase input
      // parameter.
      HDReporting.setInputParameter( tblUser, "UserSearchPhrase", json );

      setSelectionFormula( engine, filter );

      return new SimpleDataView( dataFields, engine );
    }
    catch( ReportException ex )
    {
      throw (RuntimeException)ErrorCode.throwAny( ex );
    }
  }

  /**
   * Check if the filter contains conditions on user columns.
   *
   * @param filter the filter, null if missing
   * @return true if a condition on a user column exists
   */
  private boolean filterContainsUserFilters( @Nullable DataFilter filter )
  {
    // A null filter counts as having no user condition; the loops return on the first entry whose
    // column starts with UserAdhoc.
    if( filter == null )
    {
      return false;
    }
    for( List<DataFilter.DataFilterEntry> len : filter.getFilterLists() )
    {
      for( DataFilter.DataFilterEntry en : len )
      {
        if( en.getColumn().startsWith( "UserAdhoc" ) )
        {
          return true;
        }
      }
    }
    return false;
  }

  @Nonnull
  private List<TemplateDataViewDefaults.@Nonnull Column> getFields( @Nonnull Engine engine ) throws ReportException
  {
    // Besides collecting the fields, this binds datasource 0 of the given engine to the
    // HelpDeskUser configuration and creates the UserAdhoc and UserGroups table sources on it.
    DataSourceConfiguration userSourceCfg = DataSourceConfigurationManager.getDataSource( "HelpDeskUser" );
    if( userSourceCfg == null )
    {
      throw new IllegalStateException( "Datasource HelpDeskUser is missing" );
    }

    DatabaseTables dbTables = engine.getDatabaseTables();
    Datasource userSource = dbTables.getDatasource( 0 );
    userSource.setDataSourceConfiguration( userSourceCfg );

    List<TemplateDataViewDefaults.@Nonnull Column> dataFields = new ArrayList<>();

    DataFactory dataFactory = userSource.getDataFactory();
    TableSource ts = userSource.createTableSource( "UserAdhoc" );
    List<ColumnInfo> columns = dataFactory.getColumns( ts );
    // Columns are keyed as alias plus dot plus name, the form used by the defaults in get and by
    // the prefix checks on UserAdhoc and UserGroups.
    String alias = ts.getAlias() + '.';
    for( ColumnInfo col : columns )
    {
      String name = col.getName();
      int dataType = col.getDataType();
      // Every column is added to the table source, but only those whose column type is 3 are cast
      // to ColumnInfoWithLabel and offered as selectable fields.
      ts.addColumn( name, dataType );

      if( col.getColumnType() == 3 )
      {
        HDReporting.ColumnInfoWithLabel column = (HDReporting.ColumnInfoWithLabel)col;
        dataFields.add( new TemplateDataViewDefaults.Column( alias + name, column.getLabel(), dataType ) );
      }
    }


    DataFactory dataFactory1 = userSource.getDataFactory();
    TableSource ts1 = userSource.createTableSource( "UserGroups" );
    List<ColumnInfo> columns1 = dataFactory1.getColumns( ts1 );
    String alias1 = ts1.getAlias() + '.';
    for( ColumnInfo col : columns1 )
    {
      String name = col.getName();
      int dataType = col.getDataType();
      ts1.addColumn( name, dataType );

      if( col.getColumnType() == 3 )
      {
        HDReporting.ColumnInfoWithLabel column = (HDReporting.ColumnInfoWithLabel)col;
        String label = column.getLabel();
        // Group labels are compared against all fields collected so far, both the user fields and
        // the earlier group fields.
        label = duplicated( label, dataFields );
        dataFields.add( new TemplateDataViewDefaults.Column( alias1 + name, label, dataType ) );
      }
    }

    return dataFields;
  }

  private String duplicated( String label, List<TemplateDataViewDefaults.@Nonnull Column> dataFields )
  {
    // Uses exact, case-sensitive matching; e.g. a user field "Name" turns a group label "Name"
    // into "Name" plus the localized suffix. The suffixed label is not checked again.
    if( dataFields.stream().anyMatch( f -> f.getDisplayName().equals( label ) ) )
    {
      return label + " " + ITicketDataSourceConfiguration.MSG.getMsg( "suffix_duplicated_column_usergroup" );
    }
    return label;
  }

  @Nullable
  @Override
  public List<LocalizedKey> getFilterSuggestions( @Nonnull Engine engine, @Nonnull String filterColumn, @Nonnull String filterText )
  {
    // Dispatches on the column prefix; columns matching neither prefix get null.
    if( filterColumn.startsWith( "UserAdhoc" ) )
    {
      return getSuggestedValuesForUserColumn( filterColumn, filterText );
    }
    if( filterColumn.startsWith( "UserGroups" ) )
    {
      // Skipping the prefix length plus one also drops the dot, e.g. "UserGroups.grouptype" gives
      // the key "grouptype".
      String key = filterColumn.substring("UserGroups".length() + 1);
      GroupFieldDefinition<Object> def = UsersAndGroups.getUserGroupFieldDefinitionByKey( key );
      if( def != null &&  def instanceof HasSelectOptions)
      {
        if( filterText.isEmpty() )
        {
          filterText = null;
        }
        // The select options are returned in full; the typed text does not narrow them.
        return ((HasSelectOptions)def).getSelectOptions( false )
                                      .stream()
                                      .map( (o)->new LocalizedKey( o.getValue(), o.getLabel() ) )
                                      .collect( Collectors.toList() );
      }

      // no select GroupFieldDefinition so try to access the search engine - this can take some time!
      SearchTag searchTag = UserGroupManager.getInstance().getSearchEngine().getTag( key );
      // A key with no search tag falls through to the final null.
      if( searchTag != null ) {
        if (!searchTag.isSuggestedTag())
        {
          Iterator<String> valuesIterator = UserGroupManager.getInstance().getSearchEngine().createValuesIterator( searchTag, true );
          List<LocalizedKey> result = new ArrayList<>();
          // The cap of 50 counts matches only, so the iterator may be walked to its end when few
          // values match.
          while (result.size() < 50 && valuesIterator.hasNext()) {
            String next = valuesIterator.next();
            String val = next == null ? "" : next.toString();
            String display = val;

            // For grouptype the stored type name is shown as the display name of the first
            // GroupTypeDef with that name, and that display name also becomes the key, matching
            // the default filter in get.
            if (key.equals("grouptype")) {
              Optional<@Nonnull GroupTypeDef> first = ServerPluginManager.getInstance().get(GroupTypeDef.class).stream().filter(t -> t.getGroupType().getName().equals(val)).findFirst();
              if (first.isPresent()) {
                display = first.get().getDisplayName();
              }
            }

            // The prefix test is case-insensitive and runs on the raw value, not on the display
            // name.
            if (val.toLowerCase().startsWith( filterText.toLowerCase() )) {
              result.add( new LocalizedKey( display, display )  );
            }
          }
          return result;
        }
        // Suggested tags are queried with the term "tag display name:typed text", and each
        // suggestion key is turned into a string.
        String term = searchTag.getDisplayName() + ":" + filterText;
        return UserGroupManager.getInstance().getSearchEngine().getSuggestedValues( term, null ).stream().map( sv -> new LocalizedKey( String.valueOf( sv.getKey() ), sv.getDisplayName()))
                               .toList();
      }
    }
    return null;
  }

  /**
   * Serves UserAdhoc columns by stripping "UserAdhoc." to get the field key; keys with no field
   * definition yield null.
   */
  public static List<LocalizedKey> getSuggestedValuesForUserColumn( String filterColumn, String filterText )
  {
    String key = filterColumn.substring( "UserAdhoc".length() + 1 );
    UserFieldDefinition<Object> def = UsersAndGroups.getUserFieldDefinitionByKey( key );
    if( def != null )
    {
      if( def instanceof SelectUserFieldDefinition)
      {
        if( filterText.isEmpty() )
        {
          filterText = null;
        }
        // Select fields return their options for the typed text, or null when the text is empty,
        // with the arguments 0 and 50.
        return HDReporting.selectOptionsToLocalizedKeys( ((SelectUserFieldDefinition)def).getOptions( null, filterText, 0, 50).getOptions() );
      }
      // no select UserFieldDefinition so try to access the search engine - this can take some time!
      else
      {
        String term = def.getLabel() + ":" + filterText;
        // When the field's search tag is not a suggested tag, indexed values are walked as for
        // groups: case-insensitive prefix match, at most 50 matches, with the value used as both
        // key and label.
        if (!UsersAndGroups.getFieldByKey( key ).getSearchTag().isSuggestedTag())
        {
          Iterator<String> valuesIterator = UserManager.getInstance().getSearchEngine().createValuesIterator( UsersAndGroups.getFieldByKey( key ).getSearchTag(), true );
          List<LocalizedKey> result = new ArrayList<>();
          while (result.size() < 50 && valuesIterator.hasNext()) {
            String next = valuesIterator.next();
            String val = next == null ? "" : next.toString();
            if (val.toLowerCase().startsWith( filterText.toLowerCase() )) {
              result.add( new LocalizedKey( val, val )  );
            }
          }
          return result;
        }
        // Otherwise the term "field label:typed text" is sent to the user search engine for
        // suggestions.
        return UserManager.getInstance().getSearchEngine().getSuggestedValues( term, null).stream()
                              .map(sv ->
                              {
                                String svKey = sv.getKey();
                                // A "value:" prefix is stripped from the key, e.g. "value:Berlin"
                                // becomes "Berlin"; other keys are kept as they are.
                                if( svKey.startsWith( "value:" ) )
                                {
                                  svKey = svKey.substring( "value:".length() );
                                }
                                return new LocalizedKey( svKey, sv.getDisplayName());
                              })
                              .toList();
      }
    }
    return null;
  }

}
