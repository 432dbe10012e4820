/*
 * Defines the user's location field as an integer select, 0 by default, whose options and search
 * map both come from LocationManager. Values must be non-null and non-negative, and
 * setDefaultValue enforces the same rule for defaults.
 */
package com.inet.helpdesk.usersandgroups.user.fields;

import com.inet.field.SelectOption;
import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.field.fieldtypes.FieldTypeSelect_Int;
import com.inet.field.fieldtypes.HasSelectOptions;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.BasicFieldValidation;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * IDREF - Client (Location) of the list from integrated data.
 */
public class FieldLocationID extends HDUserField<Integer> implements HasSelectOptions
{

  /**
   * The key of this field.
   */
  public static final String KEY = "location";

  /**
   * Create a new instance of this field.
   */
  public FieldLocationID()
  {
    super( KEY, 0, FieldTypeFactory.custom() );
  }

  @Override
  public @Nonnull FieldTypeSelect_Int createFieldType()
  {
    return new FieldTypeSelect_Int( KEY, () -> getLabel(), this )
    {

      @Override
      public SearchTag createSearchTag( Supplier<String> labelProvider, @Nonnull FieldTypeFactory fieldTypeFactory )
      {
        // IntegerMap tag at priority 900; the factory applies configured tag changes.
        return fieldTypeFactory.applyConfiguredChangesToSearchTag( new SearchTag( KEY, SearchDataType.IntegerMap, false, 900, labelProvider )
        {
          /**
           * {@inheritDoc}
           */
          @Override
          public Map<Integer, String> getMapData()
          {
            // Locations without a display value are filtered out because Collectors.toMap throws
            // on null values; it also throws on duplicate IDs.
            return LocationManager.getInstance().getAll( false ).stream().filter( v -> v.getDisplayValue() != null ).
                   collect( Collectors.toMap( c -> c.getId(), FieldVO::getDisplayValue ) );
          }
        } );
      }
    };
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void setDefaultValue( @Nonnull Integer value )
  {
    // Validating before storing means a default such as -1 is refused and the previous default
    // stays.
    validate( value );
    super.setDefaultValue( value );
  }

  @Override
  public void validate( Integer value )
  {
    super.validate( value );
    BasicFieldValidation.throwIfNull( value );
    // 0, the default, passes; -1 fails.
    BasicFieldValidation.throwIfNegative( value.intValue() );
  }

  @Override
  public List<SelectOption> getSelectOptions( boolean includeDeleted )
  {
    // getAll receives the inverse of includeDeleted.
    List<LocationVO> allLocations = LocationManager.getInstance().getAll( !includeDeleted );
    // The option value is the ID as text, so 7 becomes "7", with an image path ending in that ID.
    return allLocations.stream().map( c -> new SelectOption( c.getId() + "", c.getDisplayValue(), "images/data/5/" + c.getId() ) ).
           collect( Collectors.toList() );
  }


}
