/*
 * Defines a user field holding a set of allowed action IDs, empty by default. Its custom field
 * type shows the set as text and builds a search tag. The tag's map data comes from
 * getAllowedActionsDisplayNameMap, which turns each action ID into its display name.
 * getValidOrDefaultValue drops IDs that ActionManager no longer returns before the parent's check.
 * copyValue hands out independent copies.
 */
package com.inet.helpdesk.usersandgroups.user.fields;

import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.CollectionSearchTokenizer;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserField;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The allowed actions for user.
 */
public class FieldAllowedActions extends HDUserField<Set<Integer>>
{

  /**
   * The Key
   */
  public static final String KEY = "allowedactions";

  /**
   * Creates a new FieldAllowedActions.
   */
  public FieldAllowedActions()
  {
    super( KEY, Collections.emptySet(), FieldTypeFactory.custom() );
  }

  @Override
  public @Nonnull FieldType<Set<Integer>> createFieldType()
  {
    return new FieldType<Set<Integer>>( getKey(), () -> getLabel() )
    {
      @Override
      public @Nullable String getDisplayValue( @Nullable Set<Integer> value )
      {
        return StringFunctions.stringValueOf( value );
      }

      /**
       * {@inheritDoc}
       */
      @Override
      public SearchTag createSearchTag( Supplier<String> labelProvider, @Nonnull FieldTypeFactory fieldTypeFactory )
      {
        // CollectionSearchTokenizer splits the set into separate tokens. The map keys are the IDs
        // as strings, which matches the StringMap data type.
        return new SearchTag( KEY, SearchDataType.StringMap, false, new CollectionSearchTokenizer(), -10,
                              () -> HDFieldDisplayNameProvider.getStaticDisplayNameForUserField( KEY ), true )
        {
          @Override
          public Map<? extends Comparable<?>, String> getMapData()
          {
            return getAllowedActionsDisplayNameMap();
          }

          @Override
          public boolean isTextSearchEnabled()
          {
            // Text search is on or off depending on whether this field is available, as decided by
            // UserField.
            return UserField.includeInTextSearchDependingOnFieldAvailability( KEY ).getAsBoolean();
          }
        };
      }
    };
  }

  @Override
  public Set<Integer> getValidOrDefaultValue( Set<Integer> value, GUID entryID )
  {
    // Null becomes an empty set instead of reaching the parent.
    if( value == null )
    {
      return Collections.emptySet();
    }
    // An empty set has nothing to filter, so the action list is not loaded.
    if( !value.isEmpty() )
    {
      List<Integer> validActionIDs = ActionManager.getInstance().getAll( true ).stream().map( FieldVO::getId ).collect( Collectors.toList() );
      // Modifies the passed set in place: {1, 4, 9} with known actions 1 and 4 becomes {1, 4}.
      value.retainAll( validActionIDs );
    }
    return super.getValidOrDefaultValue( value, entryID );
  }

  @Override
  public void validate( Set<Integer> value )
  {
    super.validate( value );
    // Null is rejected here, although getValidOrDefaultValue turns null into an empty set.
    BasicFieldValidation.throwIfNull( value );
  }

  @Override
  public Set<Integer> copyValue( Set<Integer> value )
  {
    if( value == null )
    {
      return null;
    }
    // A new HashSet means changes to the copy never reach the original, and the copy is mutable
    // even if the source was not.
    return new HashSet<>( value );
  }

  /**
   * Get a map of all allowed action IDs and their corresponding display names.
   *
   * @return a map containing the action ID as key and display name as value
   */
  public static Map<String, String> getAllowedActionsDisplayNameMap()
  {
    List<ActionVO> all = ActionManager.getInstance().getAll( true );
    Map<String, String> map = new HashMap<>();
    for( ActionVO actionVO : all )
    {
      // IDs become string keys, so 12 turns into "12"; this is the map the search tag serves.
      map.put( String.valueOf( actionVO.getId() ), actionVO.getDisplayValue() );
    }
    return map;
  }
}
