/*
 * Wraps an integer-valued ticket attribute or ticket field whose value is an entry id, and turns
 * that id into text, icons and sort groups through a GenericFieldsManager. The type of the wrapped
 * instance picks the path. A TicketField renders the value with its own valueToString, while an
 * attribute has its id looked up in the manager and the entry's display value used.
 * getValueAsStringForIcon writes the id as a decimal string, and getIconForValue parses it back
 * before asking the manager for the icon.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.annotations.InternalApi;
import com.inet.field.Field;
import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.GenericFieldsManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.ByIDSortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroup;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinitionHDCore;
import com.inet.lib.util.StringFunctions;

import java.net.URL;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A convenience class for fields that use the generic FieldsManager.
 */
@InternalApi
public abstract class AbstractTicketFieldDefinitionWithGenericFieldsManager extends TicketFieldDefinition //NOSONAR
                                                                            implements TicketFieldDefinitionHDCore
{

  /**
   * Resolves ids to entries for display, reverse lookup, icons and sort groups; it is only
   * assigned in the constructors.
   */
  private GenericFieldsManager<?> fieldsManager;

  /**
   * Holds either a TicketAttribute or a TicketField; getDisplayValue and getField branch on which
   * one it is, so the constructor chosen decides their behaviour.
   */
  private Field<Integer> fieldInstance;

  /**
   * @param fieldInstance the attribute instance this {@link TicketFieldDefinition} will wrap.
   * @param fieldsManager The {@link GenericFieldsManager} used to get the displayed values.
   * @param prio the priority
   */
  public AbstractTicketFieldDefinitionWithGenericFieldsManager( TicketAttribute<Integer> fieldInstance,
                                                                GenericFieldsManager<?> fieldsManager,
                                                                int prio )
  {
    super( fieldInstance, true, true, prio );
    this.fieldInstance = fieldInstance;
    this.fieldsManager = fieldsManager;
  }

  /**
   * @param fieldInstance the field instance this {@link TicketFieldDefinition} will wrap.
   * @param fieldsManager The {@link GenericFieldsManager} used to get the displayed values.
   * @param prio the priority
   */
  public AbstractTicketFieldDefinitionWithGenericFieldsManager( TicketField<Integer> fieldInstance,
                                                                GenericFieldsManager<?> fieldsManager,
                                                                int prio )
  {
    super( fieldInstance, true, true, prio );
    this.fieldInstance = fieldInstance;
    this.fieldsManager = fieldsManager;
  }

  /**
   * Unset values give null, and for an attribute an id with no matching manager entry also gives
   * null rather than the raw id.
   */
  @SuppressWarnings( { "rawtypes", "unchecked" } )
  @Override
  public String getDisplayValue( TicketVO ticket )
  {
    Object value = ticket.getFieldOrAttributeValue( fieldInstance );
    if( value == null )
    {
      return null;
    }
    if( fieldInstance instanceof TicketField )
    {
      return ((TicketField)fieldInstance).valueToString( value );
    }
    // Only attribute-backed definitions reach this lookup; e.g. a stored 7 resolves to the manager
    // entry with id 7.
    FieldVO entry = fieldsManager.get( (Integer)value );
    if( entry == null )
    {
      return null;
    }
    return entry.getDisplayValue();
  }

  /**
   * Reverse of the manager path of getDisplayValue: the text is matched by display name and the
   * matching entry's id is returned, or null when none matches.
   */
  @Override
  public @Nullable Object valueFromDisplayValue(@Nonnull String displayValue)
  {
    FieldVO entry = fieldsManager.getByDisplayName( displayValue, true );
    if (entry == null) {
      return null;
    }
    return entry.getId();
  }

  /**
   * Emits the raw id as text, e.g. id 12 becomes "12", which is the form getIconForValue parses.
   */
  @Override
  public String getValueAsStringForIcon( TicketVO ticket )
  {
    Object value = ticket.getFieldOrAttributeValue( fieldInstance );
    if( value == null )
    {
      return null;
    }
    return String.valueOf( value );
  }

  /**
   * A non-empty value must be a decimal integer string, or Integer.parseInt throws
   * NumberFormatException; null or empty gives no icon.
   */
  @Override
  public URL getIconForValue( String valueAsString, int size )
  {
    if( StringFunctions.isEmpty( valueAsString ) )
    {
      return null;
    }
    return fieldsManager.getIcon( Integer.parseInt( valueAsString ), size );
  }

  @Override
  public SortGroupInformation getSortGroupInformation()
  {
    return new ByIDSortGroupInformation( fieldInstance.getKey(), sortGroupKey -> {
      FieldVO entry = fieldsManager.get( Integer.parseInt( sortGroupKey ) );
      String displayName = null;
      boolean iconAvailable = false;
      // A missing entry or one with an empty display value gets the localized "value.unset" label
      // and no icon, e.g. key "3" when entry 3 does not exist.
      if( entry == null || StringFunctions.isEmpty( entry.getDisplayValue() ) )
      {
        displayName = Tickets.MSG.getMsg( "value.unset" );
      }
      else
      {
        displayName = entry.getDisplayValue();
        iconAvailable = true;
      }
      // The group key doubles as the icon key, so group icons are addressed by the same id string.
      String iconKey = sortGroupKey;
      return new SortGroup( displayName, iconAvailable, iconKey );
    } );
  }

  @Override
  public String getLabel()
  {
    return fieldInstance.getLabel();
  }

  @Override
  public @Nullable FieldSettingsType getDisplayType()
  {
    return FieldSettingsType.TYPE_SELECT;
  }

  /**
   * @return the field this {@link AbstractTicketFieldDefinitionWithGenericFieldsManager} is wrapping.
   */
  @SuppressWarnings( "unchecked" )
  public TicketField<Integer> getField()
  {
    // Only the TicketField constructor lets this succeed; an attribute-backed definition throws
    // IllegalStateException carrying the definition key.
    if( !(fieldInstance instanceof TicketField<?>) )
    {
      throw new IllegalStateException( getKey() );
    }
    return (TicketField<Integer>)fieldInstance;
  }

  /**
   * Taken from the wrapped attribute or field itself, not from the manager, and may be null.
   */
  protected @Nullable Integer defaultValue()
  {
    return fieldInstance.getDefaultValue();
  }

}
