/*
 * Serves users' master-data fields as one reporting table named User, with one row for each user
 * and each available field. getTableSourceData takes an optional numeric user ID from the first
 * prompt. It resolves that ID to one account, or otherwise runs a search for accounts. It then
 * returns a result set that builds all its rows on the first call to next. Each value is turned
 * into text by a renderer looked up by the field's display type. getColumns defines the schema,
 * and its first five columns must stay in the same order as the row arrays built in next.
 */
package com.inet.helpdesk.plugins.inventory.server.reporting;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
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

@InternalApi
public class UserDataSourceConfiguration extends BaseDataFactory
{

  @Override
  public boolean getReportDataPerInstance()
  {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Nonnull
  public TableData getTableSourceData( @Nonnull TableSource ts ) throws ReportException
  {
    // only the value columns, not the parameter column
    List<String> columns = getColumns( null ).stream().filter( c -> c.getColumnType() == 3 ).map( c -> c.getName() ).collect( Collectors.toList() );
    // Stays null when the table has no input parameters, which sends control to the search branch
    // below.
    Object userID = null;
    List<PromptField> prompts = ts.getInputParameters();
    if (!prompts.isEmpty())
    {
      PromptField field = prompts.get(0);
      userID = field.getValue( );
    }
    UserManager um = UserManager.getInstance();

    List<FieldDefinition> fieldDefinitions = DynamicExtensionManager.getInstance().get(FieldDefinition.class);
    // Keeps only user field definitions of the user.masterdata group that have a field key, sorted
    // by ascending priority, so each user's rows follow that order; a definition with priority 1
    // comes before one with priority 5.
    List<UserFieldDefinition<?>> userFields = fieldDefinitions.stream()
                                                              .filter( d -> d instanceof UserFieldDefinition
                                                                            && "user.masterdata".equals( d.getGroupKey() )
                                                                            && d.getFieldKey() != null )
                                                              .sorted( (a,b) -> Integer.compare( a.getPriority(), b.getPriority() ) )
                                                              .map( d -> (UserFieldDefinition<?>)d )
                                                              .collect( Collectors.toList() );

    Set<GUID> searchResult;
    // A numeric prompt value selects exactly one account, or none if no account has that ID; any
    // other value, including null, falls back to a search on the useraccountid field.
    if (userID instanceof Number)
    {
      UserAccount userAccount = HDUsersAndGroups.getUserAccount( ((Number)userID).intValue() );
      if (userAccount != null)
        searchResult = Collections.singleton( userAccount.getID() );
      else
        searchResult = Collections.emptySet();
    } else
    {
      SearchCommand command = new SearchCommand( new SearchExpression[] { new SearchCondition( "useraccountid",
                                                                                              SearchCondition.SearchTermOperator.StartsWith,
                                                                                              "" ) } );
      searchResult = um.getSearchEngine().simpleSearch( command );
    }

    SimpleResultSet rs = new SimpleResultSet( columns.toArray( new String[columns.size()] ) )
    {
      // Created once per result set, so the IDs are consumed a single time.
      private final Iterator<GUID> ids = searchResult.iterator();

      @Override
      public boolean next() throws SQLException
      {
        // Rows are built lazily on the first call; once any exist, next only advances the cursor.
        // If the first call built no rows, later calls find the iterator drained and also just
        // delegate.
        if (getRowCount() > 0)
        {
          return super.next();
        }

        // A user with three available fields yields three rows that share the same UUID and user
        // ID but differ in label, key and value.
        while (ids.hasNext())
        {
          GUID userGUID = ids.next();
          UserAccount userAccount = um.getUserAccount( userGUID );
          if (userAccount == null)
          {
            continue;
          }
          for (UserFieldDefinition<?> d : userFields)
          {
            if (!d.isAvailable( userAccount ))
              continue;
            FieldValue fieldValue = d.getFieldValue( userAccount );
            String value = getStringRendererForFieldValue( d.getDisplayType(), fieldValue);
            // Indices 0 to 4 follow the order UserUUID, UserID, Label, FieldKey, Value in
            // getColumns.
            Object[] rowData = new Object[5]; // add here also row data for new series columns
            rowData[0] = userGUID.toString();
            rowData[1] = HDUsersAndGroups.getUserID( userAccount );
            rowData[2] = d.getLabel();
            rowData[3] = d.getFieldKey();
            rowData[4] = value;
            getAllRows().add( rowData );
          }
        }
        return super.next();
      }
    };
    return new TableData( rs );
  }

  @SuppressWarnings( "unchecked" )
  private static String getStringRendererForFieldValue( String type, FieldValue value )
  {
    TakeoutDataRenderer renderer = null;
    try
    {
      // The renderer is chosen by the field's display type; if the lookup throws
      // IllegalStateException, the error is logged and the value becomes an empty string.
      renderer = (TakeoutDataRenderer)ServerPluginManager.getInstance().getSingleInstanceByName( TakeoutDataRenderer.class, type, true );
    } catch (IllegalStateException e)
    {
      InventoryServerPlugin.LOGGER.error( e );
      return "";
    }
    return renderer.render( value );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Nonnull
  public Map<String, TableSourceInfo> getTableSourceInfos( @Nonnull Datasource ds, String catalog ) throws ReportException
  {
    // Exposes a single table named User, the one getTableSourceData fills.
    return Collections.singletonMap( "User", new TableSourceInfo( null, null, "User", 20 ) );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  @Nonnull
  public List<ColumnInfo> getColumns( @Nonnull TableSource ts ) throws ReportException
  {
    List<ColumnInfo> cols = new ArrayList<>();
    cols.add( new ColumnInfo( "UserUUID", 11 ) ); // 0
    cols.add( new ColumnInfo( "UserID", 6 ) ); // 1
    cols.add( new ColumnInfo( "Label", 11 ) ); // 2
    cols.add( new ColumnInfo( "FieldKey", 11 ) ); // 3
    cols.add( new ColumnInfo( "Value", 11 ) ); // 4
    // Added last so the value columns keep indices 0 to 4; it shares the name UserID with column
    // 1.
    ColumnInfo ci = new ColumnInfo( "UserID", 6, 1, 12, 0 ); // user ID prompt column
    cols.add( ci );
    return cols;
  }


}
