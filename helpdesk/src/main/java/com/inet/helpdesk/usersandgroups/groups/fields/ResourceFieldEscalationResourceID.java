/*
 * Defines the integer field that points a resource at its escalation resource. Null is the default
 * and means none is set. The field has no search tag. The display text and reporting show the
 * target resource's display name rather than the raw ID.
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
 * The field for the escalation resource id.
 *
 */
public class ResourceFieldEscalationResourceID extends UserGroupField<Integer>
{

  public static final String KEY = "resourceescalationresourceid";

  /**
   * Create a new instance
   */
  public ResourceFieldEscalationResourceID()
  {
    // The default is null; validate accepts null and rejects only negative IDs.
    super( KEY, null, FieldTypeFactory.custom() );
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
        return null; // do not allow searching for escalation resource of a resource
      }

      @Override
      public @Nullable String getDisplayValue( @Nullable Integer value )
      {
        if( value == null )
        {
          return null;
        }
        // The ID is resolved through HDUsersAndGroups to the resource, and its display name is
        // shown.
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
    // Null is allowed here, unlike the parent ID field, which rejects null.
    if( value != null )
    {
      BasicFieldValidation.throwIfNegative( value.intValue() );
    }
  }

  /**
   * Reporting renders the resource name from getDisplayValue instead of the stored integer.
   */
  public boolean renderDisplayValueInReporting()
  {
    return true;
  }
}
