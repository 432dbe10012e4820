/*
 * Defines the group field holding the IDs of actions allowed for a group. Stored values are cut
 * down to IDs that ActionManager still reports. Search uses a string-map tag whose labels come
 * from the user-side allowed actions field. Text search is enabled only while the group field
 * definition for this key is available.
 */
package com.inet.helpdesk.usersandgroups.groups.fields;

import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.user.fields.FieldAllowedActions;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.CollectionSearchTokenizer;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.ui.fields.group.GroupFieldDefinition;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Collection of action IDs which are allowed for a group
 */

public class GroupFieldAllowedActions extends UserGroupField<Set<Integer>>
{
  /**
   * Also used as the key of the search tag, so stored values and search entries share one name.
   */
  public static final String KEY = "group_allowedactions";

  /**
   * Constructor
   */
  public GroupFieldAllowedActions()
  {
    // The default is an empty set, and FieldTypeFactory.custom() makes the framework use
    // createFieldType below instead of an automatic type.
    super( KEY, Collections.emptySet(), FieldTypeFactory.custom() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull FieldType<Set<Integer>> createFieldType()
  {
    return new FieldType<Set<Integer>>( KEY, this::getLabel )
    {

      @Override
      public @Nullable String getDisplayValue( @Nullable Set<Integer> value )
      {
        return StringFunctions.stringValueOf( value );
      }

      public SearchTag createSearchTag( Supplier<String> labelProvider, @Nonnull FieldTypeFactory fieldTypeFactory )
      {

        // Values are indexed as a string map tokenized per collection element, at search priority
        // -10.
        return new SearchTag( KEY, SearchDataType.StringMap, false, new CollectionSearchTokenizer(), -10, labelProvider, true )
        {
          @Override
          public Map<? extends Comparable<?>, String> getMapData()
          {
            // Action ID to display name pairs are taken from FieldAllowedActions, so group and
            // user searches show the same action names.
            return FieldAllowedActions.getAllowedActionsDisplayNameMap();
          }

          /**
           * Text search is only enabled if the field definition is available.
           *
           * {@inheritDoc}
           */
          @Override
          public boolean isTextSearchEnabled()
          {
            // The definition is found by the same key as KEY; if no definition is registered, text
            // search stays off.
            GroupFieldDefinition<Object> def = UsersAndGroups.getUserGroupFieldDefinitionByKey( "group_allowedactions" );
            if( def == null )
              return false;

            return def.isAvailable( null );
          }
        };
      }
    };
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<Integer> getValidOrDefaultValue( Set<Integer> value, GUID entryID )
  {
    // A missing value becomes an empty set, never null.
    if( value == null )
      return Collections.emptySet();

    // An empty set skips the ActionManager lookup.
    if( !value.isEmpty() )
    {
      List<Integer> validActionIDs = ActionManager.getInstance().getAll( true ).stream().map( FieldVO::getId ).collect( Collectors.toList() );
      // Filters the passed set in place, so the caller's set is changed too. For example, {1, 2,
      // 99} with no action 99 becomes {1, 2}.
      value.retainAll( validActionIDs );
    }
    return super.getValidOrDefaultValue( value, entryID );
  }

  @Override
  public void validate( Set<Integer> value )
  {
    super.validate( value );

    // Rejects null after the base checks, since getValidOrDefaultValue maps null to an empty set.
    BasicFieldValidation.throwIfNull( value );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<Integer> copyValue( Set<Integer> value )
  {
    if( value == null )
      return null;
    // Returns a new HashSet, so later edits such as retainAll do not affect the original; null
    // stays null.
    return new HashSet<>( value );
  }

  @Override
  public String getLabel()
  {
    return HDFieldDisplayNameProvider.getStaticDisplayNameForUserField( "group_allowedactions" );
  }
}
