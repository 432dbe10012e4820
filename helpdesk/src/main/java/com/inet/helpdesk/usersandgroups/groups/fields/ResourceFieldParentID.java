/*
 * Defines the integer field that links a resource to its parent resource. 0 means no parent. The
 * field has no search tag. A parent is displayed, and rendered in reporting, by its display name.
 */
package com.inet.helpdesk.usersandgroups.groups.fields;

import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.field.fieldtypes.FieldTypeInteger;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.UserGroupField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;

import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The field for the parent id.
 *
 */
public class ResourceFieldParentID extends UserGroupField<Integer>
{

  public static final String KEY = "resourceparentid";

  /**
   * Also the default value; validate accepts 0 because only negatives are rejected.
   */
  public static final int NO_PARENT_ID = 0;

  /**
   * Create a new instance
   */
  public ResourceFieldParentID()
  {
    super( KEY, NO_PARENT_ID, FieldTypeFactory.custom() );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public @Nonnull FieldType<Integer> createFieldType()
  {
    return new FieldTypeInteger( KEY, this::getLabel )
    {
      public SearchTag createSearchTag( Supplier<String> displayname, @Nonnull FieldTypeFactory fieldTypeFactory )
      {
        // Returning null leaves this field out of the search index.
        return null; // do not allow searching for parent resource of a resource
      }

      @Override
      public @Nullable String getDisplayValue( @Nullable Integer value )
      {
        // Both null and 0 give no display text, so no resource lookup is made for a resource
        // without a parent.
        if( value == null || value == NO_PARENT_ID )
        {
          return null;
        }
        // A positive ID is resolved through HDUsersAndGroups, and the parent's display name is
        // returned.
        UserGroupInfo resource = HDUsersAndGroups.getResource( value );
        return resource.getDisplayName();
      }

    };
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void validate( Integer value )
  {
    super.validate( value );
    // Null is rejected here, unlike the escalation field; a missing parent must be stored as 0.
    BasicFieldValidation.throwIfNull( value );
    BasicFieldValidation.throwIfNegative( value.intValue() );
  }

  /**
   * Reporting renders the parent's name from getDisplayValue instead of the stored integer.
   */
  public boolean renderDisplayValueInReporting()
  {
    return true;
  }
}
