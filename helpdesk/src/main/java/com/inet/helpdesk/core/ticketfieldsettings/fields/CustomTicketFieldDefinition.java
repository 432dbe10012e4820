/*
 * Connects a custom ticket field to the ticket form: it picks a select editor for FieldTypeSelect
 * fields and a standard editor for all others. Both editors convert between the string map
 * exchanged with the form and typed ticket values, with updateCurrentValue filling the form and
 * updateTicketData writing back. Select values travel as a JSON SelectOption, except in selection
 * mode 3, where the raw string is used. The settings object supplies the display type, the select
 * options, the selection mode with its supporter-only rows, and the sort priority.
 */
package com.inet.helpdesk.core.ticketfieldsettings.fields;

import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeBoolean;
import com.inet.field.fieldtypes.FieldTypeCurrency;
import com.inet.field.fieldtypes.FieldTypeDate;
import com.inet.field.fieldtypes.FieldTypeDouble;
import com.inet.field.fieldtypes.FieldTypeInteger;
import com.inet.field.fieldtypes.FieldTypeRating;
import com.inet.field.fieldtypes.FieldTypeSelect;
import com.inet.field.fieldtypes.FieldTypeString;
import com.inet.field.fieldtypes.FieldTypeTime;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.fieldsettings.api.model.GenericFieldSetting;
import com.inet.fieldsettings.api.model.nature.CustomNature;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.AbstractTicketFieldDefinitionWithField;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.SelectEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Ticket-specific implementation.
 *
 * @param <T> type of the field's value
 */
public class CustomTicketFieldDefinition<T> extends AbstractTicketFieldDefinitionWithField<T>
{

  /**
   * Field setting this definition was built from; both editors read its type, nature and options.
   */
  private GenericFieldSetting settings;

  /**
   * Constructor for custom field definitions.
   * @param field the field for this definition
   * @param settings the settings defining some data
   */
  public CustomTicketFieldDefinition( @Nonnull TicketField<T> field, @Nonnull GenericFieldSetting settings )
  {
    // The sort priority comes from the field settings.
    super( field, true, false, settings.getSortPriority() );
    this.settings = settings;
  }

  @Override
  public @Nullable FieldEditDefinition getEditDefinition()
  {
    if( getField().getFieldType() instanceof FieldTypeSelect )
    {
      return new Select_EditDefinition( this );
    }
    else
    {
      return new Standard_EditDefinition( this );
    }
  }

  @Override
  public @Nullable FieldSettingsType getDisplayType()
  {
    return settings.getType();
  }

  @Nonnull
  @Override
  public Map<String, String> getProperties()
  {
    // Currency fields give the client the currency symbol in an immutable map; all other types
    // keep the base properties.
    if( FieldSettingsType.TYPE_CURRENCY.equals( settings.getType() ) )
    {
      return Map.of( "symbol", FieldTypeCurrency.getCurrency().getSymbol() );
    }
    return super.getProperties();
  }

  @Override
  public void setDefaultValue( @Nullable String defaultValue )
  {
    // A boolean default given as "true" in any letter case is passed on as "1"; for example "TRUE"
    // becomes "1", while "false" and null stay as they are.
    if( getField().getFieldType() instanceof FieldTypeBoolean && defaultValue != null
        && defaultValue.equalsIgnoreCase( "true" ) )
    {
      defaultValue = "1";
    }
    super.setDefaultValue( defaultValue );
  }

  private final class Standard_EditDefinition extends FieldEditDefinition
  {

    private Standard_EditDefinition( TicketFieldDefinition fieldDefinition )
    {
      super( fieldDefinition );
    }

    @Override
    public void updateTicketData( MutableTicketData ticketData, Map<String, String> values )
    {
      // For booleans only "true" in any letter case gives TRUE, and null, empty or any other text
      // gives FALSE, so the field is never set to null. Other types are parsed by the field type's
      // valueOf.
      String value = values.get( getFieldKey() );
      Object typedValue;
      if( getField().getFieldType() instanceof FieldTypeBoolean )
      {
        typedValue = "true".equalsIgnoreCase( value ) ? Boolean.TRUE : Boolean.FALSE;
      }
      else
      {
        typedValue = getField().getFieldType().valueOf( value );
      }
      ticketData.put( getField(), (T)typedValue );
    }

    @Override
    public void updateCurrentValue( @Nullable TicketVO ticket, @Nullable GUID ownerId,
                                    Map<String, String> values )
    {
      T fieldValue;
      // Without a ticket, as for a new ticket, the form shows the field's default value.
      if( ticket != null )
      {
        fieldValue = ticket.getFieldOrAttributeValue( getField() );
      }
      else
      {
        fieldValue = (T)getField().getDefaultValue();
      }
      String asString = getField().getFieldType().asString( fieldValue );
      // For booleans the asString result is replaced: a null or false value becomes "false" and
      // true becomes "true", matching what updateTicketData parses.
      if( getField().getFieldType() instanceof FieldTypeBoolean )
      {
        asString = fieldValue != null && ((Boolean)fieldValue).booleanValue() ? "true" : "false";
      }
      values.put( getFieldKey(), asString );
    }

    @Override
    public String getFieldKey()
    {
      return CustomTicketFieldDefinition.this.getKey();
    }

    @Override
    public String getDisplayType()
    {
      // Maps the field type to the client display type. Date types split on isDateWithTime, string
      // types split on a multiline setting, and any type not listed falls back to "textinput".
      FieldType<T> fieldType = getField().getFieldType();
      if( fieldType instanceof FieldTypeBoolean )
      {
        return "boolean";
      }
      else if( fieldType instanceof FieldTypeDate )
      {
        FieldTypeDate fieldTypeDate = (FieldTypeDate)fieldType;
        if( fieldTypeDate.isDateWithTime() )
        {
          return "datevalue";
        }
        else
        {
          return "dateonlyvalue";
        }
      }
      else if( fieldType instanceof FieldTypeTime )
      {
        return "timeonlyvalue";
      }
      else if( fieldType instanceof FieldTypeCurrency )
      {
        return "currency";
      }
      else if( fieldType instanceof FieldTypeDouble )
      {
        return "double";
      }
      else if( fieldType instanceof FieldTypeInteger )
      {
        return "integer";
      }
      else if( fieldType instanceof FieldTypeRating )
      {
        return "rating";
      }
      else if( fieldType instanceof FieldTypeString )
      {
        if( settings.getType() == FieldSettingsType.TYPE_MULTILINE_TEXT )
        {
          return "textarea";
        }
        return "textinput";
      }
      else
      {
        return "textinput";
      }
    }

    @Override
    public String getDisplayName()
    {
      return CustomTicketFieldDefinition.this.getDisplayName();
    }

  }

  private final class Select_EditDefinition extends SelectEditDefinition
  {

    private Select_EditDefinition( TicketFieldDefinition fieldDefinition )
    {
      super( fieldDefinition );
    }

    @Override
    public void updateTicketData( MutableTicketData ticketData, Map<String, String> values )
    {

      String value = values.get( getFieldKey() );
      // A null or empty form value clears the field to null.
      if( !StringFunctions.isEmpty( value ) )
      {
        // Mode 3 posts a plain string that is parsed directly; other modes post a JSON
        // SelectOption, and only its value is parsed.
        if( ((CustomNature)settings.getNature()).getSelectOptionsMode() == 3 )
        {
          ticketData.put( getField(), getField().getFieldType().valueOf( value ) );
        }
        else
        {
          SelectOption selectOption = new Json().fromJson( value, SelectOption.class );
          String valueString = selectOption.getValue();
          ticketData.put( getField(), getField().getFieldType().valueOf( valueString ) );
        }
      }
      else
      {
        ticketData.put( getField(), null );
      }
    }

    @Override
    public void updateCurrentValue( @Nullable TicketVO ticket, @Nullable GUID ownerId,
                                    Map<String, String> values )
    {
      // Start with an option whose value is null and whose label is empty; it stays in place when
      // there is no value to show.
      SelectOption option = new SelectOption( null, "" );
      if( ticket != null )
      {
        // A stored value is shown with its string form as both value and label.
        T value = ticket.getValue( (TicketField<T>)getField() );
        if( value != null )
        {
          option = new SelectOption( getField().getFieldType().asString( value ),
                                     getField().getFieldType().asString( value ) );
        }
      }
      else
      {
        T defaultValue = (T)getField().getDefaultValue();
        if( defaultValue != null )
        {
          // The default is kept only if a search for its string among the first 10 options finds
          // an option whose value equals it; otherwise the empty option stays.
          SelectOptionResult selectOptionResult = this.getSelectOptions( null,
                                                                         getField().getFieldType().asString( defaultValue ), 10, 0 );
          if( selectOptionResult.getOptions().stream().anyMatch( op -> Objects.equals( op.getValue(), defaultValue ) ) )
          {
            option = new SelectOption( getField().getFieldType().asString( defaultValue ),
                                       getField().getFieldType().asString( defaultValue ) );
          }
        }
      }
      // Mode 3 stores the bare value, which may be null; other modes store the option serialized
      // as JSON.
      if( ((CustomNature)settings.getNature()).getSelectOptionsMode() == 3 )
      {
        values.put( getFieldKey(), option.getValue() );
      }
      else
      {
        values.put( getFieldKey(), new Json().toJson( option ) );
      }
    }

    @Override
    public String getFieldKey()
    {
      return CustomTicketFieldDefinition.this.getKey();
    }

    @Override
    public String getDisplayName()
    {
      return CustomTicketFieldDefinition.this.getDisplayName();
    }

    @Override
    public String getDisplayType()
    {
      // Mode 2 gives an editable select, mode 3 a multi-value editable select, and any other mode
      // a plain select.
      switch( ((CustomNature)settings.getNature()).getSelectOptionsMode() )
      {
        case 2:
          return "selecteditable";
        case 3:
          return "selectmultieditable";
        default:
          return "select";
      }
    }

    @Override
    public SelectOptionResult getSelectOptions( List<TicketVO> tickets, String searchTerm, int maxOptions,
                                                int firstIndex )
    {
      // Options come from the settings filtered by the search term. In mode 2 a non-empty term is
      // inserted at index 0, so a typed value can be picked even when no option matches it.
      List<SelectOption> optionsFromSettings = settings.getSelectOptions( searchTerm );
      if( !StringFunctions.isEmpty( searchTerm ) &&
          ((CustomNature)settings.getNature()).getSelectOptionsMode() == 2 )
      {
        optionsFromSettings.add( 0, new SelectOption( searchTerm, searchTerm ) );
      }
      // Each static value row holds the label in column 0 and an optional flag in column 1. For
      // users who are not supporters, an option is dropped when the first row matching its label
      // has "selectOnlyForSupporter" in column 1.
      List<List<String>> values = ((CustomNature)settings.getNature()).getStaticValuesWithData();

      if( !HDUsersAndGroups.isSupporter() )
      {
        optionsFromSettings.removeIf( option -> {
          Optional<List<String>> datarow = values.stream().filter(
                  data -> Objects.equals( data.get( 0 ), option.getLabel() ) ).findFirst();
          if( datarow.isPresent() && datarow.get().size() > 1 && Objects.equals( datarow.get().get( 1 ), "selectOnlyForSupporter" ) )
          {
            return true;
          }
          return false;
        } );
      }

      // Pages the filtered list. With 25 options, firstIndex 20 and maxOptions 10, options 20 to
      // 24 are returned with a total of 25. A firstIndex beyond the size gives an empty page with
      // a total of 0, while a firstIndex equal to the size gives an empty page with the full
      // total.
      if( optionsFromSettings.size() < firstIndex )
      {
        return new SelectOptionResult( 0, new ArrayList<SelectOption>() );
      }
      List<SelectOption> options = optionsFromSettings.subList( firstIndex, Math.min( optionsFromSettings.size(),
                                                                                      firstIndex + maxOptions ) );
      return new SelectOptionResult( optionsFromSettings.size(), options );
    }

  }

}
