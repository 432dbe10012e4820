/*
 * Exposes user master data to the report engine as one table named User, with one row per user and
 * per master-data field whose rendered value is not empty. getTableSourceData picks either the
 * single user given by the first prompt or the users found by a search. It then builds all rows
 * lazily on the first call to next() of the returned result set. Field values are turned into text
 * by a TakeoutDataRenderer chosen by each field's display type.
 */
package com.inet.helpdesk.usersandgroups.datasource;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.id.GUID;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.Datasource;
import com.inet.report.PromptField;
import com.inet.report.ReportException;
import com.inet.report.TableSource;
import com.inet.report.database.BaseDataFactory;
import com.inet.report.database.ColumnInfo;
import com.inet.report.database.SimpleResultSet;
import com.inet.report.database.TableData;
import com.inet.report.database.TableSourceInfo;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.usersandgroups.api.takeout.TakeoutDataRenderer;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * Provide user data as datasource for the reportengine.
 */
@InternalApi
public class UserDataSourceConfiguration extends BaseDataFactory
{

  @Override
  public boolean getReportDataPerInstance()
  {
    return true;
  }

  @Override
  @Nonnull
  public TableData getTableSourceData( @Nonnull TableSource ts ) throws ReportException
  {
    // Column names come from getColumns, keeping only entries whose type code is 3; getColumns
    // ignores its argument, so passing null is fine.
    List<String> columns = getColumns( null ).stream().filter( c -> c.getColumnType() == 3 ).map( ColumnInfo::getName ).collect( Collectors.toList() );
    Object userGuid = null;
    // Only the first prompt is used. A non-empty String is parsed into a GUID, and any other value
    // is kept as it is.
    List<PromptField> prompts = ts.getInputParameters();
    if( !prompts.isEmpty() )
    {
      PromptField field = prompts.get( 0 );
      userGuid = field.getValue();
      if( userGuid instanceof String && !((String)userGuid).isEmpty() )
      {
        userGuid = GUID.valueOf( (String)userGuid );
      }
    }

    //collecting User Data
    UserManager um = UserManager.getInstance();
    List<FieldDefinition> fieldDefinitions = DynamicExtensionManager.getInstance().get( FieldDefinition.class );
    // Only user field definitions in the user.masterdata group that have a field key are used.
    // They are sorted by ascending priority, so each user's rows appear in that order.
    List<UserFieldDefinition<?>> userFields = fieldDefinitions.stream()
        .filter( d -> d instanceof UserFieldDefinition && "user.masterdata".equals( d.getGroupKey() ) && d.getFieldKey() != null )
        .sorted( ( a, b ) -> Integer.compare( a.getPriority(), b.getPriority() ) )
        .map( d -> (UserFieldDefinition<?>)d )
        .collect( Collectors.toList() );
    Set<GUID> searchResult;
    // A GUID prompt limits the table to that one user. With no prompt, an empty string or another
    // type, a StartsWith search on useraccountid with an empty term supplies the user set instead.
    if( userGuid != null && userGuid instanceof GUID )
    {
      searchResult = Collections.singleton( (GUID)userGuid );
    }
    else
    {
      SearchCommand command = new SearchCommand( new SearchExpression[] { new SearchCondition( "useraccountid", SearchCondition.SearchTermOperator.StartsWith, "" ) } );
      searchResult = um.getSearchEngine().simpleSearch( command );
    }
    SimpleResultSet rs = new SimpleResultSet( columns.toArray( new String[columns.size()] ) )
    {
      private final Iterator<GUID> ids = searchResult.iterator();

      @Override
      public boolean next() throws SQLException
      {
        // Rows are built only once: after the first call has filled the row list, later calls just
        // advance the cursor. If no row was built, later calls find the iterator drained and only
        // delegate.
        if( getRowCount() > 0 )
        {
          return super.next();
        }
        // iterate over all objects
        while( ids.hasNext() )
        {
          // build row
          GUID userGUID = ids.next();
          UserAccount userAccount = um.getUserAccount( userGUID );
          // GUIDs that no longer resolve to an account produce no rows.
          if( userAccount == null )
          {
            continue;
          }
          for( UserFieldDefinition<?> d : userFields )
          {
            // Fields not available for this user are skipped entirely, so no row is added for
            // them.
            if( !d.isAvailable( userAccount ) )
            {
              continue;
            }
            FieldValue fieldValue = d.getFieldValue( userAccount );
            String value = getStringRendererForFieldValue( d.getDisplayType(), fieldValue );
            // The row layout follows getColumns: user GUID, label, field key, rendered value, and
            // null for the fifth column.
            Object[] rowData = new Object[] { userGUID.toString(), d.getLabel(), d.getFieldKey(), value, null };
            // Null or empty values are dropped. This also drops fields whose renderer lookup
            // failed, because that path returns an empty string.
            if( value != null && !value.isEmpty() )
            {
              getAllRows().add( rowData );
            }
          }
        }
        // Moves the cursor onto the first built row, or reports no data when no row was added.
        return super.next();
      }
    };
    return new TableData( rs );

  }

  /**
   * Looks up the renderer registered under the display type name. If the lookup throws
   * IllegalStateException, the error is logged and an empty string is returned, which the caller
   * then treats as having no value.
   */
  private static String getStringRendererForFieldValue( String type, FieldValue value )
  {
    TakeoutDataRenderer renderer = null;
    try
    {
      renderer = ServerPluginManager.getInstance().getSingleInstanceByName( TakeoutDataRenderer.class, type, true );
    }
    catch( IllegalStateException e )
    {
      InventoryServerPlugin.LOGGER.error( e );
      return "";
    }
    return renderer.render( value );
  }

  @Override
  @Nonnull
  public Map<String, TableSourceInfo> getTableSourceInfos( @Nonnull Datasource ds, String catalog ) throws ReportException
  {
    // Only a single table, User, is offered, whatever the data source or catalog.
    return Collections.singletonMap( "User", new TableSourceInfo( null, null, "User", 20 ) );
  }

  @Override
  @Nonnull
  public List<ColumnInfo> getColumns( @Nonnull TableSource ts ) throws ReportException
  {
    List<ColumnInfo> cols = new ArrayList<>();
    cols.add( new ColumnInfo( "UserGUID", 11 ) );
    cols.add( new ColumnInfo( "Label", 11 ) );
    cols.add( new ColumnInfo( "FieldKey", 11 ) );
    cols.add( new ColumnInfo( "Value", 11 ) );
    // A fifth column repeats the UserGUID name with extra type arguments, and the built rows
    // always fill it with null.
    cols.add( new ColumnInfo( "UserGUID", 11, 1, 12, 0 ) );
    return cols;
  }
}
