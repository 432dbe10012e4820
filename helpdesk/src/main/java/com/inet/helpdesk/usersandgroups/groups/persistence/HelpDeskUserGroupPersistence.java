/*
 * Stores user groups in the tblGroup, tblGroupMemberships and tblGroupBinary tables, and keeps
 * groups of the resource type in step with resource rows handled by ResourcePersistence. Most
 * public mutators first check the connection holder, then run their reads and writes on the single
 * connection handed to a DatabaseTransactionUtils.executeAsTransaction callback, wrap SQL and JSON
 * errors in PersistenceException, and finally return a fresh copy through load. Group types are
 * resolved by name through the map that init fills, so init must run once before any method that
 * looks up a type. Each group's fields and permission keys travel as one JSON document in the
 * Details column, while resource groups split their fields between that document and the resource
 * rows.
 */
package com.inet.helpdesk.usersandgroups.groups.persistence;

import com.inet.error.PersistenceException;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.utils.DatabaseTransactionUtils;
import com.inet.helpdesk.usersandgroups.ConnectionFactoryHolder;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.ResultSetBasedIterator;
import com.inet.id.GUID;
import com.inet.lib.io.FastBufferedInputStream;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.FieldAndGroupTypeAssociationMap;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.MemberToTypeCardinality;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupMembership;
import com.inet.usersandgroups.api.groups.persistence.UserGroupPersistence;
import com.inet.usersandgroups.api.groups.persistence.UserGroupPersistenceUtils;
import com.inet.usersandgroups.api.user.UserAccount;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * {@link UserGroupPersistence} implementation for {@link HDUsersAndGroups}.
 */
@SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "SQL queries are fixed")
public class HelpDeskUserGroupPersistence implements UserGroupPersistence
{
    /**
     * Maximum length of group names.
     */
    public static final int NAME_LENGTH_LIMIT = 100;

    /**
     * The name of the main table for user groups.
     */
    private static String TBLGROUP = "tblGroup";

    /**
     * The name of the table for binary data used by user groups.
     */
    private static String TBLGROUPBINARY = "tblGroupBinary";

    /**
     * The name of the table with user group memberships.
     */
    private static String TBLGROUPMEMBERSHIPS = "tblGroupMemberships";

    /**
     * Handles the resource-table side of every operation on groups whose type is
     * HDUsersAndGroups.RESOURCE; each instance call made on it passes the connection of the
     * current callback, so group rows and resource rows are written on the same connection.
     */
    private final ResourcePersistence resourcePersistence = new ResourcePersistence();

    /**
     * Supported group definitions keyed by type name, the same string that saveNew stores in the
     * GroupType column; it stays null until init fills it, and every type lookup in this class
     * reads it.
     */
    private Map<String, GroupTypeDef> groupTypes;

    /**
     * Holds the connection factory set by connectionCreated; public methods check it and take
     * their connections from it.
     */
    private final ConnectionFactoryHolder conFactoryHolder = new ConnectionFactoryHolder();

    /**
     * {@inheritDoc}
     */
    public void connectionCreated( ConnectionFactory connectionFactory )
    {
        // Every later database call gets its connections from the factory stored here.
        conFactoryHolder.setConnectionFactory( connectionFactory );
    }

    /**
     * {@inheritDoc}
     */
    public void init( Set<GroupTypeDef> groupTypes )
    {
        // All three checks run before the field is assigned, so a rejected call leaves the
        // persistence uninitialized and init can still be called again with valid input.
        if( groupTypes == null )
        {
            throw new IllegalArgumentException( "group types must not be null" );
        }
        if( groupTypes.isEmpty() )
        {
            throw new IllegalArgumentException( "there must be at least one group type" );
        }
        // A non-null map shows that init already succeeded once, so a second successful
        // initialization is refused.
        if( this.groupTypes != null )
        {
            throw new IllegalStateException( "persistence is already initialized" );
        }

        // Keys are the type names; if two definitions share a name, only one of them stays in the
        // map.
        this.groupTypes = new HashMap<>();

        for( GroupTypeDef type : groupTypes )
        {
            this.groupTypes.put( type.getGroupType().getName(), type );
        }
    }

    /**
     * {@inheritDoc}
     */
    public UserGroupInfo saveNew( @Nonnull GUID groupID, @Nullable GUID parentID, String groupName, GroupType groupType,
                                  long lastModified, MutableUserGroupData groupData )
    {
        conFactoryHolder.throwIfNoConnection();

        // The lookup goes by name, so any GroupType whose name was registered in init passes, and
        // an unregistered one throws before any database work.
        GroupTypeDef typeDef = groupTypes.get( groupType.getName() );
        if( typeDef == null )
        {
            throw new IllegalArgumentException( "unsupported group type: " + groupType.getName() );
        }

        boolean isResource = isResource( typeDef );
        // The length check uses the passed name on both paths, even on the branch that later
        // stores the name of an existing resource instead; null passes, 101 characters throw.
        throwIfGroupNameLenghtExceedsLengthLimit( groupName, isResource );

        String jsonizedDetails;

        // Resource groups split their data: fields kept in tblRessourcen go into baseGroupData,
        // the remaining resource fields are serialized into the Details JSON of the tblGroup row.
        if( isResource )
        {
            MutableUserGroupData baseGroupData =
                groupData.copyWithSpecifiedFieldsOnly( HDUsersAndGroups.getResourceGroupFieldsWithValuesInTblRessourcen(), true );
            MutableUserGroupData additionalGroupData =
                groupData.copyWithSpecifiedFieldsOnly( getFieldsForResourceGroupsToStoreAsDetails(), true );
            jsonizedDetails = HelpDeskUserGroupDetails.toJsonizedDetails( additionalGroupData, Collections.emptySet() );

            // Builds the text of every validation error below, naming the group, the display name
            // of its type and the given cause after the word because.
            Function<String, String> createErrorMsg =
                cause -> String.format( "group with name \"%s\" and type \"%s\" can not be created because %s", groupName, typeDef.getDisplayName(), cause );

            try
            {
                DatabaseTransactionUtils.executeAsTransaction( conFactoryHolder.getFactory(), connection -> {
                    // A parent resource ID counts only when it is set and differs from the field's
                    // default value; with a null or default value the group is treated as a
                    // top-level resource and the parent checks are skipped.
                    Integer parentResID = (Integer)groupData.get( HDUsersAndGroups.RES_FIELD_PARENT_ID );
                    boolean isSubRes = parentResID != null && !parentResID.equals( HDUsersAndGroups.RES_FIELD_PARENT_ID.getDefaultValue() );

                    if( isSubRes )
                    {
                        // A sub-resource needs its parent group as well, because the parent
                        // resource ID is checked against the resource that this parent group
                        // represents.
                        if( parentID == null )
                        {
                            String msg =
                                String.format( "ID of parent group must not be missing, in case of groups that represent sub-resources (specified parentResourceID is \"%d\")",
                                               parentResID );
                            throw new IllegalArgumentException( createErrorMsg.apply( msg ) );
                        }

                        // The parent group must map to a resource whose ID equals the given one;
                        // for example parentResID 7 with a parent group mapped to resource 7
                        // passes, while a parent group mapped to resource 9 throws. A parent group
                        // without any resource throws from findResourceByGroupIdOrThrow.
                        Integer resIdFromParentGroup = findResourceByGroupIdOrThrow( connection, parentID );
                        if( !parentResID.equals( resIdFromParentGroup ) )
                        {
                            String msg = String.format(
                                "specified parentResourceID \"%d\" does not match ID \"%d\" of resource which is represented by specified parent group with ID \"%s\"",
                                parentResID, resIdFromParentGroup, parentID );
                            throw new IllegalArgumentException( createErrorMsg.apply( msg ) );
                        }
                    }

                    // Without a resource ID a new resource row is created for the group; with one,
                    // an existing resource is attached to the new group instead.
                    Integer resID = (Integer)groupData.get( HDUsersAndGroups.RES_FIELD_ID );
                    if( resID == null )
                    {
                        // A parent group is accepted on this path only together with a non-default
                        // parent resource ID, so a parent can never be set in tblGroup alone for a
                        // new resource.
                        if( parentID != null && !isSubRes )
                        {
                            String msg =
                                String.format( "ID of parent resource must not be missing if parent group is specified (parentGroupID is \"%s\")",
                                               parentID );
                            throw new IllegalArgumentException( createErrorMsg.apply( msg ) );
                        }

                        // The tblGroup row is written first, then the resource row that carries
                        // the same groupID and the base field values.
                        insertIntoTblGroup( connection, groupID, parentID, groupName, groupType.getName(), lastModified, true, jsonizedDetails );
                        resourcePersistence.insertIntoTblRessourcen( connection, groupID, groupName, baseGroupData );
                    }
                    else
                    {
                        // The name stored in tblGroup here is the one loaded for the existing
                        // resource, not the groupName argument.
                        String resourceName = resourcePersistence.loadNameOfResourceWithoutAssociatedGroupOrElseThrow( connection, resID );
                        insertIntoTblGroup( connection, groupID, parentID, resourceName, groupType.getName(), lastModified, true, jsonizedDetails );
                        // Links the existing resource row to the new group ID, which is how later
                        // lookups by group ID find this resource.
                        resourcePersistence.updateGroupID( connection, resID, groupID );
                    }
                    return null;
                } );
            }
            catch( JsonException | SQLException ex )
            {
                throw new PersistenceException( ex );
            }
            // Reads the group back after the callback returns, so the caller sees the name and
            // data as actually stored, including the resource name on the attach branch.
            return load( groupID );
        }

        // Non-resource groups serialize the whole groupData into the Details JSON, with an empty
        // set as second argument.
        jsonizedDetails = HelpDeskUserGroupDetails.toJsonizedDetails( groupData, Collections.emptySet() );

        try
        {
            // Only the tblGroup row is written for a plain group; no rows go to the membership or
            // binary tables.
            DatabaseTransactionUtils.executeAsTransaction( conFactoryHolder.getFactory(), connection -> {
                insertIntoTblGroup( connection, groupID, parentID, groupName, groupType.getName(), lastModified, true, jsonizedDetails );
                return null;
            } );
        }
        catch( JsonException | SQLException ex )
        {
            throw new PersistenceException( ex );
        }
        return load( groupID );
    }

    /**
     * Returns fields that will be stored in the {@link HelpDeskUserGroupDetails} for a resource group.
     *
     * @return List of {@link UserGroupField}.
     */
    private List<UserGroupField<Object>> getFieldsForResourceGroupsToStoreAsDetails()
    {
        // Starts from every field associated with the resource type and removes those stored in
        // tblRessourcen, so the returned list and the tblRessourcen list never overlap; copying
        // into a new ArrayList keeps the list from the association map unchanged.
        List<UserGroupField<Object>> additionaFields = new ArrayList<>( FieldAndGroupTypeAssociationMap.getFieldsFor( HDUsersAndGroups.RESOURCE ) );
        additionaFields.removeAll( HDUsersAndGroups.getResourceGroupFieldsWithValuesInTblRessourcen() );
        return additionaFields;
    }

    /**
     * Inserts the tblGroup row and then writes its Details in a second statement on the same
     * connection; returns the given groupID unchanged.
     */
    private GUID insertIntoTblGroup( Connection connection, @Nonnull GUID groupID, @Nullable GUID parentID, String groupName, String groupType,
                                     long lastModified, boolean active, String jsonizedDetails ) throws SQLException
    {
        // Details are stored as the UTF-8 bytes of the JSON text.
        final InputStream inputStream = new ByteArrayInputStream( jsonizedDetails.getBytes( StandardCharsets.UTF_8 ) );

        // The WHERE 1 = 0 condition returns no rows but still yields an updatable result set with
        // these six columns, which moveToInsertRow uses to build the new row.
        final String sql = String
            .format( "SELECT GroupUUID, ParentUUID, GroupName, GroupType, LastModified, Active FROM %s WHERE 1 = 0", TBLGROUP );
        try( Statement stm = connection.createStatement( ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE );
             ResultSet rs = stm.executeQuery( sql ) )
        {
            rs.moveToInsertRow();
            rs.updateString( "GroupUUID", groupID.toString() );
            // ParentUUID is left unset in the insert row for a top-level group.
            if( parentID != null )
            {
                rs.updateString( "ParentUUID", parentID.toString() );
            }
            rs.updateString( "GroupName", groupName );
            rs.updateString( "GroupType", groupType );
            rs.updateTimestamp( "LastModified", new Timestamp( lastModified ) );
            rs.updateBoolean( "Active", active );
            rs.insertRow();
        }

        // This UPDATE must follow insertRow because it finds the row by GroupUUID; run earlier it
        // would match no row and store no details.
        final String updateSql = String.format( "UPDATE %s SET Details = ? WHERE GroupUUID = ?", TBLGROUP );
        try( PreparedStatement pstm = connection.prepareStatement( updateSql ) )
        {
            pstm.setBinaryStream( 1, inputStream );
            pstm.setString( 2, groupID.toString() );
            pstm.executeUpdate();
        }

        return groupID;
    }

    /**
     * {@inheritDoc}
     */
    public UserGroupInfo setGroupName( GUID groupID, String newGroupName, long lastModified )
    {
        conFactoryHolder.throwIfNoConnection();

        try
        {
            DatabaseTransactionUtils.executeAsTransaction( conFactoryHolder.getFactory(), connection -> {
                // The type is read from the stored row, so the name limit and the resource branch
                // follow the group's actual type; loadGroupType throws for an unknown group before
                // anything is written.
                String groupType = loadGroupType( connection, groupID );
                GroupTypeDef groupTypeDef = getGroupTypeOrThrowIfUnsupported( groupID, groupType );
                boolean isResource = isResource( groupTypeDef );
                throwIfGroupNameLenghtExceedsLengthLimit( newGroupName, isResource );

                if( isResource )
                {
                    // Resource groups also rename the resource row, because loadRemainingData
                    // reports a resource group's name from the resource data and not from the
                    // GroupName column.
                    resourcePersistence.updateResourceName( connection, groupID, newGroupName );
                }
                // GroupName and LastModified change together in one row update.
                updateTblGroup( connection, groupID, lastModified, rs -> rs.updateString( "GroupName", newGroupName ) );
                return isResource;
            } );
        }
        catch( JsonException | SQLException ex )
        {
            throw new PersistenceException( ex );
        }
        return load( groupID );
    }

    /**
     * {@inheritDoc}
     */
    public UserGroupInfo updateGroupData( GUID groupID, long lastModified, MutableUserGroupData groupData )
    {
        conFactoryHolder.throwIfNoConnection();

        // Both resource ID checks run before the callback, so a rejected call opens no connection
        // and changes nothing.
        if( groupData.containsField( HDUsersAndGroups.RES_FIELD_ID ) )
        {
            String msg =
                String.format( "data of the group with ID %s can not be updated: ID of associated resource " + "can be defined only during creation of the group",
                               groupID );
            throw new IllegalArgumentException( msg );
        }
        if( groupData.containsField( HDUsersAndGroups.RES_FIELD_PARENT_ID ) )
        {
            String msg =
                String.format( "data of the group with ID %s can not be updated: ID of associated parent-resource " + "can be redefined only using dedicated "
                    + "method, i.e. setParentGroup", groupID );
            throw new IllegalArgumentException( msg );
        }

        try
        {
            DatabaseTransactionUtils.executeAsTransaction( conFactoryHolder.getFactory(), connection -> {
                String groupType = loadGroupType( connection, groupID );
                GroupTypeDef groupTypeDef = getGroupTypeOrThrowIfUnsupported( groupID, groupType );

                boolean foundDifferences = false;
                // Starts as the full input; for resource groups it is narrowed to the detail
                // fields, so tblRessourcen fields never reach the JSON.
                MutableUserGroupData newGroupDataForDetails = groupData;

                if( isResource( groupTypeDef ) )
                {
                    MutableUserGroupData newDataForTblResource =
                        newGroupDataForDetails.copyWithSpecifiedFieldsOnly( HDUsersAndGroups.getResourceGroupFieldsWithValuesInTblRessourcen(), false );
                    newGroupDataForDetails = newGroupDataForDetails.copyWithSpecifiedFieldsOnly( getFieldsForResourceGroupsToStoreAsDetails(), false );

                    // The stored resource data is loaded so that unchanged fields are kept when
                    // the data is written back as a whole.
                    ResourceData resourceData = resourcePersistence.loadResourceData( connection, groupID );
                    MutableUserGroupData dataToUpdate = resourceData.getData();

                    // Copies only supplied fields whose value differs from the stored one; for
                    // example, supplying a value equal to the stored one leaves foundDifferences
                    // false, so neither the resource row nor LastModified is written.
                    for( UserGroupField<Object> field : newDataForTblResource.getIncludedFields() )
                    {
                        Object oldValue = dataToUpdate.get( field );
                        Object newValue = newDataForTblResource.get( field );

                        if( !Objects.equals( oldValue, newValue ) )
                        {
                            dataToUpdate.put( field, newValue );
                            foundDifferences = true;
                        }
                    }

                    if( foundDifferences )
                    {
                        resourcePersistence.updateResourceData( connection, groupID, dataToUpdate );
                        // The empty updater only refreshes LastModified, marking the group changed
                        // after its resource data was written.
                        updateTblGroup( connection, groupID, lastModified, rs -> {} );
                    }
                }

                // Details are read inside the same callback, after any resource write, and a
                // missing group throws here.
                HelpDeskUserGroupDetails details = loadDetailsOrThrow( connection, groupID );

                Map<String, String> jsonizedGroupData = new HashMap<>();
                // Each value is serialized on its own and null is kept as a null entry, giving a
                // key to JSON map that can be compared with the stored fields.
                for( UserGroupField<Object> field : newGroupDataForDetails.getIncludedFields() )
                {
                    Object value = newGroupDataForDetails.get( field );
                    String jsonData = value == null ? null : new Json().toJson( value );
                    jsonizedGroupData.put( field.getKey(), jsonData );
                }

                // Details are rewritten only when some supplied value differs from the stored one.
                if( UserGroupPersistenceUtils.hasDifferencesBetweenValues( details.getFields(), jsonizedGroupData ) )
                {
                    // Supplied keys overwrite stored ones and all other stored keys remain; for
                    // example stored a=1 and b=2 plus supplied b=3 gives a=1 and b=3. Permissions
                    // are carried over unchanged.
                    HashMap<String, String> updatedFields = new HashMap<>( details.getFields() );
                    updatedFields.putAll( jsonizedGroupData );

                    String jsonizedDetails;
                    try
                    {
                        HelpDeskUserGroupDetails updatedDetails = new HelpDeskUserGroupDetails( updatedFields, details.getPermissions() );
                        jsonizedDetails = new Json().toJson( updatedDetails );
                    }
                    catch( JsonException ex )
                    {
                        // A serialization failure inside the callback is wrapped here as
                        // PersistenceException.
                        throw new PersistenceException( ex );
                    }

                    // updateDetails also sets LastModified, so a change of details alone still
                    // updates the timestamp.
                    updateDetails( connection, groupID, lastModified, jsonizedDetails );
                }
                return foundDifferences;
            } );
        }
        catch( JsonException | SQLException ex )
        {
            throw new PersistenceException( ex );
        }
        return load( groupID );
    }

    /**
     * Loads details of the group with specified ID or throws exception if corresponding {@link HelpDeskUserGroupDetails} is not found.
     *
     * @param connection JBDC connection.
     * @param groupID ID of the group.
     * @return {@link HelpDeskUserGroupDetails}.
     * @throws SQLException if an SQL error occurs.
     */
    private HelpDeskUserGroupDetails loadDetailsOrThrow( Connection connection, GUID groupID ) throws SQLException
    {
        final String sql = String.format( "SELECT Details FROM %s WHERE GroupUUID = ?", TBLGROUP );
        HelpDeskUserGroupDetails details;

        try( PreparedStatement pstm = connection.prepareStatement( sql ) )
        {
            pstm.setString( 1, groupID.toString() );

            try( ResultSet rs = pstm.executeQuery() )
            {
                // throwThatGroupDoesNotExist always throws, so the column read below only runs
                // when the row exists.
                if( !rs.next() )
                {
                    throwThatGroupDoesNotExist( groupID );
                }

                InputStream inputStream = rs.getBinaryStream( 1 );
                // A NULL Details column yields empty details rather than an error, see
                // readDetailsFrom.
                details = readDetailsFrom( inputStream );
            }
        }

        return details;
    }

    /**
     * {@inheritDoc}
     */
    public UserGroupInfo updateMembers( GUID groupID, long lastModified, Map<GUID, Set<MembershipType>> membersToAdd,
                                        Map<GUID, Set<MembershipType>> membersToRemove )
    {
        conFactoryHolder.throwIfNoConnection();

        try
        {
            DatabaseTransactionUtils.executeAsTransaction( conFactoryHolder.getFactory(), connection -> {

                String groupType = loadGroupType( connection, groupID );
                GroupTypeDef groupTypeDef = getGroupTypeOrThrowIfUnsupported( groupID, groupType );

                // The cardinality of the type is handed to the validation, so a membership that
                // breaks it is rejected before anything is written.
                MemberToTypeCardinality cardinality = groupTypeDef.getMemberToTypeCardinality();
                boolean isResource = isResource( groupTypeDef );

                if( isResource )
                {
                    // Resource groups keep their membership with the resource, addressed by
                    // resource ID; the validated map is converted into a member to Boolean map
                    // before it is stored.
                    int resID = findResourceByGroupIdOrThrow( connection, groupID );
                    Map<GUID, Set<String>> membersMap = resourcePersistence.loadMembersMap( connection, resID );
                    // The same membersMap is written back right after this call, so the additions
                    // and removals have to be applied to it in place.
                    UserGroupPersistenceUtils.updateMembersMapAndThrowIfInvalid( groupID, membersMap, membersToAdd, membersToRemove, cardinality );
                    Map<GUID, Boolean> membershipData = ResourcePersistence.convertToResourceMembershipMap( membersMap );
                    resourcePersistence.updateMembershipData( connection, resID, membershipData );
                }
                else
                {
                    // Plain groups read their membership from tblGroupMemberships, one set of type
                    // names per member.
                    Map<GUID, Set<String>> membersMap = loadMembersMap( connection, groupID );
                    UserGroupPersistenceUtils.updateMembersMapAndThrowIfInvalid( groupID, membersMap, membersToAdd, membersToRemove, cardinality );
                    // Rewrites every membership row of the group, not only the changed members.
                    updateMembershipData( connection, groupID, membersMap );
                }

                // LastModified is refreshed on both branches, even when the member maps leave the
                // stored membership unchanged.
                updateTblGroup( connection, groupID, lastModified, rs -> {} );
                return isResource;
            } );
        }
        catch( JsonException | SQLException ex )
        {
            throw new PersistenceException( ex );
        }
        return load( groupID );
    }

    /**
     * Load type of the group with specified ID.
     *
     * @param connection JBDC connection.
     * @param groupID ID of the group.
     * @return Name of the group type.
     * @throws SQLException if an SQL error occurs.
     */
    private String loadGroupType( Connection connection, GUID groupID ) throws SQLException
    {
        final String sqlSelect = String.format( "SELECT GroupType FROM %s WHERE GroupUUID = ?", TBLGROUP );

        try( PreparedStatement pstm = connection.prepareStatement( sqlSelect ) )
        {
            pstm.setString( 1, groupID.toString() );
            try( ResultSet rs = pstm.executeQuery() )
            {
                if( !rs.next() )
                {
                    throwThatGroupDoesNotExist( groupID );
                }
                // Returns the raw stored type name; callers map it through
                // getGroupTypeOrThrowIfUnsupported.
                return rs.getString( 1 );
            }
        }
    }

    /**
     * Loads members from {@code tblGroupMemberships}.
     *
     * @param connection JBDC connection.
     * @param groupID ID of the group.
     * @return Map that contains IDs of members as keys and their corresponding {@link MembershipType} as values.
     * @throws SQLException if an SQL error occurs.
     */
    private Map<GUID, Set<String>> loadMembersMap( Connection connection, GUID groupID ) throws SQLException
    {
        // A member may have several rows, one per membership type; the rows are folded into one
        // set per member.
        Map<GUID, Set<String>> membersMap = new HashMap<>();

        final String sql = String.format( "SELECT UserUUID, MembershipType FROM %s WHERE GroupUUID = ?", TBLGROUPMEMBERSHIPS );
        try( PreparedStatement pstm = connection.prepareStatement( sql ) )
        {
            pstm.setString( 1, groupID.toString() );
            try( ResultSet rs = pstm.executeQuery() )
            {
                while( rs.next() )
                {
                    GUID userUUID;

                    try
                    {
                        // A row whose UserUUID is not a valid GUID is logged with the group ID and
                        // skipped, so the remaining members still load.
                        userUUID = GUID.valueOf( rs.getString( 1 ) );
                    }
                    catch( IllegalArgumentException ex )
                    {
                        UsersAndGroups.LOGGER.error( String.format( "Account ID of the group member is invalid. Group ID = \"%s\".", groupID ) );
                        UsersAndGroups.LOGGER.error( ex );
                        continue;
                    }

                    String membershipType = rs.getString( 2 );

                    // The entry is created on a member's first row, so a member whose only row is
                    // blank still appears with an empty set.
                    if( !membersMap.containsKey( userUUID ) )
                    {
                        membersMap.put( userUUID, new HashSet<>() );
                    }

                    // a blank membership type marks a member without any type, so the set stays empty
                    if( !membershipType.trim().isEmpty() )
                    {
                        membersMap.get( userUUID ).add( membershipType );
                    }
                }
            }
        }
        return membersMap;
    }

    /**
     * Updated data for group memberships in {@code tblGroupMemberships}.
     *
     * @param connection JBDC connection.
     * @param groupID ID of the group.
     * @param updatedMembersMap Map that contains IDs of members as keys and their corresponding {@link MembershipType} as values.
     * @throws SQLException if an SQL error occurs.
     */
    @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "the values are internal object and not set by the user")
    private void updateMembershipData( Connection connection, GUID groupID, Map<GUID, Set<String>> updatedMembersMap ) throws SQLException
    {

        // Membership is replaced as a whole: all rows of the group are deleted, then the map is
        // inserted again, so an empty map leaves the group without member rows.
        final String sqlDelete = String.format( "DELETE FROM %s WHERE GroupUUID = ?", TBLGROUPMEMBERSHIPS );
        try( PreparedStatement pstm = connection.prepareStatement( sqlDelete ) )
        {
            pstm.setString( 1, groupID.toString() );
            pstm.executeUpdate();
        }

        final String sqlInsert = String.format( "INSERT INTO %s (GroupUUID, UserUUID, MembershipType) VALUES (?, ?, ?)",
                                                TBLGROUPMEMBERSHIPS );
        try( PreparedStatement pstm = connection.prepareStatement( sqlInsert ) )
        {
            // Each member gets one row per membership type; for example a member with types x and
            // y gets two rows, and one with an empty set gets the single row below.
            for( GUID memberID : updatedMembersMap.keySet() )
            {
                pstm.setString( 1, groupID.toString() );
                pstm.setString( 2, memberID.toString() );

                Set<String> membershipTypes = updatedMembersMap.get( memberID );

                if( membershipTypes.isEmpty() )
                {
                    // a single blank value marks a member without any membership type
                    pstm.setString( 3, " " );
                    pstm.executeUpdate();
                }
                else
                {
                    for( String type : membershipTypes )
                    {
                        pstm.setString( 3, type );
                        pstm.executeUpdate();
                    }
                }
            }
        }
    }

    /**
     * Callback for updateTblGroup; unlike the java.util.function types it may throw the
     * SQLException that ResultSet update calls declare.
     */
    private interface GroupDataRowUpdater
    {
        void updateRow( ResultSet rs ) throws SQLException;
    }

    /**
     * Updates a result set consisting of all data from tblGroup, selected by {@code groupID}.
     *
     * @param connection JBDC connection.
     * @param groupID ID of the group.
     * @param lastModified New last modified time.
     * @param updater callback to change the result set.
     * @throws SQLException If an SQL error occurs.
     */
    private void updateTblGroup( Connection connection, GUID groupID, long lastModified, GroupDataRowUpdater updater ) throws SQLException
    {
        // Selects the whole row through an updatable, scrollable result set so that columns can be
        // changed in place.
        final String sql = String.format( "SELECT * FROM %s WHERE GroupUUID = ?", TBLGROUP );
        try( PreparedStatement stm = connection.prepareStatement( sql, ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE ) )
        {
            stm.setString( 1, groupID.toString() );

            try( ResultSet rs = stm.executeQuery() )
            {
                if( !rs.next() )
                {
                    // The helper always throws, so no update is attempted for a missing group.
                    throwThatGroupDoesNotExist( groupID );
                }

                // LastModified is set before the callback runs, so every caller updates the
                // timestamp and a callback could still overwrite it.
                rs.updateTimestamp( "LastModified", new Timestamp( lastModified ) );
                updater.updateRow( rs );
                // The timestamp and any changes made by the callback are written together in this
                // single updateRow.
                rs.updateRow();
            }
        }
    }

    /**
     * Writes jsonized details to {@code tblGroup}.
     *
     * @param connection JBDC connection.
     * @param groupID ID of the group.
     * @param lastModified New last modified time.
     * @param jsonizedDetails string with jsonized details of the group.
     * @throws SQLException If an SQL error occurs.
     */
    private void updateDetails( Connection connection, GUID groupID, long lastModified, String jsonizedDetails ) throws SQLException
    {
        // Details are stored as UTF-8 bytes, the same encoding insertIntoTblGroup uses.
        final byte[] detailBytes = jsonizedDetails.getBytes( StandardCharsets.UTF_8 );
        final String sql = String.format( "UPDATE %s SET LastModified = ?, Details = ? WHERE GroupUUID = ?", TBLGROUP );
        try( PreparedStatement pstm = connection.prepareStatement( sql ) )
        {
            pstm.setTimestamp( 1, new Timestamp( lastModified ) );
            pstm.setBytes( 2, detailBytes );
            pstm.setString( 3, groupID.toString() );
            // The update count is not checked; both callers load the group's details on the same
            // connection first, which throws for a missing group.
            pstm.executeUpdate();
        }
    }

    /**
     * {@inheritDoc}
     */
    public UserGroupInfo updatePermissions( GUID groupID, long lastModified, Set<String> permissionsToAdd, Set<String> permissionsToRemove )
    {
        conFactoryHolder.throwIfNoConnection();

        try
        {
            DatabaseTransactionUtils.executeAsTransaction( conFactoryHolder.getFactory(), connection -> {
                HelpDeskUserGroupDetails details = loadDetailsOrThrow( connection, groupID );

                // Additions are applied before removals, so a key present in both sets ends up
                // removed; for example stored a and b, added c and a, removed a gives b and c.
                Set<String> updatedPermissions = new HashSet<>( details.getPermissions() );
                updatedPermissions.addAll( permissionsToAdd );
                updatedPermissions.removeAll( permissionsToRemove );

                // The fields are carried over unchanged; only the permission set is replaced.
                HelpDeskUserGroupDetails updatedDetails = new HelpDeskUserGroupDetails( details.getFields(), updatedPermissions );
                String jsonizedDetails = new Json().toJson( updatedDetails );

                // Writing details also sets LastModified on the tblGroup row.
                updateDetails( connection, groupID, lastModified, jsonizedDetails );
                return null;
            } );
        }
        catch( JsonException | SQLException ex )
        {
            throw new PersistenceException( ex );
        }
        return load( groupID );
    }

    /**
     * {@inheritDoc}
     */
    public UserGroupInfo setParentGroup( GUID groupID, GUID parentID, long lastModified )
    {
        conFactoryHolder.throwIfNoConnection();

        boolean updatedResource = false;
        try
        {
            updatedResource = (boolean)DatabaseTransactionUtils.executeAsTransaction( conFactoryHolder.getFactory(), connection -> {
                String groupType = loadGroupType( connection, groupID );
                GroupTypeDef groupTypeDef = getGroupTypeOrThrowIfUnsupported( groupID, groupType );

                boolean isResource = isResource( groupTypeDef );

                if( isResource )
                {
                    int resID = findResourceByGroupIdOrThrow( connection, groupID );
                    // 0 is written as the parent resource ID when the group gets no parent group.
                    int parentResID = 0;

                    if( parentID != null )
                    {
                        // The parent group must itself map to a resource; otherwise
                        // findResourceByGroupIdOrThrow throws before setParentResourceID or the
                        // tblGroup update runs.
                        parentResID = findResourceByGroupIdOrThrow( connection, parentID );
                    }
                    resourcePersistence.setParentResourceID( connection, resID, parentResID );
                }

                // A null parent clears ParentUUID explicitly, making the group top-level in
                // tblGroup as well.
                updateTblGroup( connection, groupID, lastModified, rs -> {
                    if( parentID == null )
                    {
                        rs.updateNull( "ParentUUID" );
                    }
                    else
                    {
                        rs.updateString( "ParentUUID", parentID.toString() );
                    }
                } );
                return isResource;
            } );
        }
        catch( JsonException | SQLException ex )
        {
            throw new PersistenceException( ex );
        }
        return load( groupID );
    }

    /**
     * {@inheritDoc}
     */
    public void delete( GUID groupID )
    {
        conFactoryHolder.throwIfNoConnection();

        try
        {
            DatabaseTransactionUtils.executeAsTransaction( conFactoryHolder.getFactory(), connection -> {
                String groupType = loadGroupType( connection, groupID );
                GroupTypeDef groupTypeDef = getGroupTypeOrThrowIfUnsupported( groupID, groupType );

                boolean isResource = isResource( groupTypeDef );

                // Resource-side data is removed before the tblGroup row.
                if( isResource )
                {
                    resourcePersistence.deleteResource( connection, groupID );
                }

                // A missing group never reaches this delete, because loadGroupType has already
                // thrown for it.
                final String sql = String.format( "DELETE FROM %s WHERE GroupUUID = ?", TBLGROUP );
                try( PreparedStatement pstm = connection.prepareStatement( sql ) )
                {
                    pstm.setString( 1, groupID.toString() );
                    pstm.executeUpdate();
                }

                return isResource;
            } );
        }
        catch( SQLException ex )
        {
            throw new PersistenceException( ex );
        }
    }

    /**
     * {@inheritDoc}
     */
    public InputStream loadBinaryData( @Nonnull GUID groupID, @Nonnull String key )
    {
        conFactoryHolder.throwIfNoConnection();

        final String sql = String.format( "SELECT Data FROM %s WHERE GroupUUID = ? AND DataKey = ?", TBLGROUPBINARY );
        // Uses its own connection outside the transaction helper; try-with-resources closes it
        // when the method returns.
        try( Connection connection = conFactoryHolder.getFactory().getConnection();
             PreparedStatement pstm = connection.prepareStatement( sql ) )
        {
            pstm.setString( 1, groupID.toString() );
            // Keys are lower-cased on every read, write and delete, so Logo and logo address the
            // same entry.
            pstm.setString( 2, key.toLowerCase() );
            try( ResultSet rs = pstm.executeQuery() )
            {
                if( !rs.next() )
                {
                    // A missing entry yields null rather than an exception, and so does a row
                    // whose Data column is NULL.
                    return null;
                }
                // Read fully here, because the result set and connection are closed on return.
                byte[] data = rs.getBytes( "Data" );
                return data == null ? null : new FastBufferedInputStream( new ByteArrayInputStream( data ) );
            }
        }
        catch( SQLException ex )
        {
            throw new PersistenceException( ex );
        }
    }

    /**
     * {@inheritDoc}
     */
    public UserGroupInfo saveBinaryData( @Nonnull GUID groupID, @Nonnull String key, @Nonnull InputStream in, int length, long lastModified )
    {
        conFactoryHolder.throwIfNoConnection();

        try
        {
            DatabaseTransactionUtils.executeAsTransaction( conFactoryHolder.getFactory(), connection -> {
                // LastModified is updated first; its zero-row check throws for an unknown group
                // before any binary row is written.
                updateGroupLastModified( connection, groupID, lastModified );
                saveBinaryData( connection, groupID, key, in, length );
                return null;
            } );
        }
        catch( SQLException ex )
        {
            throw new PersistenceException( ex );
        }
        return load( groupID );
    }

    /**
     * {@inheritDoc}
     */
    public UserGroupInfo deleteBinaryData( @Nonnull GUID groupID, @Nonnull String key, long lastModified )
    {
        conFactoryHolder.throwIfNoConnection();

        try
        {
            DatabaseTransactionUtils.executeAsTransaction( conFactoryHolder.getFactory(), connection -> {
                // As in saveBinaryData, the timestamp update comes first and rejects an unknown
                // group; deleting a key that does not exist is not an error.
                updateGroupLastModified( connection, groupID, lastModified );
                deleteBinaryData( connection, groupID, key );
                return null;
            } );
        }
        catch( SQLException ex )
        {
            throw new PersistenceException( ex );
        }
        return load( groupID );
    }

    /**
     * Updates last modified time of the group with specified ID.
     *
     * @param groupID ID of the group.
     * @param lastModified New last modified timestamp.
     * @throws SQLException if an SQL error occurs.
     */
    private void updateGroupLastModified( Connection connection, GUID groupID, long lastModified ) throws SQLException
    {
        final String sql = String.format( "UPDATE %s SET LastModified = ? WHERE GroupUUID = ?", TBLGROUP );
        try( PreparedStatement pstm = connection.prepareStatement( sql ) )
        {
            pstm.setTimestamp( 1, new Timestamp( lastModified ) );
            pstm.setString( 2, groupID.toString() );

            // executeUpdate returns the number of matched rows; 0 means no group has this ID.
            if( pstm.executeUpdate() == 0 )
            {
                throwThatGroupDoesNotExist( groupID );
            }
        }
    }

    /**
     * Saves the binary data with specified key in {@code tblGroupBinary}.
     *
     * @param groupID ID of the group.
     * @param key identifier of binary data.
     * @param in {@link InputStream} with data.
     * @param length length of provided data, if {@code -1} then length is unknown.
     * @throws SQLException if an SQL error occurs.
     */
    private void saveBinaryData( Connection connection, GUID groupID, String key, InputStream in, int length ) throws SQLException
    {
        // Deleting the key first turns the insert into a replace, leaving one row for this group
        // and lower-cased key.
        deleteBinaryData( connection, groupID, key );

        final String sql = String.format( "INSERT INTO %s (GroupUUID, DataKey, Data) VALUES (?, ?, ?)", TBLGROUPBINARY );
        try( PreparedStatement pstm = connection.prepareStatement( sql ) )
        {
            pstm.setString( 1, groupID.toString() );
            pstm.setString( 2, key.toLowerCase() );

            // -1 selects the stream overload without a length; any other value is passed on as the
            // byte count.
            if( length == -1 )
            {
                pstm.setBinaryStream( 3, in );
            }
            else
            {
                pstm.setBinaryStream( 3, in, length );
            }

            pstm.executeUpdate();
        }
    }

    /**
     * Deletes data with specified key of the group from {@code tblGroupBinary}.
     *
     * @param groupID ID of the group.
     * @param key identifier of binary data to delete.
     * @throws SQLException if an SQL error occurs.
     */
    private void deleteBinaryData( Connection connection, GUID groupID, String key ) throws SQLException
    {
        String sql = String.format( "DELETE FROM %s WHERE GroupUUID = ? AND DataKey = ?", TBLGROUPBINARY );
        try( PreparedStatement pstm = connection.prepareStatement( sql ) )
        {
            pstm.setString( 1, groupID.toString() );
            pstm.setString( 2, key.toLowerCase() );
            pstm.executeUpdate();
        }
    }

    /**
     * {@inheritDoc}
     */
    public UserGroupInfo reactivate( GUID groupID, long lastModified )
    {
        conFactoryHolder.throwIfNoConnection();

        try
        {
            DatabaseTransactionUtils.executeAsTransaction( conFactoryHolder.getFactory(), connection -> {
                String groupType = loadGroupType( connection, groupID );
                GroupTypeDef groupTypeDef = getGroupTypeOrThrowIfUnsupported( groupID, groupType );

                if( isResource( groupTypeDef ) )
                {
                    // Resource groups also activate their resource row before the group itself is
                    // marked active.
                    resourcePersistence.activateResource( connection, groupID );
                }
                // Sets Active and LastModified in one row update.
                updateTblGroup( connection, groupID, lastModified, rs -> rs.updateBoolean( "Active", true ) );
                return null;
            } );
        }
        catch( JsonException | SQLException ex )
        {
            throw new PersistenceException( ex );
        }
        return load( groupID );
    }

    /**
     * {@inheritDoc}
     */
    public void deleteAll()
    {
        String sql = "DELETE FROM " + TBLGROUP;

        conFactoryHolder.throwIfNoConnection();

        try
        {
            DatabaseTransactionUtils.executeAsTransaction( conFactoryHolder.getFactory(), connection -> {
                // Resource rows and their membership data are removed first, then every tblGroup
                // row, both on the callback's connection.
                resourcePersistence.deleteAllResourcesWithMembershipData( connection );
                try( Statement stm = connection.createStatement() )
                {
                    stm.executeUpdate( sql );
                }
                return null;
            } );
        }
        catch( SQLException ex )
        {
            throw new PersistenceException( ex );
        }
    }

    /**
     * {@inheritDoc}
     */
    public UserGroupInfo deactivate( GUID groupID, boolean removeMembershipData, long lastModified )
    {
        conFactoryHolder.throwIfNoConnection();

        try
        {
            DatabaseTransactionUtils.executeAsTransaction( conFactoryHolder.getFactory(), connection -> {
                String groupType = loadGroupType( connection, groupID );
                GroupTypeDef groupTypeDef = getGroupTypeOrThrowIfUnsupported( groupID, groupType );
                boolean isResource = isResource( groupTypeDef );

                if( isResource )
                {
                    // Resource groups pass the removeMembershipData choice on to the resource
                    // side, which handles both cases.
                    resourcePersistence.deactivateResource( connection, groupID, removeMembershipData );
                }
                else
                {
                    if( removeMembershipData )
                    {
                        // An empty map makes updateMembershipData delete every membership row of
                        // the group and insert none.
                        updateMembershipData( connection, groupID, new HashMap<>() );
                    }
                }

                // The group row stays in place and is only marked inactive, so reactivate can
                // restore it later.
                updateTblGroup( connection, groupID, lastModified, rs -> rs.updateBoolean( "Active", false ) );
                return isResource;
            } );
        }
        catch( JsonException | SQLException ex )
        {
            throw new PersistenceException( ex );
        }
        return load( groupID );
    }

    /**
     * {@inheritDoc}
     */
    public UserGroupInfo load( GUID groupID )
    {
        conFactoryHolder.throwIfNoConnection();

        try
        {
            // The read runs through the transaction helper so that loadRemainingData's extra
            // queries use the same connection.
            return DatabaseTransactionUtils.executeAsTransaction( conFactoryHolder.getFactory(), connection -> {
                final String sqlSelect = String.format( "SELECT * FROM %s WHERE GroupUUID = ?", TBLGROUP );
                try( PreparedStatement pstm = connection.prepareStatement( sqlSelect ) )
                {
                    pstm.setString( 1, groupID.toString() );
                    try( ResultSet rs = pstm.executeQuery() )
                    {
                        if( !rs.next() )
                        {
                            // A missing group yields null here, whereas the mutating methods throw
                            // for an unknown ID.
                            return null;
                        }

                        GUID parentGroupUUID = null;
                        String parentGroupID = rs.getString( "ParentUUID" );
                        if( parentGroupID != null )
                        {
                            try
                            {
                                // An unparsable ParentUUID is logged and the group is returned
                                // with no parent instead of failing.
                                parentGroupUUID = GUID.valueOf( parentGroupID );
                            }
                            catch( IllegalArgumentException ex )
                            {
                                UsersAndGroups.LOGGER.error( String.format(
                                    "ParentGroupID of the group with ID " + "\"%s\" is invalid. It will be ignored.", groupID ) );
                                UsersAndGroups.LOGGER.error( ex );
                            }
                        }
                        String groupName = rs.getString( "GroupName" );
                        String groupType = rs.getString( "GroupType" );
                        // An unsupported stored type throws IllegalArgumentException, which is not
                        // among the exceptions the catch below wraps.
                        GroupTypeDef groupTypeDef = getGroupTypeOrThrowIfUnsupported( groupID, groupType );
                        long lastModified = rs.getTimestamp( "LastModified" ).getTime();
                        boolean active = rs.getBoolean( "Active" );

                        InputStream inputStream = rs.getBinaryStream( "Details" );

                        // The Details stream is parsed while the result set is still open.
                        HelpDeskUserGroupDetails details = readDetailsFrom( inputStream );
                        return loadRemainingData( connection, parentGroupUUID, groupID, groupName, groupTypeDef, lastModified, active, details );
                    }
                }
            } );
        }
        catch( JsonException | SQLException ex )
        {
            throw new PersistenceException( ex );
        }
    }

    /**
     * Loads remaining data required to create {@link UserGroupInfo} object and returns the created object.
     *
     * @param connection JBDC connection.
     * @param parentID ID of the parent group or {@code null}.
     * @param groupID ID of the group.
     * @param groupName Name of the group.
     * @param groupTypeDef Definition of the group type.
     * @param lastModified Last modified time in milliseconds.
     * @param active Indicates whether this group is active or inactive.
     * @param details {@link HelpDeskUserGroupDetails}.
     * @return {@link UserGroupInfo}.
     * @throws SQLException if an SQL error occurs.
     */
    private UserGroupInfo loadRemainingData( Connection connection, @Nullable GUID parentID, GUID groupID, String groupName, GroupTypeDef groupTypeDef,
                                             long lastModified, boolean active, HelpDeskUserGroupDetails details ) throws SQLException
    {
        MutableUserGroupData groupData;

        // For resource groups the name, membership and tblRessourcen fields come from the resource
        // side; only the detail fields come from the JSON.
        if( isResource( groupTypeDef ) )
        {
            // The resource ID addresses the resource membership; a resource group without a
            // resource throws IllegalArgumentException here.
            int resID = findResourceByGroupIdOrThrow( connection, groupID );

            Map<GUID, Set<String>> membersMap = resourcePersistence.loadMembersMap( connection, resID );
            UserGroupMembership membership = UserGroupPersistenceUtils.convertToUserGroupMembershipOrThrowIfInvalid( groupID, groupTypeDef, membersMap );

            ResourceData resourceData = resourcePersistence.loadResourceData( connection, groupID );

            // Detail fields are converted first and each resource field is then put into the same
            // object; the two field lists never overlap, see
            // getFieldsForResourceGroupsToStoreAsDetails.
            groupData = UserGroupPersistenceUtils.convertToMutableUserGroupData( groupID, getFieldsForResourceGroupsToStoreAsDetails(), details.getFields() );
            MutableUserGroupData resourceDataFields = resourceData.getData();
            resourceDataFields.getIncludedFields().forEach( fieldFromResource -> groupData.put( fieldFromResource, resourceDataFields.get( fieldFromResource ) ) );

            Set<Permission> permissions = UserGroupPersistenceUtils.convertKeysToPermissions( details.getPermissions() );
            // The name passed on is the resource name, not the GroupName column of tblGroup.
            return UserGroupInfo.create( parentID, groupID, resourceData.getName(), groupTypeDef.getGroupType(), lastModified, membership, groupData,
                                         permissions, active );
        }

        Map<GUID, Set<String>> membersMap = loadMembersMap( connection, groupID );
        UserGroupMembership membership = UserGroupPersistenceUtils.convertToUserGroupMembershipOrThrowIfInvalid( groupID, groupTypeDef, membersMap );

        // The field list handed to the conversion is the one associated with the group's type.
        List<UserGroupField<Object>> fieldsToInclude = FieldAndGroupTypeAssociationMap.getFieldsFor( groupTypeDef.getGroupType() );
        groupData = UserGroupPersistenceUtils.convertToMutableUserGroupData( groupID, fieldsToInclude, details.getFields() );

        Set<Permission> permissions = UserGroupPersistenceUtils.convertKeysToPermissions( details.getPermissions() );
        return UserGroupInfo.create( parentID, groupID, groupName, groupTypeDef.getGroupType(), lastModified, membership, groupData, permissions, active );
    }

    /**
     * Creates new {@link HelpDeskUserGroupDetails} object and initializes it with values read from specified {@link InputStream}.
     *
     * @param inputStream Input stream that contains jsonized details of a group.
     * @return New {@link HelpDeskUserGroupDetails} object.
     * @throws PersistenceException if an exception occurs while reading jsonized data from stream.
     */
    private HelpDeskUserGroupDetails readDetailsFrom( InputStream inputStream )
    {
        // A NULL Details column arrives as a null stream and is read as empty fields with no
        // permissions.
        if( inputStream == null )
        {
            return new HelpDeskUserGroupDetails( new HashMap<>(), new HashSet<>() );
        }

        try
        {
            return (HelpDeskUserGroupDetails)new Json().fromJson( inputStream, HelpDeskUserGroupDetails.class, new HashMap(), null );
        }
        catch( JsonException | IOException ex )
        {
            // JSON and stream errors are wrapped, so callers see only PersistenceException from
            // parsing.
            throw new PersistenceException( ex );
        }
    }

    /**
     * Provides iterator with all user group information.
     * <p>
     * Can not be used for editing, deleting and/or inserting.
     *
     * @return Iterator with all user group information.
     */
    @SuppressFBWarnings(value = "SQL_INJECTION_JDBC", justification = "SQL query is fixed")
    public Iterator<UserGroupInfo> getUserGroupInfoIterator()
    {
        // Waits on the holder through waitOnConnectionEstablished, where the other public methods
        // call throwIfNoConnection.
        conFactoryHolder.waitOnConnectionEstablished();

        try
        {
            // The connection stays open after this method returns; the iterator reads rows from it
            // lazily and execOnFinish closes it.
            final Connection connection = conFactoryHolder.getFactory().getConnection();
            final Statement stm;
            final ResultSet rs;
            try
            {
                stm = connection.createStatement();
                // The fetch size is a hint to the driver for how many rows to retrieve per round
                // trip.
                stm.setFetchSize( 1000 );
                final String sql = "SELECT * FROM " + TBLGROUP;
                rs = stm.executeQuery( sql );
            }
            catch( SQLException ex )
            {
                // closing the connection closes its statement too
                connection.close();
                throw ex;
            }

            // Each call advances the shared result set until a row yields a group and returns that
            // group, or returns null once the rows run out.
            Function<ResultSet, UserGroupInfo> readFromRS = ( resultSet ) -> {
                try
                {
                    while( rs.next() )
                    {
                        String groupType = rs.getString( "GroupType" );
                        GroupTypeDef groupTypeDef = groupTypes.get( groupType );

                        // Rows whose type was not given to init are skipped without logging.
                        if( groupTypeDef == null )
                        {
                            continue;
                        }

                        GUID groupUUID = null;
                        try
                        {
                            groupUUID = GUID.valueOf( rs.getString( "GroupUUID" ) );
                        }
                        catch( IllegalArgumentException ex )
                        {
                            UsersAndGroups.LOGGER.error( "Found user group with invalid ID:" );
                            UsersAndGroups.LOGGER.error( ex );
                            // A row with an invalid GroupUUID is logged and skipped, since no
                            // group can be built without its ID.
                            continue;
                        }

                        GUID parentGroupUUID = null;
                        String parentGroupID = rs.getString( "ParentUUID" );
                        if( parentGroupID != null )
                        {
                            try
                            {
                                parentGroupUUID = GUID.valueOf( parentGroupID );
                            }
                            catch( IllegalArgumentException ex )
                            {
                                UsersAndGroups.LOGGER.error( String.format(
                                    "ParentGroupID of the group with ID " + "\"%s\" is invalid. It will be ignored.", groupUUID ) );
                                UsersAndGroups.LOGGER.error( ex );
                            }
                        }

                        String groupName = rs.getString( "GroupName" );
                        long lastModified = rs.getTimestamp( "LastModified" ).getTime();
                        boolean active = rs.getBoolean( "Active" );

                        InputStream inputStream = rs.getBinaryStream( "Details" );

                        try
                        {
                            HelpDeskUserGroupDetails details = readDetailsFrom( inputStream );
                            // loadRemainingData runs further queries on the same connection while
                            // this result set is still open.
                            return loadRemainingData( connection, parentGroupUUID, groupUUID, groupName, groupTypeDef, lastModified, active, details );
                        }
                        catch( Exception ex )
                        {
                            // Any failure while building one group is logged with its ID and the
                            // loop moves on to the next row.
                            UsersAndGroups.LOGGER.error( String.format( "Could not read data of group with ID \"%s\".", groupUUID ) );
                            UsersAndGroups.LOGGER.error( ex );
                        }
                    }
                    return null;
                }
                catch( JsonException | SQLException ex )
                {
                    throw new PersistenceException( ex );
                }
            };

            // Closes the result set, statement and connection in that order, each in its own try,
            // so one failing close does not stop the others.
            Runnable execOnFinish = () -> {
                try
                {
                    rs.close();
                }
                catch( SQLException exc )
                {
                    // ignore
                }
                try
                {
                    stm.close();
                }
                catch( SQLException exc )
                {
                    // ignore
                }
                try
                {
                    connection.close();
                }
                catch( SQLException exc )
                {
                    // ignore
                }
            };

            // The iterator gets the result set, the row reader and the cleanup that closes the
            // resources opened above.
            return new ResultSetBasedIterator<>( rs, readFromRS, execOnFinish );
        }
        catch( SQLException ex )
        {
            throw new PersistenceException( ex );
        }
    }

    /**
     * Moves all tickets from specified resource and all its subresources to specified target resource.
     *
     * @param ticketSourceResource ID of the resource and all its subresources from which all tickets will be moved.
     * @param ticketTargetResource ID of the resource to which all tickets will be moved from specified source resource and its subresources.
     * @param responsibleUser Responsible user for moving tickets.
     * @throws SQLException if any SQL error occurs.
     */
    public void moveTicketsFromResourceAndItsSubResources( int ticketSourceResource, int ticketTargetResource, UserAccount responsibleUser )
        throws SQLException
    {
        conFactoryHolder.throwIfNoConnection();

        final List<Integer> resAndSubResIDs = new ArrayList<>();

        // Collects the source ResID plus every resource whose ParentRes is the source, so one
        // level of sub-resources; for source 5 with children 8 and 9 the list holds 5, 8 and 9.
        try( Connection con = conFactoryHolder.getFactory().getConnection() )
        {
            try( PreparedStatement pstm = con.prepareStatement( "SELECT ResID FROM tblRessourcen WHERE ResID = ? OR ParentRes = ?" ) )
            {
                pstm.setInt( 1, ticketSourceResource );
                pstm.setInt( 2, ticketSourceResource );

                try( ResultSet rs = pstm.executeQuery() )
                {
                    while( rs.next() )
                    {
                        int id = rs.getInt( 1 );
                        resAndSubResIDs.add( id );
                    }
                }
            }
        }

        // The connection is already closed when the move is passed to TicketManager; if no
        // resource matches, an empty list is passed on. SQLException is declared here rather than
        // wrapped.
        TicketManager.getMaintenance().moveAllTicketsFromDeletedResources( resAndSubResIDs, ticketTargetResource );
    }

    /**
     * Checks whether specified resource and its subresources have tickets.
     *
     * @param ticketSourceResource ID of the resource and all its subresources from which all tickets will be moved.
     * @return {@code true} if specified resource or one of its subresources have tickets, {@code false} otherwise.
     */
    public boolean resourceAndSubResourcesHaveTickets( int ticketSourceResource )
    {
        conFactoryHolder.throwIfNoConnection();

        try( Connection con = conFactoryHolder.getFactory().getConnection() )
        {
            // Counts tblAuftraege rows for the same set of resources that
            // moveTicketsFromResourceAndItsSubResources collects; a count of 3 gives true and 0
            // gives false.
            try( PreparedStatement pstm = con.prepareStatement( "SELECT COUNT(*) FROM tblAuftraege WHERE ResID " +
                "IN (SELECT ResID FROM tblRessourcen WHERE ResID = ? OR ParentRes = ?)" ) )
            {
                pstm.setInt( 1, ticketSourceResource );
                pstm.setInt( 2, ticketSourceResource );

                try( ResultSet rs = pstm.executeQuery() )
                {
                    if( rs.next() )
                    {
                        return rs.getInt( 1 ) > 0;
                    }
                }
            }
        }
        catch( SQLException ex )
        {
            throw new PersistenceException( ex );
        }

        // Reached only if the count query returns no row.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    public int findResourceByGroupIdOrThrow( GUID groupID )
    {
        conFactoryHolder.throwIfNoConnection();

        try( Connection connection = conFactoryHolder.getFactory().getConnection() )
        {
            // Opens its own connection, which try-with-resources closes once the ID is returned or
            // the lookup throws.
            return findResourceByGroupIdOrThrow( connection, groupID );
        }
        catch( SQLException ex )
        {
            throw new PersistenceException( ex );
        }
    }

    /**
     * Delegates call to {@link ResourcePersistence#findResourceByGroupId(Connection, GUID)} with specified parameters and returns found resource ID or
     * throws {@link IllegalArgumentException} if there are no resource with specified ID.
     *
     * @param connection JBDC connection.
     * @param groupID ID of the group which represents the resource that will be returned.
     * @return ID of the resource which is represented by group with specified ID.
     * @throws IllegalArgumentException if there are no such resource.
     * @throws SQLException if an SQL error occurs.
     */
    private int findResourceByGroupIdOrThrow( Connection connection, GUID groupID ) throws SQLException
    {
        // Turns the optional lookup result into an int and throws IllegalArgumentException, not
        // PersistenceException, when no resource belongs to the group.
        return resourcePersistence.findResourceByGroupId( connection, groupID )
                                  .orElseThrow( () -> new IllegalArgumentException( "there is no resource matching group with ID " + groupID ) );
    }

    /**
     * Checks whether specified group type represents resource.
     *
     * @param groupTypeDef {@link GroupTypeDef}.
     * @return {@code true} if specified group type represents resource, {@code false} otherwise.
     */
    private boolean isResource( GroupTypeDef groupTypeDef )
    {
        // Compares the group type of the definition with the resource type constant.
        return HDUsersAndGroups.RESOURCE.equals( groupTypeDef.getGroupType() );
    }

    /**
     * Returns {@link GroupTypeDef} or throws {@link IllegalArgumentException} if specified group type is not supported.
     *
     * @param groupID ID of the group.
     * @param groupType Name of the group type.
     * @return {@link GroupTypeDef} if specified group type is supported.
     * @throws IllegalArgumentException if the specified group type is not supported.
     */
    private GroupTypeDef getGroupTypeOrThrowIfUnsupported( GUID groupID, String groupType )
    {
        // Unknown names come from rows stored with a type that was not given to init; the message
        // names both the group and the type.
        GroupTypeDef typeDef = groupTypes.get( groupType );
        if( typeDef == null )
        {
            throw new IllegalArgumentException( String.format( "group with ID %s has unsupported type: %s", groupID, groupType ) );
        }
        return typeDef;
    }

    /**
     * Checks whether length of the group name exeeds limit and throws {@link IllegalArgumentException} if that is indeed the case.
     *
     * @param groupName Name of the group.
     * @param isResource {@code true} if group is a resource, {@code false} otherwise.
     */
    private void throwIfGroupNameLenghtExceedsLengthLimit( String groupName, boolean isResource )
    {
        // Null names pass and the limit is inclusive, so 100 characters pass and 101 throw; length
        // counts UTF-16 chars, not bytes.
        if( groupName != null && groupName.length() > NAME_LENGTH_LIMIT )
        {
            String msg = String.format( "length of the %s name must not exceed limit of %d characters: %s", isResource ? "resource" : "group",
                                        NAME_LENGTH_LIMIT, groupName );
            throw new IllegalArgumentException( msg );
        }
    }

    /**
     * Throws PersistenceException with information that group with specified ID does not exist.
     *
     * @param groupID ID of the group.
     */
    private void throwThatGroupDoesNotExist( GUID groupID )
    {
        // Always throws, so code after a call never runs; the message comes from the
        // error.groupDoesNotExist key with the group ID as argument.
        throw new PersistenceException( UsersAndGroups.MSG.getMsg( "error.groupDoesNotExist", new Object[]
        { groupID } ) );
    }
}
