/*
 * Represents a ticket field whose definition comes from a GenericFieldSetting. The constructor
 * takes the value type from the setting's type and uses a factory that gives plain text fields a
 * mixed-text tokenizer. createFieldType maps select, date and date-time settings to specific field
 * types and leaves every other type to the setting type itself. The label is read from the ticket
 * field settings manager and falls back to the base label, and rating values are checked to lie
 * between 0 and 10.
 */
package com.inet.helpdesk.core.ticketfieldsettings.fields;

import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeDate;
import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.field.fieldtypes.FieldTypeRating;
import com.inet.field.fieldtypes.FieldTypeSelect_MultiString;
import com.inet.field.fieldtypes.FieldTypeSelect_String;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.fieldsettings.api.model.GenericFieldSetting;
import com.inet.fieldsettings.api.model.nature.CustomNature;
import com.inet.helpdesk.core.ticketfieldsettings.TicketFieldSettingsManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.search.tokenizers.MixedTextTokenizer;
import com.inet.usersandgroups.api.BasicFieldValidation;

import javax.annotation.Nonnull;

/**
 * Custom ticket field
 *
 * @param <T> type of the field's value
 */
public class CustomTicketField<T> extends TicketField<T>
{
  /**
   * Constructor
   *
   * @param key the key
   * @param setting the {@link GenericFieldSetting}
   */
  public CustomTicketField( @Nonnull String key, @Nonnull GenericFieldSetting setting )
  {
    // The second argument is null; the field type comes from the factory built from the setting.
    super( key, null, fieldTypeFactory( setting ), setting.getType().getValueType() );
  }

  private static FieldTypeFactory fieldTypeFactory( GenericFieldSetting setting )
  {
    FieldTypeFactory factory = FieldTypeFactory.custom( setting );
    // Only plain text fields get the MixedTextTokenizer; other types keep the factory's default.
    if( setting.getType() == FieldSettingsType.TYPE_TEXT )
    {
      factory.withTokenizer( new MixedTextTokenizer() );
    }
    return factory;
  }

  @Override
  public @Nonnull FieldType<T> createFieldType( Object setting )
  {
    GenericFieldSetting fieldSetting = (GenericFieldSetting)setting;
    // Select settings with selection mode 3 become a multi-value string select, and every other
    // mode becomes a single string select. In both cases the options supplier ignores
    // includeDeleted and passes a null search term, so it returns all of the setting's options.
    if( fieldSetting.getType() == FieldSettingsType.TYPE_SELECT )
    {
      CustomNature nature = (CustomNature)fieldSetting.getNature();
      if( nature.getSelectOptionsMode() == 3 )
      {
        //noinspection unchecked
        return (FieldType<T>)new FieldTypeSelect_MultiString( getKey(), () -> getLabel(), includeDeleted -> fieldSetting.getSelectOptions( null ) );
      }
      return (FieldType<T>)new FieldTypeSelect_String( getKey(), () -> getLabel(), includeDeleted -> fieldSetting.getSelectOptions( null ) );
    }
    else if( fieldSetting.getType() == FieldSettingsType.TYPE_DATE ) {
      // Date-only fields pass false and date-time fields pass true. The timezone is applied unless
      // "fieldSettingsIgnoreTimezone" equals "true" in any letter case, and it is read on each
      // call, so it follows the setting object as it is at call time.
      return new FieldTypeDate(getKey(), () -> getLabel(), false ) {
        @Override
        public boolean withTimezone() {
          return !"true".equalsIgnoreCase(fieldSetting.getSpecificProperty( "fieldSettingsIgnoreTimezone" ));
        }
      };
    }
    else if( fieldSetting.getType() == FieldSettingsType.TYPE_DATE_TIME ) {
      return new FieldTypeDate(getKey(), () -> getLabel(), true ) {
        @Override
        public boolean withTimezone() {
          return !"true".equalsIgnoreCase(fieldSetting.getSpecificProperty( "fieldSettingsIgnoreTimezone" ));
        }
      };
    }
    return (FieldType<T>)fieldSetting.getType().toFieldType( fieldSetting, () -> getLabel() );
  }

  /**
   * @return the label that the field's settings hold in the user's language, else their default label, else the
   *         field's text in the ticket bundle
   */
  @Override
  public String getLabel()
  {
    // A null label from the manager means none is configured, so the base label is used.
    String label = TicketFieldSettingsManager.getInstance().getLabel( getKey() );
    return label != null ? label : super.getLabel();
  }

  @Nonnull
  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser( @Nonnull TicketVOSingle master,
                                                                @Nonnull TicketVOSingle slave )
  {
    // For end users, the value of a custom field is always read from the slave ticket, never from
    // the master.
    return slave;
  }

  @Override
  public void validateIsValidValue( T value )
  {
    super.validateIsValidValue( value );
    // Base validation runs first; then a non-null rating must lie in 0 to 10, so -1 or 11 throws
    // while null passes.
    if( getFieldType() instanceof FieldTypeRating )
    {
      Integer ratingValue = (Integer)value;
      if( ratingValue != null )
      {
        BasicFieldValidation.throwIfNegative( ratingValue.intValue() );
        BasicFieldValidation.throwIfExceedsLimit( ratingValue.intValue(), 10.0 );
      }
    }
  }
}
