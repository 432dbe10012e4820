/*
 * Stores user groups as rows of a group table whose Details column holds a JSON blob of field
 * values and permission keys, with memberships kept in a separate memberships table. Groups of the
 * resource type are also written to the resources table through a ResourcePersistence delegate,
 * which then supplies their name, field data and members. Each public mutator checks for a
 * connection, does its reads and writes inside one DatabaseTransactionUtils transaction, and wraps
 * JSON and SQL errors in PersistenceException. When resource data changed, it notifies clients
 * after the transaction, and it then returns the group reloaded through load. init must run once
 * before any other call, because every operation reads the group type map and association map that
 * it fills.
 */
package com.inet.helpdesk.usersandgroups.groups.persistence;

import com.inet.error.PersistenceException;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.utils.DatabaseTransactionUtils;
import com.inet.helpdesk.usersandgroups.ConnectionFactoryHolder;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.ResultSetBasedIterator;
import com.inet.id.GUID;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import srv.ServerUtilities;
import srv.SpecialSqlCommand;
import srv.controller.OpenOrderController;
import srv.controller.ticket.attributes.Resource;

/**
 * Helpdesk-specific implementation of group persistence that is based on
 * database tables. Groups of the resource type are additionally stored in the
 * resources table.
 */
public class HelpDeskUserGroupPersistence implements UserGroupPersistence {

  /**
   * Maximum number of characters allowed for a group or resource name, checked on creation and
   * rename. A name of 100 characters passes, one of 101 is rejected, and a null name is not
   * checked.
   */
  public static final int                 NAME_LENGTH_LIMIT           = 100;

  /**
   * Table with one row per group, using the columns GroupUUID, ParentUUID, GroupName, GroupType,
   * LastModified and Details.
   */
  private static String                   TBLGROUP                    = "tblGroup";

  /**
   * Table with one row per member and membership type. A member without any type still gets one
   * row, which holds a blank type.
   */
  private static String                   TBLGROUPMEMBERSHIPS         = "tblGroupMemberships";

  /** Delegate for operations on RESOURCES table. */
  private final ResourcePersistence       resourcePersistence         = new ResourcePersistence();

  /**
   * Loaded and valid group types. This map must be initialized via
   * {@link #init(Set, FieldAndGroupTypeAssociationMap)} before it is used.
   */
  private Map<String, GroupTypeDef>       groupTypes;

  /**
   * Association map between group types and generic fields. This map must be
   * initialized via {@link #init(Set, FieldAndGroupTypeAssociationMap)} before
   * it is used.
   */
  private FieldAndGroupTypeAssociationMap associationMap;

  /** Holds the {@link ConnectionFactory}. */
  private final ConnectionFactoryHolder  conFactoryHolder            = new ConnectionFactoryHolder();


  /**
   * Sets the {@link ConnectionFactory} to use.
   * 
   * @param connectionFactory the connectionFactory.
   */
  public void connectionCreated( ConnectionFactory connectionFactory ) {
    // Mutators fail through throwIfNoConnection until this has been called, while the iterator
    // waits for it instead.
    conFactoryHolder.setConnectionFactory( connectionFactory );
  }


  /**
   * Validates the arguments and refuses a second initialization. Group types are indexed by their
   * type name into a new map, so two definitions with the same name leave only the one iterated
   * last, and later changes to the passed set do not reach this map.
   */
  @Override
  public void init( Set<GroupTypeDef> groupTypes, FieldAndGroupTypeAssociationMap associationMap ) {
    if( groupTypes == null ) {
      throw new IllegalArgumentException( "group types must not be null" );
    }
    if( groupTypes.isEmpty() ) {
      throw new IllegalArgumentException( "there must be at least one group type" );
    }
    if( associationMap == null ) {
      throw new IllegalArgumentException( "association map must not be null" );
    }
    // The guard only checks whether groupTypes is set, and that happens only after all validation
    // passed, so a call rejected for bad arguments can be repeated.
    if( this.groupTypes != null ) {
      throw new IllegalStateException( "persistence is already initialized" );
    }
    this.groupTypes = new HashMap<>();
    for( GroupTypeDef type : groupTypes ) {
      this.groupTypes.put( type.getGroupType().getName(), type );
    }
    this.associationMap = associationMap;
  }


  /**
   * Creates the group in one transaction and returns its freshly loaded state. For ordinary types
   * the whole groupData goes into the Details JSON. For resource groups, Details start empty, and
   * only fields stored in the resources table are kept. Either a new resource row is inserted, or,
   * when groupData carries a resource ID, an existing resource is linked and its stored name is
   * used. An unsupported type throws IllegalArgumentException before any database access.
   */
  @Override
  public UserGroupInfo saveNew( @Nonnull GUID groupID,
                                @Nullable GUID parentID,
                                String groupName,
                                GroupType groupType,
                                long lastModified,
                                MutableUserGroupData groupData ) {
    conFactoryHolder.throwIfNoConnection();

    GroupTypeDef typeDef = groupTypes.get( groupType.getName() );
    if( typeDef == null ) {
      throw new IllegalArgumentException( "unsupported group type: " + groupType.getName() );
    }
    boolean isResource = isResource( typeDef );
    // The length check runs on groupName even when an existing resource is linked and its own name
    // ends up in the group row.
    throwIfGroupNameLenghtExceedsLengthLimit( groupName, isResource );

    if( isResource ) {
      // Reduces the data to the fields that have columns in the resources table, because resource
      // groups keep their field values there rather than in Details.
      MutableUserGroupData baseGroupData = groupData.copyWithSpecifiedFieldsOnly( HDUsersAndGroups.getResourceGroupFieldsWithValuesInTblRessourcen(), true );
      MutableUserGroupData additionalGroupData = new MutableUserGroupData(); // currently,
                                                                             // resources
                                                                             // can only
                                                                             // use
                                                                             // fields
                                                                             // from
                                                                             // RESOURCES
                                                                             // table
      String jsonizedDetails = HelpDeskUserGroupDetails.toJsonizedDetails( additionalGroupData, Collections.emptySet() );
      // Builds the common error prefix; for group "A" of type "T" and cause "x" the message reads:
      // group with name "A" and type "T" can not be created because x.
      Function<String, String> createErrorMsg = cause -> String.format( "group with name \"%s\" and type \"%s\" can not be created because %s",
                                                                        groupName,
                                                                        typeDef.getDisplayName(),
                                                                        cause );
      try {
        DatabaseTransactionUtils.executeAsTransaction( conFactoryHolder.getFactory(), connection -> {
          Integer parentResID = groupData.get( HDUsersAndGroups.RES_FIELD_PARENT_ID );
          // A parent resource ID equal to the field's default value counts as no parent, so only
          // other values make the new resource a sub-resource.
          boolean isSubRes = parentResID != null && !parentResID.equals( HDUsersAndGroups.RES_FIELD_PARENT_ID.getDefaultValue() );
          if( isSubRes ) {
            if( parentID == null ) {
              String msg = String.format( """
                                             ID of parent group must not be missing, in case of groups that represent sub-resources (specified parentResourceID is "%d")""",
                                          parentResID );
              throw new IllegalArgumentException( createErrorMsg.apply( msg ) );
            }
            // The parent group must map to a resource, and that resource must be the one named in
            // the data. For example, parentResourceID 5 with a parent group mapped to resource 7
            // is rejected.
            Integer resIdFromParentGroup = findResourceByGroupIdOrThrow( connection, parentID );
            if( !parentResID.equals( resIdFromParentGroup ) ) {
              String msg = String.format( "specified parentResourceID \"%d\" does not match ID \"%d\" of resource which is represented by specified parent group with ID \"%s\"",
                                          parentResID,
                                          resIdFromParentGroup,
                                          parentID );
              throw new IllegalArgumentException( createErrorMsg.apply( msg ) );
            }
          }

          Integer resID = groupData.get( HDUsersAndGroups.RES_FIELD_ID );
          if( resID == null ) {
            // When a new resource row is created, a parent group is accepted only together with a
            // matching parent resource ID checked above.
            if( parentID != null && !isSubRes ) {
              String msg = String.format( "ID of parent resource must not be missing if parent group is specified (parentGroupID is \"%s\")", parentID );
              throw new IllegalArgumentException( createErrorMsg.apply( msg ) );
            }
            // The group row is inserted before the resource row, and the resource row is given the
            // same groupID.
            insertIntoTblGroup( connection, groupID, parentID, groupName, groupType.getName(), lastModified, jsonizedDetails );
            resourcePersistence.insertIntoTblRessourcen( connection, groupID, groupName, baseGroupData );
          } else {
            // Linking takes the name stored for the resource, so the group row and resource row
            // carry the same name. The resource's group ID is then set to the new group.
            String resourceName = resourcePersistence.loadNameOfActiveResourceWithoutAssociatedGroupOrElseThrow( connection, resID );
            insertIntoTblGroup( connection, groupID, parentID, resourceName, groupType.getName(), lastModified, jsonizedDetails );
            resourcePersistence.updateGroupID( connection, resID, groupID );
          }
          return null;
        } );
      } catch( JsonException | SQLException ex ) {
        throw new PersistenceException( ex );
      }

      // Runs only after the transaction returned. Failures in the notification are logged, not
      // thrown, so the created group is still returned.
      reloadResourceCacheAndUpdateSwingClients();

    } else {
      // Ordinary groups keep all their field values in the Details JSON, with no permissions at
      // creation.
      String jsonizedDetails = HelpDeskUserGroupDetails.toJsonizedDetails( groupData, Collections.emptySet() );
      try {
        DatabaseTransactionUtils.executeAsTransaction( conFactoryHolder.getFactory(), connection -> {
          insertIntoTblGroup( connection, groupID, parentID, groupName, groupType.getName(), lastModified, jsonizedDetails );
          return null;
        } );
      } catch( JsonException | SQLException ex ) {
        throw new PersistenceException( ex );
      }
    }
    // Reads the row back so the caller gets the stored values, including the resource name for
    // linked resources.
    return load( groupID );
  }


  /**
   * Inserts the row through a scrollable, updatable result set, leaving ParentUUID unset when
   * there is no parent, then writes Details with a separate UPDATE from a UTF-8 byte stream of the
   * JSON. It needs the same connection for both steps, because the UPDATE finds the row by
   * GroupUUID. It returns the given ID unchanged.
   */
  private GUID insertIntoTblGroup( Connection connection,
                                   @Nonnull GUID groupID,
                                   @Nullable GUID parentID,
                                   String groupName,
                                   String groupType,
                                   long lastModified,
                                   String jsonizedDetails ) throws SQLException {
    InputStream inputStream = new ByteArrayInputStream( jsonizedDetails.getBytes( StandardCharsets.UTF_8 ) );

    // The condition matches no rows but still yields the table's columns, which moveToInsertRow
    // needs to build the new row.
    String sql = String.format( "SELECT * FROM %s WHERE 1 = 0", TBLGROUP );
    try (Statement stm = connection.createStatement( ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE );
         ResultSet rs = stm.executeQuery( sql ))
    {
      rs.moveToInsertRow();
      rs.updateString( "GroupUUID", groupID.toString() );
      if( parentID != null ) {
        rs.updateString( "ParentUUID", parentID.toString() );
      }
      rs.updateString( "GroupName", groupName );
      rs.updateString( "GroupType", groupType );
      rs.updateTimestamp( "LastModified", new Timestamp( lastModified ) );
      rs.insertRow();
    }

    // the details are written separately with a prepared statement
    String updateSql = String.format( "UPDATE %s SET Details = ? WHERE GroupUUID = ?", TBLGROUP );
    // Matches the row inserted above by GroupUUID; binding the stream avoids putting the JSON text
    // into the SQL.
    try (PreparedStatement pstm = connection.prepareStatement( updateSql )) {
      pstm.setBinaryStream( 1, inputStream );
      pstm.setString( 2, groupID.toString() );
      pstm.executeUpdate();
    }
    return groupID;
  }


  /**
   * Loads the stored type to decide whether the resource row is renamed too, then updates
   * GroupName and LastModified in the same transaction. A missing group throws
   * PersistenceException from loadGroupType, and an unsupported stored type throws
   * IllegalArgumentException. Clients are notified only when a resource was renamed.
   */
  @Override
  public UserGroupInfo setGroupName( GUID groupID, String newGroupName, long lastModified ) {
    conFactoryHolder.throwIfNoConnection();

    final boolean renamedResource;
    try {
      renamedResource = DatabaseTransactionUtils.executeAsTransaction( conFactoryHolder.getFactory(), connection -> {
        String groupType = loadGroupType( connection, groupID );
        GroupTypeDef groupTypeDef = getGroupTypeOrThrowIfUnsupported( groupID, groupType );

        boolean isResource = isResource( groupTypeDef );
        // The check sits inside the transaction because the message depends on the type, and it
        // throws before any row is written.
        throwIfGroupNameLenghtExceedsLengthLimit( newGroupName, isResource );
        if( isResource ) {
          resourcePersistence.updateResourceName( connection, groupID, newGroupName );
        }
        updateTblGroup( connection, groupID, lastModified, rs -> rs.updateString( "GroupName", newGroupName ) );
        return isResource;
      } );
    } catch( JsonException | SQLException ex ) {
      throw new PersistenceException( ex );
    }

    if( renamedResource ) {
      reloadResourceCacheAndUpdateSwingClients();
    }
    return load( groupID );
  }


  /**
   * Rejects changes to the resource ID, since that link is fixed at creation. Resource groups
   * compare each included field with the current resource data and write only when at least one
   * value differs; the group row then gets only a new LastModified. Ordinary groups serialize each
   * value to JSON, merge it over the stored fields, and write only if UserGroupPersistenceUtils
   * reports a difference. Only a changed resource returns true and triggers client notification.
   */
  @Override
  public UserGroupInfo updateGroupData( GUID groupID, long lastModified, MutableUserGroupData groupData ) {
    conFactoryHolder.throwIfNoConnection();

    if( groupData.containsField( HDUsersAndGroups.RES_FIELD_ID ) ) {
      String msg = String.format( """
                                    data of the group with ID %s can not be updated: ID of associated resource can be defined only during creation of the group""",
                                  groupID );
      throw new IllegalArgumentException( msg );
    }

    final boolean updatedResourceData;
    try {
      updatedResourceData = DatabaseTransactionUtils.executeAsTransaction( conFactoryHolder.getFactory(), connection -> {
        String groupType = loadGroupType( connection, groupID );
        GroupTypeDef groupTypeDef = getGroupTypeOrThrowIfUnsupported( groupID, groupType );

        if( isResource( groupTypeDef ) ) {
          ResourceData resourceData = resourcePersistence.loadActiveResourceDataOrThrow( connection, groupID );
          boolean foundDifferences = false;
          MutableUserGroupData dataToUpdate = resourceData.getData();
          // Compares value by value; an old value "A" with a new value "A" leaves foundDifferences
          // false, while "A" and "B" puts "B" into the loaded data and sets it true.
          for( UserGroupField<Object> field : groupData.getIncludedFields() ) {
            Object oldValue = dataToUpdate.get( field );
            Object newValue = groupData.get( field );
            if( !Objects.equals( oldValue, newValue ) ) {
              dataToUpdate.put( field, newValue );
              foundDifferences = true;
            }
          }
          if( foundDifferences ) {
            resourcePersistence.updateResourceData( connection, groupID, dataToUpdate );
            // The updater is empty, so only LastModified changes, because the field values live in
            // the resources table.
            updateTblGroup( connection, groupID, lastModified, rs -> {} );
          }
          return foundDifferences;
        }
        HelpDeskUserGroupDetails details = loadDetailsOrThrow( connection, groupID );
        Map<String, String> jsonizedGroupData = new HashMap<>();
        for( UserGroupField<Object> field : groupData.getIncludedFields() ) {
          Object value = groupData.get( field );
          // Each value is serialized on its own, so the Details map holds each field key with the
          // JSON text of its value, and comparison is done on those texts.
          String jsonData = new Json().toJson( value );
          jsonizedGroupData.put( field.getKey(), jsonData );
        }
        if( UserGroupPersistenceUtils.hasDifferencesBetweenValues( details.getFields(), jsonizedGroupData ) ) {
          // Stored fields missing from groupData keep their values and included fields overwrite
          // them, so fields can be added or changed here but not dropped.
          HashMap<String, String> updatedFields = new HashMap<>( details.getFields() );
          updatedFields.putAll( jsonizedGroupData );
          String jsonizedDetails;
          try {
            // Permissions are carried over unchanged, because only updatePermissions changes them.
            HelpDeskUserGroupDetails updatedDetails = new HelpDeskUserGroupDetails( updatedFields, details.getPermissions() );
            jsonizedDetails = new Json().toJson( updatedDetails );
          } catch( JsonException ex ) {
            throw new PersistenceException( ex );
          }
          updateDetails( connection, groupID, lastModified, jsonizedDetails );
        }
        // Returns false even after writing Details, since only changes to resource data need
        // client notification.
        return false;
      } );
    } catch( JsonException | SQLException ex ) {
      throw new PersistenceException( ex );
    }

    if( updatedResourceData ) {
      reloadResourceCacheAndUpdateSwingClients();
    }
    return load( groupID );
  }


  /**
   * Reads and deserializes the Details blob of one group. A NULL column yields empty details, and
   * a missing row throws PersistenceException.
   */
  private HelpDeskUserGroupDetails loadDetailsOrThrow( Connection connection, GUID groupID ) throws SQLException {
    String sql = String.format( "SELECT Details FROM %s WHERE GroupUUID = ?", TBLGROUP );
    try (PreparedStatement pstm = connection.prepareStatement( sql )) {
      pstm.setString( 1, groupID.toString() );
      try (ResultSet rs = pstm.executeQuery()) {
        if( rs.next() ) {
          InputStream inputStream = rs.getBinaryStream( 1 );
          return readDetailsFrom( inputStream );
        }
      }
    }

    throwThatGroupDoesNotExist( groupID );
    // Never reached, because throwThatGroupDoesNotExist always throws; the return is only there to
    // satisfy the compiler.
    return null;//unreachable
  }


  /**
   * Loads the current map of member to membership types, from the resource delegate for resources
   * or from the memberships table otherwise. UserGroupPersistenceUtils applies additions, removals
   * and the type's cardinality rules to that map, and the whole membership set is then rewritten
   * from it. LastModified is updated in every case, and clients are notified only for resources.
   */
  @Override
  public UserGroupInfo updateMembers( GUID groupID,
                                      long lastModified,
                                      Map<GUID, Set<MembershipType>> membersToAdd,
                                      Map<GUID, Set<MembershipType>> membersToRemove ) {
    conFactoryHolder.throwIfNoConnection();

    final boolean updatedResourceMembers;
    try {
      updatedResourceMembers = DatabaseTransactionUtils.executeAsTransaction( conFactoryHolder.getFactory(), connection -> {
        String groupType = loadGroupType( connection, groupID );
        GroupTypeDef groupTypeDef = getGroupTypeOrThrowIfUnsupported( groupID, groupType );
        MemberToTypeCardinality cardinality = groupTypeDef.getMemberToTypeCardinality();

        boolean isResource = isResource( groupTypeDef );
        if( isResource ) {
          int resID = findResourceByGroupIdOrThrow( connection, groupID );
          Map<GUID, Set<String>> membersMap = resourcePersistence.loadMembersMap( connection, resID );
          // The map is changed in place, and an invalid result throws before anything is written.
          UserGroupPersistenceUtils.updateMembersMapAndThrowIfInvalid( groupID, membersMap, membersToAdd, membersToRemove, cardinality );
          // Resource memberships are stored per member as a Boolean rather than as type names, so
          // the map is converted before writing.
          Map<GUID, Boolean> membershipData = ResourcePersistence.convertToResourceMembershipMap( membersMap );
          resourcePersistence.updateMembershipData( connection, resID, membershipData );
        } else {
          Map<GUID, Set<String>> membersMap = loadMembersMap( connection, groupID );
          UserGroupPersistenceUtils.updateMembersMapAndThrowIfInvalid( groupID, membersMap, membersToAdd, membersToRemove, cardinality );
          updateMembershipData( connection, groupID, membersMap );
        }
        updateTblGroup( connection, groupID, lastModified, rs -> {} );
        return isResource;
      } );
    } catch( JsonException | SQLException ex ) {
      throw new PersistenceException( ex );
    }

    if( updatedResourceMembers ) {
      reloadResourceCacheAndUpdateSwingClients();
    }
    return load( groupID );
  }


  /**
   * Returns the type name stored for the group, which callers then check against the initialized
   * types. A missing row throws PersistenceException.
   */
  private String loadGroupType( Connection connection, GUID groupID ) throws SQLException {
    String sqlSelect = String.format( "SELECT GroupType FROM %s WHERE GroupUUID = ?", TBLGROUP );
    try (PreparedStatement pstm = connection.prepareStatement( sqlSelect )) {
      pstm.setString( 1, groupID.toString() );
      try (ResultSet rs = pstm.executeQuery()) {
        if( rs.next() ) {
          return rs.getString( 1 );
        }
      }
    }
    throwThatGroupDoesNotExist( groupID );
    return null; // unreachable
  }


  /**
   * Groups the membership rows into a map of member to type set. Rows with an unparsable user ID
   * are logged and skipped. A blank type still registers the member, but with no type. For
   * example, rows (U1, blank), (U1, "A") and (U2, blank) give U1 with {A} and U2 with an empty
   * set.
   */
  private Map<GUID, Set<String>> loadMembersMap( Connection connection, GUID groupID ) throws SQLException {
    Map<GUID, Set<String>> membersMap = new HashMap<>();
    String sql = String.format( "SELECT UserUUID, MembershipType FROM %s WHERE GroupUUID = ?", TBLGROUPMEMBERSHIPS );
    try (PreparedStatement pstm = connection.prepareStatement( sql )) {
      pstm.setString( 1, groupID.toString() );
      try (ResultSet rs = pstm.executeQuery()) {
        while( rs.next() ) {
          GUID userUUID;
          try {
            userUUID = GUID.valueOf( rs.getString( 1 ) );
          } catch( IllegalArgumentException ex ) {
            UsersAndGroups.LOGGER.error( String.format( "Account ID of the group member is invalid. Group ID = \"%s\".", groupID ) );
            UsersAndGroups.LOGGER.error( ex );
            continue;
          }
          String membershipType = rs.getString( 2 );
          // The member is added before the blank check, so a member whose only row has a blank
          // type still appears, with an empty set.
          if( !membersMap.containsKey( userUUID ) ) {
            membersMap.put( userUUID, new HashSet<>() );
          }
          if( !membershipType.trim().isEmpty() ) {
            membersMap.get( userUUID ).add( membershipType );
          }
        }
      }
    }
    return membersMap;
  }


  /**
   * Replaces all memberships of the group by deleting its rows and then inserting one row per
   * member and type. For example, {U1: {A, B}} inserts two rows. Because it runs inside the
   * caller's transaction, the delete and inserts take effect together.
   */
  private void updateMembershipData( Connection connection, GUID groupID, Map<GUID, Set<String>> updatedMembersMap ) throws SQLException {
    String sqlDelete = String.format( "DELETE FROM %s WHERE GroupUUID = ?", TBLGROUPMEMBERSHIPS );
    try (PreparedStatement pstm = connection.prepareStatement( sqlDelete )) {
      pstm.setString( 1, groupID.toString() );
      pstm.executeUpdate();
    }

    String sqlInsert = String.format( "INSERT INTO %s (GroupUUID, UserUUID, MembershipType) VALUES (?, ?, ?)", TBLGROUPMEMBERSHIPS );
    try (PreparedStatement pstm = connection.prepareStatement( sqlInsert )) {
      for( GUID memberID : updatedMembersMap.keySet() ) {
        pstm.setString( 1, groupID.toString() );
        pstm.setString( 2, memberID.toString() );
        Set<String> membershipTypes = updatedMembersMap.get( memberID );
        if( membershipTypes.isEmpty() ) {
          // A member without types is written with a blank placeholder, which loadMembersMap trims
          // away while still keeping the member.
          pstm.setString( 3, " " );
          pstm.executeUpdate();
        } else {
          for( String type : membershipTypes ) {
            pstm.setString( 3, type );
            pstm.executeUpdate();
          }
        }
      }
    }
  }


  /**
   * Selects the group row through an updatable result set, sets LastModified, lets the updater
   * change further columns and writes the row back. A missing group throws PersistenceException.
   * The ID is put into the SQL text through toSQLString, not bound as a parameter.
   */
  private void updateTblGroup( Connection connection, GUID groupID, long lastModified, GroupDataRowUpdater updater ) throws SQLException {
    String sql = "SELECT * FROM " + TBLGROUP + " WHERE GroupUUID = " + groupID.toSQLString();
    try (Statement stm = connection.createStatement( ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE );
         ResultSet rs = stm.executeQuery( sql ))
    {
      if( rs.next() ) {
        rs.updateTimestamp( "LastModified", new Timestamp( lastModified ) );
        updater.updateRow( rs );
        rs.updateRow();
      } else {
        throwThatGroupDoesNotExist( groupID );
      }
    }
  }


  /**
   * Callback that sets columns on the current row before updateRow writes it. It must leave the
   * cursor on that row.
   */
  private interface GroupDataRowUpdater {

    void updateRow( ResultSet rs ) throws SQLException;
  }


  /**
   * Overwrites LastModified and Details in one statement. Its callers first load the details,
   * which already throws for a missing group.
   */
  private void updateDetails( Connection connection, GUID groupID, long lastModified, String jsonizedDetails ) throws SQLException {
    InputStream inputStream = new ByteArrayInputStream( jsonizedDetails.getBytes( StandardCharsets.UTF_8 ) );

    String sql = String.format( "UPDATE %s SET LastModified = ?, Details = ? WHERE GroupUUID = ?", TBLGROUP );
    try (PreparedStatement pstm = connection.prepareStatement( sql )) {
      pstm.setTimestamp( 1, new Timestamp( lastModified ) );
      pstm.setBinaryStream( 2, inputStream );
      pstm.setString( 3, groupID.toString() );
      pstm.executeUpdate();
    }
  }


  /**
   * Applies additions before removals to the stored permission keys, so a key in both sets ends up
   * removed; for example, stored {a} with add {b, c} and remove {c} gives {a, b}. Permissions are
   * kept in Details for every group type, resources included, so resources are handled the same
   * way and no client notification is made.
   */
  @Override
  public UserGroupInfo updatePermissions( GUID groupID, long lastModified, Set<String> permissionsToAdd, Set<String> permissionsToRemove ) {
    conFactoryHolder.throwIfNoConnection();
    try {
      DatabaseTransactionUtils.executeAsTransaction( conFactoryHolder.getFactory(), connection -> {
        HelpDeskUserGroupDetails details = loadDetailsOrThrow( connection, groupID );
        Set<String> updatedPermissions = new HashSet<>( details.getPermissions() );
        updatedPermissions.addAll( permissionsToAdd );
        updatedPermissions.removeAll( permissionsToRemove );
        HelpDeskUserGroupDetails updatedDetails = new HelpDeskUserGroupDetails( details.getFields(), updatedPermissions );
        String jsonizedDetails = new Json().toJson( updatedDetails );
        updateDetails( connection, groupID, lastModified, jsonizedDetails );
        return null;
      } );
    } catch( JsonException | SQLException ex ) {
      throw new PersistenceException( ex );
    }
    return load( groupID );
  }


  /**
   * For resource groups, first points the resource at the parent group's resource, or at 0 when
   * parentID is null; a parent group without a resource throws IllegalArgumentException. In every
   * case the group row's ParentUUID is then set or cleared together with LastModified.
   */
  @Override
  public UserGroupInfo setParentGroup( GUID groupID, GUID parentID, long lastModified ) {
    conFactoryHolder.throwIfNoConnection();

    boolean updatedResource = false;
    try {
      updatedResource = DatabaseTransactionUtils.executeAsTransaction( conFactoryHolder.getFactory(), connection -> {
        String groupType = loadGroupType( connection, groupID );
        GroupTypeDef groupTypeDef = getGroupTypeOrThrowIfUnsupported( groupID, groupType );

        boolean isResource = isResource( groupTypeDef );
        if( isResource ) {
          int resID = findResourceByGroupIdOrThrow( connection, groupID );
          // This 0 is the parent resource ID written when no parent group is given.
          int parentResID = 0;
          if( parentID != null ) {
            parentResID = findResourceByGroupIdOrThrow( connection, parentID );
          }
          resourcePersistence.setParentResourceID( connection, resID, parentResID );
        }
        updateTblGroup( connection, groupID, lastModified, rs -> {
          if( parentID == null ) {
            rs.updateNull( "ParentUUID" );
          } else {
            rs.updateString( "ParentUUID", parentID.toString() );
          }
        } );
        return isResource;
      } );
    } catch( JsonException | SQLException ex ) {
      throw new PersistenceException( ex );
    }

    if( updatedResource ) {
      reloadResourceCacheAndUpdateSwingClients();
    }
    return load( groupID );
  }


  /**
   * For resource groups the resource is deactivated, not deleted, before the group row is removed
   * in the same transaction. An unknown ID throws PersistenceException before any change.
   */
  @Override
  public void delete( GUID groupID ) {
    conFactoryHolder.throwIfNoConnection();

    final boolean deactivatedResource;
    try {
      deactivatedResource = DatabaseTransactionUtils.executeAsTransaction( conFactoryHolder.getFactory(), connection -> {
        String groupType = loadGroupType( connection, groupID );
        GroupTypeDef groupTypeDef = getGroupTypeOrThrowIfUnsupported( groupID, groupType );

        boolean isResource = isResource( groupTypeDef );
        if( isResource ) {
          resourcePersistence.deactivateResource( connection, groupID );
        }

        // The delete runs after the type lookup, because that lookup needs the row to still exist.
        String sql = String.format( "DELETE FROM %s WHERE GroupUUID = ?", TBLGROUP );
        try (PreparedStatement pstm = connection.prepareStatement( sql )) {
          pstm.setString( 1, groupID.toString() );
          pstm.executeUpdate();
        }
        return isResource;
      } );
    } catch( SQLException ex ) {
      throw new PersistenceException( ex );
    }

    if( deactivatedResource ) {
      reloadResourceCacheAndUpdateSwingClients();
    }
  }


  /**
   * Deactivates every resource and deletes all group rows in one transaction, then notifies
   * clients unconditionally, since resources were affected.
   */
  @Override
  public void deleteAll() {
    conFactoryHolder.throwIfNoConnection();

    try {
      DatabaseTransactionUtils.executeAsTransaction( conFactoryHolder.getFactory(), connection -> {
        resourcePersistence.deactivateAllResources( connection );

        try (Statement stm = connection.createStatement()) {
          stm.executeUpdate( "DELETE FROM " + TBLGROUP );
        }
        return null;
      } );
    } catch( SQLException ex ) {
      throw new PersistenceException( ex );
    }
    reloadResourceCacheAndUpdateSwingClients();
  }


  /**
   * Reads one group row in its own transaction and builds the UserGroupInfo from it. It returns
   * null when no row exists. An unparsable parent ID is logged and treated as no parent, and an
   * unsupported stored type throws IllegalArgumentException.
   */
  private UserGroupInfo load( GUID groupID ) {
    conFactoryHolder.throwIfNoConnection();

    try {
      return DatabaseTransactionUtils.executeAsTransaction( conFactoryHolder.getFactory(), connection -> {
        String sqlSelect = String.format( "SELECT * FROM %s WHERE GroupUUID = ?", TBLGROUP );
        try (PreparedStatement pstm = connection.prepareStatement( sqlSelect )) {
          pstm.setString( 1, groupID.toString() );
          try (ResultSet rs = pstm.executeQuery()) {
            if( rs.next() ) {
              GUID parentGroupUUID = null;
              String parentGroupID = rs.getString( "ParentUUID" );
              if( parentGroupID != null ) {
                try {
                  parentGroupUUID = GUID.valueOf( parentGroupID );
                } catch( IllegalArgumentException ex ) {
                  UsersAndGroups.LOGGER
                          .error( String.format( "ParentGroupID of the group with ID \"%s\" is invalid. It will be ignored.", groupID ) );
                  UsersAndGroups.LOGGER.error( ex );
                }
              }
              String groupName = rs.getString( "GroupName" );
              String groupType = rs.getString( "GroupType" );
              GroupTypeDef groupTypeDef = getGroupTypeOrThrowIfUnsupported( groupID, groupType );
              // LastModified is read as epoch milliseconds, matching the long values written
              // through Timestamp.
              long lastModified = rs.getTimestamp( "LastModified" ).getTime();
              InputStream inputStream = rs.getBinaryStream( "Details" );
              HelpDeskUserGroupDetails details = readDetailsFrom( inputStream );
              // The same connection is used for the follow-up queries for members and resource
              // data.
              return loadRemainingData( connection, parentGroupUUID, groupID, groupName, groupTypeDef, lastModified, details );
            }
          }
        }
        return null;
      } );
    } catch( JsonException | SQLException ex ) {
      throw new PersistenceException( ex );
    }
  }


  /**
   * For resources, the name, field data and members come from the resource delegate, while the
   * group row supplies only the parent, type, timestamp and permissions; its GroupName column is
   * not used. For other groups, members come from the memberships table, and fields come from
   * Details, limited to those the association map assigns to the type.
   */
  private UserGroupInfo loadRemainingData( Connection connection,
                                           @Nullable GUID parentID,
                                           GUID groupID,
                                           String groupName,
                                           GroupTypeDef groupTypeDef,
                                           long lastModified,
                                           HelpDeskUserGroupDetails details ) throws SQLException {
    if( isResource( groupTypeDef ) ) {
      int resID = findResourceByGroupIdOrThrow( connection, groupID );
      Map<GUID, Set<String>> membersMap = resourcePersistence.loadMembersMap( connection, resID );
      UserGroupMembership membership = UserGroupPersistenceUtils.convertToUserGroupMembershipOrThrowIfInvalid(
                                                                                                               groupID,
                                                                                                               groupTypeDef,
                                                                                                               membersMap );
      // Throws when the group has no active resource row.
      ResourceData resourceData = resourcePersistence.loadActiveResourceDataOrThrow( connection, groupID );
      Set<Permission> permissions = UserGroupPersistenceUtils.convertKeysToPermissions( details.getPermissions() );
      return UserGroupInfo.create( parentID, groupID, resourceData.getName(), groupTypeDef.getGroupType(), lastModified, membership,
                                   resourceData.getData(), permissions );
    }
    Map<GUID, Set<String>> membersMap = loadMembersMap( connection, groupID );
    UserGroupMembership membership = UserGroupPersistenceUtils.convertToUserGroupMembershipOrThrowIfInvalid( groupID,
                                                                                                            groupTypeDef,
                                                                                                            membersMap );
    // Stored fields that the association map does not list for this type are left out of the
    // result.
    List<UserGroupField<Object>> fieldsToInclude = associationMap.getFieldsFor( groupTypeDef.getGroupType() );
    MutableUserGroupData groupData = UserGroupPersistenceUtils.convertToMutableUserGroupData( groupID, fieldsToInclude, details.getFields() );
    Set<Permission> permissions = UserGroupPersistenceUtils.convertKeysToPermissions( details.getPermissions() );
    return UserGroupInfo.create( parentID, groupID, groupName, groupTypeDef.getGroupType(), lastModified, membership, groupData, permissions );
  }


  /**
   * Deserializes the Details JSON into field and permission maps. JSON or I/O failures become
   * PersistenceException.
   */
  private HelpDeskUserGroupDetails readDetailsFrom( InputStream inputStream ) {
    if( inputStream == null ) {
      /* details column may be NULL */
      return new HelpDeskUserGroupDetails( new HashMap<>(), new HashSet<>() );
    }
    try {
      return new Json().fromJson( inputStream, HelpDeskUserGroupDetails.class, new HashMap(), null );
    } catch( JsonException | IOException ex ) {
      throw new PersistenceException( ex );
    }
  }


  /**
   * Opens its own connection, statement and result set, which stay open for the iterator's
   * lifetime. ResultSetBasedIterator is given readFromRS to produce each element and execOnFinish
   * to close everything. Unlike the mutators, it waits for the connection instead of failing. If
   * setup fails, whatever was already opened is closed before the exception is rethrown.
   */
  @Override
  public Iterator<UserGroupInfo> getUserGroupInfoIterator() {
    conFactoryHolder.waitOnConnectionEstablished();

    try {
      Connection connection = conFactoryHolder.getFactory().getConnection();
      Statement stm;
      ResultSet rs;
      try {
        stm = connection.createStatement();
      } catch( SQLException ex ) {
        connection.close();
        throw ex;
      }
      try {
        // Asks the driver to fetch rows in batches of 1000 rather than loading the whole table at
        // once.
        stm.setFetchSize( 1000 );
        String sql = "SELECT * FROM " + TBLGROUP;
        rs = stm.executeQuery( sql );
      } catch( SQLException ex ) {
        close( null, stm, null );
        connection.close();
        throw ex;
      }

      // Advances the shared result set until one row yields a group, and returns null once no row
      // remains. Rows with an unknown type, an invalid ID, or data that fails to load are skipped;
      // only SQL or JSON errors from the cursor itself end iteration with PersistenceException.
      // The extra queries in loadRemainingData run on the same connection while this result set is
      // open.
      Function<ResultSet, UserGroupInfo> readFromRS = resultSet -> {
        try {
          while( rs.next() ) {
            String groupType = rs.getString( "GroupType" );
            GroupTypeDef groupTypeDef = groupTypes.get( groupType );
            // Unlike load, unsupported types are skipped silently instead of throwing.
            if( groupTypeDef == null ) {
              continue;
            }

            GUID groupUUID = null;
            try {
              groupUUID = GUID.valueOf( rs.getString( "GroupUUID" ) );
            } catch( IllegalArgumentException ex ) {
              UsersAndGroups.LOGGER.error( "Found user group with invalid ID:" );
              UsersAndGroups.LOGGER.error( ex );
              continue;
            }

            GUID parentGroupUUID = null;
            String parentGroupID = rs.getString( "ParentUUID" );
            if( parentGroupID != null ) {
              try {
                parentGroupUUID = GUID.valueOf( parentGroupID );
              } catch( IllegalArgumentException ex ) {
                UsersAndGroups.LOGGER
                        .error( String.format( "ParentGroupID of the group with ID \"%s\" is invalid. It will be ignored.", groupUUID ) );
                UsersAndGroups.LOGGER.error( ex );
              }
            }

            String groupName = rs.getString( "GroupName" );
            long lastModified = rs.getTimestamp( "LastModified" ).getTime();
            InputStream inputStream = rs.getBinaryStream( "Details" );
            try {
              HelpDeskUserGroupDetails details = readDetailsFrom( inputStream );
              return loadRemainingData( connection, parentGroupUUID, groupUUID, groupName, groupTypeDef, lastModified, details );
            } catch( Exception ex ) {
              UsersAndGroups.LOGGER.error( String.format( "Could not read data of group with ID \"%s\".", groupUUID ) );
              UsersAndGroups.LOGGER.error( ex );
            }
          }
        } catch( JsonException | SQLException ex ) {
          throw new PersistenceException( ex );
        }
        return null;
      };

      // Closes the result set, the statement and the connection in that order. Each close swallows
      // its own error so that the later ones still run.
      Runnable execOnFinish = () -> {
        try {
          rs.close();
        } catch( SQLException ignore ) {
          // nothing
        }
        try {
          stm.close();
        } catch( SQLException ignore ) {
          // nothing
        }
        try {
          connection.close();
        } catch( SQLException ignore ) {
          // nothing
        }
      };
      return new ResultSetBasedIterator<>( rs, readFromRS, execOnFinish );
    } catch( SQLException ex ) {
      throw new PersistenceException( ex );
    }
  }


  /**
   * Moves the open tickets of the source resource and its sub-resources to the
   * target resource and removes the memberships of these resources.
   */
  public void moveTicketsAndRemoveResourceMemberships( int ticketSourceResource, int ticketTargetResource, UserAccount responsibleUser ) throws SQLException {
    // Uses its own connection outside DatabaseTransactionUtils, and every statement is closed in
    // the finally block. It first collects the source resource and its direct sub-resources, those
    // whose ParentRes is the source, only one level deep.
    conFactoryHolder.throwIfNoConnection();
    Connection con = conFactoryHolder.getFactory().getConnection();

    PreparedStatement pstAuf = null;
    PreparedStatement pstBun = null;
    Statement st = null;
    Statement stRead = null;
    ResultSet rsRead = null;
    Statement stRea = null;
    ResultSet rsRea = null;
    try {
      Set<Integer> resAndSubResIDs = new HashSet<>();
      try (
           PreparedStatement pstm = con.prepareStatement( "SELECT ResID FROM tblRessourcen WHERE ResID = ? OR ParentRes = ?" ))
      {
        pstm.setInt( 1, ticketSourceResource );
        pstm.setInt( 2, ticketSourceResource );
        try (ResultSet rs = pstm.executeQuery()) {
          while( rs.next() ) {
            int id = rs.getInt( 1 );
            resAndSubResIDs.add( id );
          }
        }
      }

      // For example, source 3 with sub-resources 4 and 5 gives the text "3,4,5", which is placed
      // into the IN lists below.
      String commaSeparatedResIDs = resAndSubResIDs.stream().map( String::valueOf ).collect( Collectors.joining( "," ) );
      int userIdInt = HDUsersAndGroups.getUserID( responsibleUser );
      String responsible = responsibleUser.getDisplayName();
      OpenOrderController controller = ServerUtilities.getOpenOrderController();
      Timestamp now = ServerUtilities.now();
      Resource newResi = controller.getResource( ticketTargetResource );

      // The target ID is written into the SQL text, and only AufID is bound for each ticket.
      pstAuf = con.prepareStatement( "Update tblAuftraege Set ResID = " + ticketTargetResource + " WHERE AufID = ?" );
      pstBun = con.prepareStatement( "Update tblBuendel Set Bearbeiter = ?, BearbeitungsDatum = ?, Status = 101 WHERE BunID = ?" );
      stRead = con.createStatement();
      // Selects tickets on any of the collected resources whose bundle status is above 99 and
      // below 300 and whose Master value is not zero.
      rsRead = stRead.executeQuery( "SELECT tblAuftraege.AufID, tblAuftraege.ResID"
                                    + " FROM tblBuendel"
                                    + " INNER JOIN tblAuftraege"
                                    + " ON tblBuendel.BunID = tblAuftraege.BunID"
                                    + " WHERE tblAuftraege.ResID IN (" + commaSeparatedResIDs + ")"
                                    + " AND tblBuendel.Status < 300"
                                    + " AND tblBuendel.Status > 99"
                                    + " AND tblAuftraege.Master <> 0" );
      stRea = con.createStatement( ResultSet.TYPE_SCROLL_SENSITIVE, ResultSet.CONCUR_UPDATABLE );
      // Gives addRealisierung an updatable result set with the table's columns and no rows.
      rsRea = stRea.executeQuery( "SELECT * FROM tblRealisierung WHERE 1=0" );
      st = con.createStatement();
      SpecialSqlCommand command = new SpecialSqlCommand( con, "SetBuendelStatus", "UPDATE tblBuendel SET Status = ? WHERE BunID = ?", -1, 0, false, 5,
                                                         false );
      // For each selected ticket it records the change with a text made from both resources'
      // display values, for example "A -> B". It then sets the ticket's ResID to the target,
      // updates the bundle whose BunID equals the ticket ID with the responsible name, the current
      // time and status 101, and runs the SetBuendelStatus command with the acting user's ID and
      // email.
      while( rsRead.next() ) {
        int ticketId = rsRead.getInt( "AufID" );
        Resource currentRes = controller.getResource( rsRead.getInt( "ResID" ) );
        String text = currentRes.getDisplayValue() + " -> " + newResi.getDisplayValue();
        ServerUtilities.addRealisierung( null, rsRea, ticketId, ticketId, 8, 0, now, now, null, userIdInt,
                                         responsible, null, null, null, null, 0, null, 0, text, null );
        pstAuf.setInt( 1, ticketId );
        pstAuf.execute();
        pstBun.setString( 1, responsible );
        pstBun.setTimestamp( 2, now );
        pstBun.setInt( 3, ticketId );
        pstBun.execute();

        final int cacheReloadFlag = -2;
        command.setInt( 1, cacheReloadFlag );
        command.setInt( 2, 101 );
        command.setInt( 3, ticketId );
        command.setInt( 4, 3 );
        command.setInt( 5, userIdInt );
        command.setString( 6, responsibleUser.getValue( UsersAndGroups.FIELD_EMAIL ) );
        command.executeUpdate();
      }
      command.close();
      // After the loop, every ticket still on the collected resources is moved regardless of its
      // status, and the membership rows of all these resources are deleted from tblRessourcenUser.
      st.executeUpdate( "Update tblAuftraege Set ResID = " + ticketTargetResource + " WHERE ResID IN (" + commaSeparatedResIDs + ")" );
      st.executeUpdate( "DELETE FROM tblRessourcenUser WHERE ResID IN (" + commaSeparatedResIDs + ")" );
    } finally {
      try {
        st.close();
      } catch( Exception ignore ) {
        // nothing
      }
      close( pstAuf, stRea, rsRea );
      close( pstBun, stRead, rsRead );
      try {
        con.close();
      } catch( Exception ignore ) {
        // nothing
      }
    }
  }


  /**
   * Closes the result set, then the prepared statement, then the statement, skipping nulls and
   * swallowing errors so that one failed close does not stop the rest.
   */
  private void close( PreparedStatement pst, Statement st, ResultSet rs ) {
    if( rs != null ) {
      try {
        rs.close();
      } catch( Throwable ignore ) {
        // nothing
      }
    }
    if( pst != null ) {
      try {
        pst.close();
      } catch( Throwable ignore ) {
        // nothing
      }
    }
    if( st != null ) {
      try {
        st.close();
      } catch( Throwable ignore ) {
        // nothing
      }
    }
  }


  /**
   * Opens a short-lived connection that try-with-resources closes. SQL errors are wrapped in
   * PersistenceException, and a group without a resource throws IllegalArgumentException.
   */
  public int findResourceByGroupIdOrThrow( GUID groupID ) {
    conFactoryHolder.throwIfNoConnection();
    try (Connection connection = conFactoryHolder.getFactory().getConnection()) {
      return findResourceByGroupIdOrThrow( connection, groupID );
    } catch( SQLException ex ) {
      throw new PersistenceException( ex );
    }
  }


  private int findResourceByGroupIdOrThrow( Connection connection, GUID groupID ) throws SQLException {
    // An empty lookup result from the delegate becomes an IllegalArgumentException naming the
    // group ID.
    return resourcePersistence.findResourceByGroupId( connection, groupID ).orElseThrow(
                                                                                         () -> new IllegalArgumentException( "there is no resource matching group with ID " + groupID ) );
  }


  private boolean isResource( GroupTypeDef groupTypeDef ) {
    // Resource handling depends only on whether the type equals HDUsersAndGroups.RESOURCE,
    // whatever the type definition's other settings are.
    return HDUsersAndGroups.RESOURCE.equals( groupTypeDef.getGroupType() );
  }


  private GroupTypeDef getGroupTypeOrThrowIfUnsupported( GUID groupID, String groupType ) {
    // Looks up the stored type name in the map filled by init; an unknown name throws
    // IllegalArgumentException with both the ID and the type in the message.
    GroupTypeDef typeDef = groupTypes.get( groupType );
    if( typeDef == null ) {
      throw new IllegalArgumentException( String.format( "group with ID %s has unsupported type: %s", groupID, groupType ) );
    }
    return typeDef;
  }


  private void throwIfGroupNameLenghtExceedsLengthLimit( String groupName, boolean isResource ) {
    // Counts Java string length, i.e. UTF-16 code units.
    if( groupName != null && groupName.length() > NAME_LENGTH_LIMIT ) {
      String msg = String.format( "length of the %s name must not exceed limit of %d characters: %s", isResource ? "resource" : "group",
                                  NAME_LENGTH_LIMIT, groupName );
      throw new IllegalArgumentException( msg );
    }
  }


  private void throwThatGroupDoesNotExist( GUID groupID ) {
    // Always throws, with a localized message from UsersAndGroups.MSG. Since it is declared void,
    // its callers add unreachable return statements.
    throw new PersistenceException( UsersAndGroups.MSG.getMsg( "error.groupDoesNotExist", groupID ) );
  }


  private void reloadResourceCacheAndUpdateSwingClients() {
    try {
      // Any Throwable is logged instead of rethrown, so a failed notification does not make an
      // already committed change look failed.
      ServerUtilities.conti.noticeClientChanges( 64 );
    } catch( Throwable t ) {
      UsersAndGroups.LOGGER.error( t );
    }
  }
}
