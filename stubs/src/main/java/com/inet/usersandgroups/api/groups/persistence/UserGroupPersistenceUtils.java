// Stand-in for the platform's helpers of group storages, written from the program's calls; not the maker's code.
package com.inet.usersandgroups.api.groups.persistence;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.Field;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.GroupTypeDef;
import com.inet.usersandgroups.api.groups.MemberToTypeCardinality;
import com.inet.usersandgroups.api.groups.MembershipType;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupMembership;

/**
 * Conversions and checks that group storages share.
 */
public class UserGroupPersistenceUtils {

    private UserGroupPersistenceUtils() {
    }

    /**
     * @param keys permission keys
     * @return the permissions; keys of permissions that are not registered are dropped
     */
    public static Set<Permission> convertKeysToPermissions( Set<String> keys ) {
        Set<Permission> permissions = new HashSet<>();
        if( keys != null ) {
            for( String key : keys ) {
                try {
                    permissions.add( Permission.valueOf( key ) );
                } catch( IllegalArgumentException ex ) {
                    UsersAndGroups.LOGGER.debug( "Unknown permission dropped: " + key );
                }
            }
        }
        return permissions;
    }

    /**
     * Converts stored members (membership types by key) into a membership and checks it against the group type.
     * @param groupID the group
     * @param groupTypeDef the type of the group
     * @param membersMap the members with the keys of their membership types
     * @return the membership
     * @throws IllegalStateException if a key is unknown or a member breaks the rules of the type
     */
    public static UserGroupMembership convertToUserGroupMembershipOrThrowIfInvalid( GUID groupID, GroupTypeDef groupTypeDef, Map<GUID, Set<String>> membersMap ) {
        Map<String, MembershipType> byKey = new HashMap<>();
        groupTypeDef.getMembershipTypes().forEach( type -> byKey.put( type.getKey(), type ) );
        Map<GUID, Set<MembershipType>> members = new LinkedHashMap<>();
        membersMap.forEach( ( memberID, keys ) -> {
            Set<MembershipType> types = new LinkedHashSet<>();
            if( keys != null ) {
                for( String key : keys ) {
                    MembershipType type = byKey.get( key );
                    if( type == null ) {
                        throw new IllegalStateException( "Group " + groupID + ": unknown membership type \"" + key + "\" of member " + memberID );
                    }
                    types.add( type );
                }
            }
            members.put( memberID, types );
        } );
        UserGroupMembership membership = new UserGroupMembership( groupTypeDef.getMembershipTypes(), groupTypeDef.getMemberToTypeCardinality(), members );
        Optional<String> error = membership.validate();
        if( error.isPresent() ) {
            throw new IllegalStateException( "Group " + groupID + ": " + error.get() );
        }
        return membership;
    }

    /**
     * Applies additions and removals to stored members, in place. An empty set of types to remove removes the
     * member; a member whose types were all removed is removed too.
     * @param groupID the group
     * @param membersMap the members with the keys of their membership types, changed in place
     * @param membersToAdd the members and types to add
     * @param membersToRemove the members and types to remove
     * @param cardinality how many membership types a member has
     * @throws IllegalArgumentException if a member breaks the cardinality afterwards
     */
    public static void updateMembersMapAndThrowIfInvalid( GUID groupID, Map<GUID, Set<String>> membersMap, Map<GUID, Set<MembershipType>> membersToAdd,
                                                          Map<GUID, Set<MembershipType>> membersToRemove, MemberToTypeCardinality cardinality ) {
        if( membersToRemove != null ) {
            membersToRemove.forEach( ( memberID, types ) -> {
                Set<String> current = membersMap.get( memberID );
                if( current == null ) {
                    return;
                }
                if( types == null || types.isEmpty() ) {
                    membersMap.remove( memberID );
                    return;
                }
                types.forEach( type -> current.remove( type.getKey() ) );
                if( current.isEmpty() ) {
                    membersMap.remove( memberID );
                }
            } );
        }
        if( membersToAdd != null ) {
            membersToAdd.forEach( ( memberID, types ) -> {
                Set<String> current = membersMap.computeIfAbsent( memberID, id -> new LinkedHashSet<>() );
                if( types != null ) {
                    types.forEach( type -> current.add( type.getKey() ) );
                }
            } );
        }
        if( cardinality == MemberToTypeCardinality.One ) {
            membersMap.forEach( ( memberID, keys ) -> {
                if( keys.size() > 1 ) {
                    throw new IllegalArgumentException( "Group " + groupID + ": member " + memberID + " may have only one membership type but has " + keys );
                }
            } );
        }
    }

    /**
     * Converts stored field values (JSON texts by field key) into field values. Values that can not be read or are
     * not valid are replaced by the field's default.
     * @param groupID the group
     * @param fields the fields to include
     * @param storedValues the JSON texts by field key
     * @return the field values
     */
    public static MutableUserGroupData convertToMutableUserGroupData( GUID groupID, List<UserGroupField<Object>> fields, Map<String, String> storedValues ) {
        Map<UserGroupField<Object>, Object> values = new HashMap<>();
        for( UserGroupField<Object> field : fields ) {
            if( storedValues != null && storedValues.containsKey( field.getKey() ) ) {
                String json = storedValues.get( field.getKey() );
                try {
                    values.put( field, json == null ? null : fromJson( json, valueType( field ) ) );
                } catch( Exception ex ) {
                    UsersAndGroups.LOGGER.debug( "Stored value of field " + field.getKey() + " of group " + groupID + " not readable: " + ex );
                }
            }
        }
        return MutableUserGroupData.createAndFillWithValidValues( groupID, fields, values );
    }

    /**
     * @param storedValues the stored JSON texts by field key
     * @param newValues the new JSON texts by field key
     * @return whether a new value differs from the stored one
     */
    public static boolean hasDifferencesBetweenValues( Map<String, String> storedValues, Map<String, String> newValues ) {
        for( Map.Entry<String, String> entry : newValues.entrySet() ) {
            if( storedValues == null || !storedValues.containsKey( entry.getKey() ) || !Objects.equals( storedValues.get( entry.getKey() ), entry.getValue() ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param field a field
     * @return the value type that the field's class declares, else the class of its default value, else Object
     */
    static Type valueType( Field<?> field ) {
        Class<?> cls = field.getClass();
        while( cls != null && cls != Object.class ) {
            Type superType = cls.getGenericSuperclass();
            if( superType instanceof ParameterizedType && Field.class.isAssignableFrom( (Class<?>)((ParameterizedType)superType).getRawType() ) ) {
                Type arg = ((ParameterizedType)superType).getActualTypeArguments()[0];
                if( arg instanceof Class || arg instanceof ParameterizedType ) {
                    return arg;
                }
            }
            cls = cls.getSuperclass();
        }
        Object defaultValue = field.getDefaultValue();
        return defaultValue == null ? Object.class : defaultValue.getClass();
    }

    /**
     * Reads a JSON text with the program's JSON reader (com.inet.lib.json.Json), which the program brings.
     * @param json the text
     * @param type the value type
     * @return the value
     * @throws Exception if it can not be read
     */
    static Object fromJson( String json, Type type ) throws Exception {
        Class<?> jsonClass = Class.forName( "com.inet.lib.json.Json" );
        Object reader = jsonClass.getConstructor().newInstance();
        Class<?> rawType = type instanceof ParameterizedType ? (Class<?>)((ParameterizedType)type).getRawType() : (Class<?>)type;
        for( Method method : jsonClass.getMethods() ) {
            Class<?>[] params = method.getParameterTypes();
            if( method.getName().equals( "fromJson" ) && params.length == 2 && params[0] == String.class && params[1].isInstance( type ) ) {
                return method.invoke( reader, json, type );
            }
        }
        for( Method method : jsonClass.getMethods() ) {
            Class<?>[] params = method.getParameterTypes();
            if( method.getName().equals( "fromJson" ) && params.length == 2 && params[0] == String.class && params[1] == Class.class ) {
                return method.invoke( reader, json, rawType );
            }
        }
        throw new IllegalStateException( "No JSON reader" );
    }
}
