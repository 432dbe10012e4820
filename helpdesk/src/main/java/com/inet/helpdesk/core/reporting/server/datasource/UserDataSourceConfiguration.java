/*
 * Serves four in-memory reporting tables about users and user groups, filled from the user and
 * group managers. User has one row per non-empty master-data field of a user, UserAdhoc one row
 * per user, UserGroups one row per group, and UserGroupMemberships one row per member of a group.
 * getTableSourceInfos names the tables, and getColumns, backed by getColumnPairs, describes their
 * columns. getTableSourceData first collects a set of user or group GUIDs for the requested table,
 * then returns a SimpleResultSet subclass that turns those GUIDs into rows as the report calls
 * next(). Each row array is filled in the column order that getColumnPairs builds, so both must
 * change together.
 */
package com.inet.helpdesk.core.reporting.server.datasource;

import com.inet.annotations.InternalApi;
import com.inet.field.Field;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.reporting.HDReporting;
import com.inet.helpdesk.core.reporting.server.dataview.DataViewConditions;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.SystemPermissionChecker;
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
import com.inet.report.i18n.ReportErrorCode;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.takeout.TakeoutDataRenderer;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.GroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * A {@link BaseDataFactory} that provides the user and user group tables for reporting.
 */
@InternalApi
public class UserDataSourceConfiguration extends BaseDataFactory {

    /**
     * <code>"UserSearchPhrase"</code>
     */
    public static final String PROMPT_USER_SEARCH_CONDITIONS = "UserSearchPhrase";

    /**
     * <code>"User"</code>
     */
    private static final String TABLE_NAME_USER              = "User";

    /**
     * <code>"UserAdhoc"</code>
     */
    public static final String TABLE_NAME_USER_ADHOC         = "UserAdhoc";

    /**
     * <code>"UserGroups"</code>
     */
    public static final String TABLE_NAME_USER_GROUPS        = "UserGroups";

    /**
     * <code>"UserGroupMemberships"</code>
     */
    public static final String TABLE_NAME_USER_GROUP_MEMBERSHIPS        = "UserGroupMemberships";

    /**
     * <code>"username"</code>
     */
    public static final String COLUMN_USER_NAME = "username";

    /**
     * <code>"userId"</code>
     */
    public static final String COLUMN_USER_ID   = "userId";

    /**
     * <code>"userGUID"</code>
     */
    public static final String COLUMN_USER_GUID = "userGUID";

    /**
     * <code>"usergroupid"</code>
     */
    public static final String COLUMN_USERGROUP_ID   = "usergroupid";

    /**
     * <code>"usergroupname"</code>
     */
    public static final String COLUMN_USERGROUP_NAME = "usergroupname";

    /**
     * <code>"grouptype"</code>
     */
    public static final String COLUMN_USERGROUP_TYPE = "grouptype";

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean getReportDataPerInstance() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public TableData getTableSourceData(@Nonnull TableSource ts) throws ReportException {
        // Input parameters of the table; for User the first one, when present, selects a single
        // user.
        List<PromptField> prompts = ts.getInputParameters();
        Set<GUID> searchResult;
        // Each case only fills searchResult with the GUIDs to report; several cases fall through
        // on purpose, so the order of the cases matters.
        switch (ts.getDatabaseIdentifier()) {
            case TABLE_NAME_USER:
                // User with an input parameter reports just that user; without one it falls
                // through to UserAdhoc and reports every user the search returns.
                if(!prompts.isEmpty()) {
                    PromptField field = prompts.get(0);
                    Object guidValue = field.getValue();
                    // The parameter value may arrive as a String, which is parsed, or already as a
                    // GUID; a value of any other type makes the cast throw a ClassCastException.
                    GUID userGuid = guidValue instanceof String ? GUID.valueOf( (String)guidValue ) : (GUID) guidValue;
                    searchResult = Collections.singleton( userGuid );
                    break;
                }
            // Reached directly for UserAdhoc and by fall-through for User without parameters; the
            // searches below run through searchAsUser.
            case TABLE_NAME_USER_ADHOC:
                // Unlike the User case, the phrase prompt is found by its name, not by its
                // position.
                Optional<PromptField> promptField = ts.getInputParameters().stream()
                        .filter( f -> f.getName().equals( PROMPT_USER_SEARCH_CONDITIONS ) )
                        .findFirst();

                UserManager um = UserManager.getInstance();
                if (promptField.isPresent()) {
                    Object value = promptField.get().getValue();
                    // A non-String value makes this cast throw; null or empty text skips the
                    // filter and falls back to listing all users below.
                    String json = (String)value;
                    if (!StringFunctions.isEmpty( json )) {
                        // The JSON is read as DataViewConditions and turned into an AND search
                        // expression over user fields, see buildSearchExpressionFromFilter.
                        DataViewConditions filter = new Json().fromJson( json, DataViewConditions.class );
                        AndSearchExpression expression = buildSearchExpressionFromFilter( filter );
                        SearchCommand command2 = new SearchCommand( expression );
                        // Results are capped at 10000 users, and users beyond the cap do not
                        // appear in the table.
                        command2.setResultLimit( 10000 );
                        searchResult = um.searchAsUser( command2 ).getEntries().stream().map( e -> (GUID)e.getId() ).collect( Collectors.toSet() );
                        break;
                    }
                }
                // With no usable phrase, an unconditioned search returns users up to the same
                // 10000 cap.
                SearchCommand command = new SearchCommand();
                command.setResultLimit( 10000 );
                searchResult = um.searchAsUser( command ).getEntries().stream().map( e -> (GUID)e.getId() ).collect( Collectors.toSet() );
                break;
            // Membership rows need the users-and-groups admin permission; without it the table is
            // empty, and with it control falls through to the group search.
            case TABLE_NAME_USER_GROUP_MEMBERSHIPS:
                if (!SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER_ADMIN )) {
                    searchResult = Set.of();
                    break;
                }
            case TABLE_NAME_USER_GROUPS:
                // A StartsWith condition on an empty group name matches every group name, so this
                // lists all groups; no result limit is set here.
                SearchCommand command2 = new SearchCommand( new SearchCondition( "groupname", SearchCondition.SearchTermOperator.StartsWith, "" ) );
                searchResult = UserGroupManager.getInstance().getSearchEngine().simpleSearch( command2 );
                break;
            default:
                // Unknown table identifiers are rejected here, before any rows are built.
                throw new UnsupportedOperationException( ts.getDatabaseIdentifier() );
        }
        if( ts.getDatabaseIdentifier().equals( TABLE_NAME_USER ) ) {
            UserManager um = UserManager.getInstance();
            // The result set's column names are the names of the table columns whose column type
            // is 3.
            List<String> columns = getColumns( ts ).stream().filter( c -> c.getColumnType() == 3 ).map( c -> c.getName() ).collect(Collectors.toList());

            // get all master data fields with definitions
            List<FieldDefinition> fieldDefinitions = DynamicExtensionManager.getInstance().get( FieldDefinition.class );
            // Only master-data user fields that have a key take part, sorted by ascending
            // priority, so each user's rows follow that order; users come in the unspecified order
            // of the GUID set.
            List<UserFieldDefinition<?>> userFields = fieldDefinitions.stream().filter(
                    d -> d instanceof UserFieldDefinition
                    && "user.masterdata".equals( d.getGroupKey() )
                    && d.getFieldKey() != null
            ).map( d -> (UserFieldDefinition<?>)d ).sorted( ( a, b ) -> Integer.compare( a.getPriority(), b.getPriority() ) ).collect( Collectors.toList() );

            SimpleResultSet rs = new SimpleResultSet( columns.toArray( new String[columns.size()] ) ) {
                // Cursor over the GUID set; rows are built from it only once the report asks for
                // the first row.
                private final Iterator<GUID> ids = searchResult.iterator();

                @Override
                public boolean next() throws SQLException {

                    // all rows are collected on the first call
                    if( getRowCount() > 0 ) {
                        return super.next();
                    }

                    while( ids.hasNext() ) {
                        GUID userGUID = ids.next();
                        // GUIDs whose account no longer resolves are skipped.
                        UserAccount userAccount = um.getUserAccount( userGUID );
                        if( userAccount == null || !ts.getDatabaseIdentifier().equals( TABLE_NAME_USER ) ) {
                            continue;
                        }
                        // Each available field becomes its own row, e.g. a user with three filled
                        // fields yields three rows with the same UserGUID and different Label,
                        // FieldKey and Value.
                        for (UserFieldDefinition<?> d : userFields) {
                            if(!d.isAvailable( userAccount ))
                                continue;
                            FieldValue fieldValue = d.getFieldValue( userAccount );
                            // The renderer is chosen by the field's display type; a failed lookup
                            // yields an empty string, which drops that row.
                            String value = getStringRendererForFieldValue( d.getDisplayType(), fieldValue );

                            // add a new record to the table data
                            Object[] rowData = new Object[5];
                            rowData[0] = userGUID.toString();
                            rowData[1] = d.getLabel();
                            rowData[2] = d.getFieldKey();
                            rowData[3] = value;
                            // Rows with a null or empty rendered value are not added.
                            if( value != null && !value.isEmpty() ) {
                                getAllRows().add( rowData );
                            }
                        }
                    }
                    return super.next();
                }
            };
            return new TableData( rs );
        } else if( ts.getDatabaseIdentifier().equals( TABLE_NAME_USER_ADHOC ) ) {
            UserManager um = UserManager.getInstance();
            // Cells follow the order of these pairs; the pair key, not the column name, decides
            // how each cell is filled.
            List<Map.Entry<String, HDReporting.ColumnInfoWithLabel>> cols = getColumnPairs( ts.getDatabaseIdentifier() );

            SimpleResultSet rs = new SimpleResultSet(
                    cols.stream().map( c -> c.getValue().getName() ).collect(Collectors.toList()).toArray( new String[cols.size()] ) ) {
                private final Iterator<GUID> ids = searchResult.iterator();

                @Override
                public boolean next() throws SQLException {
                    // Rows are built one at a time: each call consumes GUIDs until one resolves to
                    // an account, appends that single row and lets super.next() move onto it.
                    while( ids.hasNext() ) {
                        GUID id = ids.next();
                        UserAccount user = um.getUserAccount( id );
                        if( user == null ) {
                            continue;
                        }
                        Object[] rowData = new Object[cols.size()];

                        for( int i = 0; i < cols.size(); i++ ) {
                            Map.Entry<String, HDReporting.ColumnInfoWithLabel> col = cols.get( i );
                            // Fixed columns are matched by key first; a column with any other key
                            // is filled from its user field only when its column type is 3, and
                            // otherwise stays null.
                            if( col.getKey().equals( COLUMN_USER_ID ) ) {
                                rowData[i] = HDUsersAndGroups.getUserID( user );
                            } else if( col.getKey().equals( COLUMN_USER_GUID ) ) {
                                rowData[i] = user.getID().toString();
                            } else if( col.getKey().equals( COLUMN_USER_NAME ) ) {
                                rowData[i] = user.getDisplayName();
                            } else if( col.getValue().getColumnType() == 3 ) {
                                UserField<Object> field = UsersAndGroups.getFieldByKey( col.getKey() );
                                // Fields flagged for display values are rendered as text through
                                // their field type; others are converted to a reporting value by
                                // HDReporting.
                                if( HDReporting.showDisplayValueForField( field ) ) {
                                    rowData[i] = field.getFieldType().getDisplayValue( user.getValue( field ) );
                                } else {
                                    rowData[i] = HDReporting.convertFieldValueToReportingValue( user.getValue( field ), field );
                                }
                            }
                        }

                        getAllRows().add( rowData );
                        return super.next();
                    }
                    // All GUIDs have been consumed, which ends the data.
                    return false;
                }
            };
            return new TableData( rs );
        } else if( ts.getDatabaseIdentifier().equals( TABLE_NAME_USER_GROUPS ) ) {
            UserGroupManager ugm = UserGroupManager.getInstance();
            // Uses the same column-order rule as UserAdhoc, keyed by the group column constants
            // and group field keys.
            List<Map.Entry<String, HDReporting.ColumnInfoWithLabel>> cols = getColumnPairs( ts.getDatabaseIdentifier() );

            SimpleResultSet rs = new SimpleResultSet(
                    cols.stream().map( c -> c.getValue().getName() ).collect(Collectors.toList()).toArray( new String[cols.size()] ) ) {
                private final Iterator<GUID> ids = searchResult.iterator();

                @Override
                public boolean next() throws SQLException {
                    while( ids.hasNext() ) {
                        GUID id = ids.next();
                        // Unknown groups are skipped, like missing accounts in UserAdhoc.
                        UserGroupInfo group = ugm.getGroup( id );
                        if( group == null ) {
                            continue;
                        }
                        Object[] rowData = new Object[cols.size()];

                        for( int i = 0; i < cols.size(); i++ ) {
                            Map.Entry<String, HDReporting.ColumnInfoWithLabel> col = cols.get( i );
                            if( col.getKey().equals( COLUMN_USERGROUP_ID ) ) {
                                rowData[i] = id.toString();
                            } else if( col.getKey().equals( COLUMN_USERGROUP_NAME ) ) {
                                rowData[i] = group.getDisplayName();
                                // Only the direct parent is prefixed, e.g. group Sales under
                                // Europe becomes Europe/Sales; higher ancestors are not added.
                                if (group.getParentID() != null) {
                                    rowData[i] =  ugm.getGroup( group.getParentID() ).getDisplayName() + "/" +  rowData[i];
                                }
                            } else if( col.getKey().equals( COLUMN_USERGROUP_TYPE ) ) {
                                // The label comes from the first registered GroupTypeDef whose
                                // type equals the group's type; with no match the cell stays null.
                                for (GroupTypeDef typeDef : ServerPluginManager.getInstance().get( GroupTypeDef.class)) {
                                    GroupType groupType = typeDef.getGroupType();
                                    if (group.getType().equals( groupType )) {
                                        rowData[i] = typeDef.getDisplayName();
                                        break;
                                    }
                                }
                            } else if( col.getValue().getColumnType() == 3 ) {
                                UserGroupField<Object> field = UsersAndGroups.getGroupFieldByKey( col.getKey() );
                                if( HDReporting.showDisplayValueForField( field ) ) {
                                    rowData[i] = field.getFieldType().getDisplayValue( group.getValue( field ) );
                                } else {
                                    // Unlike the user table, raw group values are passed through
                                    // without HDReporting conversion.
                                    rowData[i] = group.getValue( field );
                                }
                            }
                        }

                        getAllRows().add( rowData );
                        return super.next();
                    }
                    return false;
                }
            };
            return new TableData( rs );
        } else if( ts.getDatabaseIdentifier().equals( TABLE_NAME_USER_GROUP_MEMBERSHIPS ) ) {
            UserGroupManager ugm = UserGroupManager.getInstance();
            // Two fixed columns whose cells are matched by name below, so a column under any other
            // name would stay null.
            List<ColumnInfo> cols = getColumns( ts );

            SimpleResultSet rs = new SimpleResultSet(
                    cols.stream().map( c -> c.getName() ).collect(Collectors.toList()).toArray( new String[cols.size()] ) ) {
                // ids walks the groups; moreRows buffers the member GUIDs still to emit for the
                // current group, and groupID is the group those rows are labelled with.
                private final Iterator<GUID> ids = searchResult.iterator();
                private List<GUID> moreRows = List.of();
                private GUID groupID;

                @Override
                public boolean next() throws SQLException {

                    // find the next group with members, falling back to the members of the parent group
                    if (moreRows.isEmpty()) {
                        while( ids.hasNext() ) {
                            GUID id = ids.next();
                            UserGroupInfo group = ugm.getGroup( id );
                            // The end-user group is left out of the membership table.
                            if( group == null || id.equals( HDUsersAndGroups.GROUPID_ENDUSER ) ) {
                                continue;
                            }
                            Set<GUID> memberIDs = group.getMemberIDs();
                            // A group without its own members reports its parent's members under
                            // its own group ID; if it has no parent, or the parent has no members
                            // either, the group is skipped.
                            if (memberIDs.isEmpty()) {
                                if (group.getParentID() != null)
                                    memberIDs = ugm.getGroup( group.getParentID() ).getMemberIDs();
                                if (memberIDs.isEmpty())
                                    continue;
                            }
                            // Copied into a mutable list because rows are consumed with remove(0).
                            moreRows = new ArrayList<>( memberIDs );
                            groupID = id;
                            break;
                        }
                        // No further group had members.
                        if (moreRows.isEmpty()) {
                            return false;
                        }
                    }

                    Object[] rowData = new Object[cols.size()];
                    // Each call emits one membership, e.g. a group with members A and B yields two
                    // rows with the same usergroupid before the next group is searched.
                    GUID id = moreRows.remove( 0 );

                    for( int i = 0; i < cols.size(); i++ ) {
                        ColumnInfo col = cols.get( i );
                        if( col.getName().equals( COLUMN_USER_GUID ) ) {
                            rowData[i] = id.toString();
                        } else if( col.getName().equals( COLUMN_USERGROUP_ID ) ) {
                            rowData[i] = groupID.toString();
                        }
                    }

                    getAllRows().add( rowData );
                    return super.next();
                }
            };
            return new TableData( rs );
        }
        throw new ReportException( "Unknown database table: " + ts.getDatabaseIdentifier(), ReportErrorCode.invalidDataSourceFile.getErrorCodeNumber() );
    }

    /**
     * Renders the field value with the renderer registered for the given type.
     *
     * @param type the type
     * @param value the value of the user field
     * @return string representation
     */
    private static String getStringRendererForFieldValue(String type, FieldValue value) {
        // The renderer is looked up by name, the name being the field's display type; if the
        // lookup throws IllegalStateException, the error is logged and an empty string is
        // returned, which the User table treats as no value.
        TakeoutDataRenderer renderer = null;
        try {
            renderer = ServerPluginManager.getInstance().getSingleInstanceByName( TakeoutDataRenderer.class, type, true );
        } catch (IllegalStateException e) {
            HDLogger.error(e);
            return "";
        }

        return renderer.render( value );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public Map<String, TableSourceInfo> getTableSourceInfos(@Nonnull Datasource ds, String catalog) throws ReportException {
        // The four table names map to infos built with the same arguments apart from the name;
        // Map.of gives an immutable map with no defined iteration order.
        return Map.of(
                TABLE_NAME_USER, new TableSourceInfo( null, null, TABLE_NAME_USER, 20 ),
                TABLE_NAME_USER_ADHOC, new TableSourceInfo( null, null, TABLE_NAME_USER_ADHOC, 20 ),
                TABLE_NAME_USER_GROUPS, new TableSourceInfo( null, null, TABLE_NAME_USER_GROUPS, 20 ),
                TABLE_NAME_USER_GROUP_MEMBERSHIPS, new TableSourceInfo( null, null, TABLE_NAME_USER_GROUP_MEMBERSHIPS, 20 ));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public List<ColumnInfo> getColumns(@Nonnull TableSource ts) throws ReportException {
        List<ColumnInfo> cols = new ArrayList<>();
        // The User table has four text columns that hold one field per row, plus a further
        // UserGUID entry built with the longer constructor and Types.VARCHAR, the same form used
        // for the UserAdhoc search-phrase prompt.
        if (ts.getDatabaseIdentifier().equals( TABLE_NAME_USER )) {
            cols.add( new ColumnInfo( "UserGUID", 11 ) );
            cols.add( new ColumnInfo( "Label"   , 11 ) );
            cols.add( new ColumnInfo( "FieldKey", 11 ) );
            cols.add( new ColumnInfo( "Value"   , 11 ) );
            cols.add( new ColumnInfo( "UserGUID", 11, 1, Types.VARCHAR, 0 ) );
        } else if( ts.getDatabaseIdentifier().equals( TABLE_NAME_USER_ADHOC ) ) {
            cols = getColumnPairs( ts.getDatabaseIdentifier() ).stream().map( p -> p.getValue() ).collect(Collectors.toList());
            // The search-phrase entry is appended after the pair columns, so row arrays built from
            // getColumnPairs alone still line up with the data columns.
            cols.add( new ColumnInfo( PROMPT_USER_SEARCH_CONDITIONS, 11, 1, Types.VARCHAR, 0 ) );
        } else if( ts.getDatabaseIdentifier().equals( TABLE_NAME_USER_GROUPS ) ) {
            cols = getColumnPairs( ts.getDatabaseIdentifier() ).stream().map( p -> p.getValue() ).collect(Collectors.toList());
        } else if( ts.getDatabaseIdentifier().equals( TABLE_NAME_USER_GROUP_MEMBERSHIPS ) ) {
            // These names must equal those tested in the membership result set of
            // getTableSourceData.
            cols.add( new ColumnInfo( COLUMN_USER_GUID, 11 ) );
            cols.add( new ColumnInfo( COLUMN_USERGROUP_ID, 11 ) );
        }
        // Unknown tables get an empty list.
        return cols;
    }

    /**
     * Builds the ordered key and column pairs for UserAdhoc and UserGroups, with fixed columns
     * first and then one column per matching field definition in ascending priority. The key is
     * the constant or field key that getTableSourceData dispatches on. Other table names get no
     * fixed columns, and since no field is resolved for them, no field columns either.
     */
    private List<Map.Entry<String, HDReporting.ColumnInfoWithLabel>> getColumnPairs( String table ) {
        List<Map.Entry<String, HDReporting.ColumnInfoWithLabel>> cols = new ArrayList<>();

        if( table.equals( TABLE_NAME_USER_ADHOC ) ) {
            // The user ID column uses column type 6; the other fixed columns use 11.
            cols.add( Map.entry( COLUMN_USER_ID, new HDReporting.ColumnInfoWithLabel( COLUMN_USER_ID, ITicketDataSourceConfiguration.MSG.getMsg( "column_userid" ), 6 ) ) );
            cols.add( Map.entry( COLUMN_USER_GUID, new HDReporting.ColumnInfoWithLabel( COLUMN_USER_GUID, ITicketDataSourceConfiguration.MSG.getMsg( "column_userguid" ), 11 ) ) );
            cols.add( Map.entry( COLUMN_USER_NAME, new HDReporting.ColumnInfoWithLabel( COLUMN_USER_NAME, ITicketDataSourceConfiguration.MSG.getMsg( "column_username" ), 11 ) ) );
        } else if( table.equals( TABLE_NAME_USER_GROUPS ) ) {
            cols.add( Map.entry( COLUMN_USERGROUP_ID, new HDReporting.ColumnInfoWithLabel( COLUMN_USERGROUP_ID, ITicketDataSourceConfiguration.MSG.getMsg( "column_usergroupid" ), 11 ) ) );
            cols.add( Map.entry( COLUMN_USERGROUP_NAME, new HDReporting.ColumnInfoWithLabel( COLUMN_USERGROUP_NAME, ITicketDataSourceConfiguration.MSG.getMsg( "column_usergroupname" ), 11 ) ) );
            cols.add( Map.entry( COLUMN_USERGROUP_TYPE, new HDReporting.ColumnInfoWithLabel( COLUMN_USERGROUP_TYPE, ITicketDataSourceConfiguration.MSG.getMsg( "column_usergrouptype" ), 11 ) ) );
        }

        // get all user fields with definitions
        List<FieldDefinition> list = DynamicExtensionManager.getInstance().get( FieldDefinition.class );
        // Sorts the returned list in place by ascending priority, so the field columns follow
        // priority.
        Collections.sort( list, ( d1, d2 ) -> d1.getPriority() - d2.getPriority() );
        for( FieldDefinition fieldDef : list ) {
            // Definitions without a display type are not reported.
            if( fieldDef.getDisplayType() == null ) {
                continue;
            }
            // User columns take only user-grouped definitions, and group columns only
            // group-grouped ones.
            if( (table.equals( TABLE_NAME_USER_ADHOC ) && fieldDef.getGroupingType() != com.inet.usersandgroups.api.ui.Type.user )
                    || (table.equals( TABLE_NAME_USER_GROUPS ) && fieldDef.getGroupingType() != com.inet.usersandgroups.api.ui.Type.group )) {
                continue;
            }
            if( fieldDef.getFieldKey() == null || fieldDef.getLabel() == null ) {
                continue;
            }
            // Availability is tested with null, that is without a particular user or group, so
            // only generally available fields become columns.
            if( (fieldDef instanceof UserFieldDefinition && !((UserFieldDefinition<?>)fieldDef).isAvailable( null ))
                    || (fieldDef instanceof GroupFieldDefinition && !((GroupFieldDefinition<?>)fieldDef).isAvailable( null )) ) {
                continue;
            }
            Field<?> field = null;
            if( table.equals( TABLE_NAME_USER_ADHOC ) ) {
                field = UsersAndGroups.getFieldByKey( fieldDef.getFieldKey() );
            } else if( table.equals( TABLE_NAME_USER_GROUPS ) ) {
                field = UsersAndGroups.getGroupFieldByKey( fieldDef.getFieldKey() );
            }
            // Definitions whose key resolves to no field are logged at debug level and left out.
            if( field == null ) {
                HDLogger.debug( "No field for def " + fieldDef.getFieldKey() );
                continue;
            }

            // Fields shown by display value become text columns of type 11; others get the report
            // type mapped from the field's API type.
            if( HDReporting.showDisplayValueForField( field ) ) {
                cols.add( Map.entry( fieldDef.getFieldKey(), new HDReporting.ColumnInfoWithLabel( fieldDef.getFieldKey(), fieldDef.getLabel(), 11 ) ) );
            } else {
                int reportFieldType = HDReporting.apiFieldTypeToReportFieldType( field );
                cols.add( Map.entry( fieldDef.getFieldKey(), new HDReporting.ColumnInfoWithLabel( fieldDef.getFieldKey(), fieldDef.getLabel(), reportFieldType ) ) );
            }
        }
        return cols;
    }

    /**
     * This method will take a {@link DataViewConditions} and generate a {@link AndSearchExpression}.
     *
     * @param filter the filter to use
     * @return a search expression
     * @see HDReporting
     */
    public static AndSearchExpression buildSearchExpressionFromFilter(@Nonnull DataViewConditions filter) {
        // Delegates to HDReporting with the UserAdhoc table name, a resolver from keys to user
        // fields, and the user search engine.
        return HDReporting.buildSearchPhraseExpression( filter, TABLE_NAME_USER_ADHOC, key -> UsersAndGroups.getFieldByKey( key ), UserManager.getInstance().getSearchEngine() );
    }


}
