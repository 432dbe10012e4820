package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.field.ConfigurableDefaultValue;
import com.inet.helpdesk.core.ticketfieldsettings.ConfigurableMandatoryField;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinitionHDCore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A {@link TicketFieldDefinition} wrapping a {@link TicketField}.
 *
 * @param <VALUE> the value type of the wrapped {@link TicketField}
 */
public abstract class AbstractTicketFieldDefinitionWithField<VALUE> extends TicketFieldDefinition
                                                                    implements ConfigurableDefaultValue,
                                                                               TicketFieldDefinitionHDCore,
                                                                               ConfigurableMandatoryField<VALUE>
{

  /**
   * Kept with its full VALUE type, so value conversion and default handling stay typed, which the
   * untyped reference passed to the superclass does not allow.
   */
  private TicketField<VALUE> field;

  /**
   * Create a new object.
   *
   * @param grouping the grouping of the field within the ticket
   * @param field the field wrapped by this object; may not be null
   * @param supportsText true if the field can be used in the ticket list setting up listing by texts
   * @param supportsIcon true if the field can be used in the ticket list setting up listing by icons
   * @param prio the priority
   */
  protected AbstractTicketFieldDefinitionWithField( FIELD_GROUPING grouping,
                                                    @Nonnull TicketField<VALUE> field,
                                                    boolean supportsText,
                                                    boolean supportsIcon,
                                                    int prio )
  {
    // The same field is handed to the superclass and kept here. Both references must stay the same
    // object.
    super( grouping, field, supportsText, supportsIcon, prio );
    this.field = field;
  }

  /**
   * Create a new object.
   *
   * @param field the field wrapped by this object; may not be null
   * @param supportsText true if the field can be used in the ticket list setting up listing by texts
   * @param supportsIcon true if the field can be used in the ticket list setting up listing by icons
   * @param prio the priority
   */
  protected AbstractTicketFieldDefinitionWithField( @Nonnull TicketField<VALUE> field,
                                                    boolean supportsText,
                                                    boolean supportsIcon,
                                                    int prio )
  {
    super( field, supportsText, supportsIcon, prio );
    this.field = field;
  }

  @Override
  public String getDisplayValue( TicketVO ticket )
  {
    // An unset value gives null instead of the field's string form of null.
    VALUE resId = ticket.getFieldOrAttributeValue( field );
    if( resId == null )
    {
      return null;
    }
    return field.valueToString( resId );
  }


  @Override
  public @Nullable Object valueFromDisplayValue( @Nonnull String displayValue )
  {
    try
    {
      // Parsing depends entirely on the field type. The result may be null.
      return field.getFieldType().valueOf( displayValue );
    }

    catch( UnsupportedOperationException e )
    {
      // Rethrown with the field type's simple name so the log shows which type lacks valueOf. The
      // original exception is kept as the cause.
      throw new UnsupportedOperationException( "Field type " // NOSONAR
          + field.getFieldType().getClass().getSimpleName()
          + " does not support valueOf conversion", e );
    }
  }

  @Override
  public String getLabel()
  {
    return field.getLabel();
  }

  /**
   * @return the field this {@link AbstractTicketFieldDefinitionWithField} is wrapping.
   */
  @Override
  public @Nonnull TicketField<VALUE> getField()
  {
    // Non-null as long as the constructors were given a non-null field.
    return field;
  }

  public void setDefaultValue( @Nullable String value )
  {
    // The string is parsed by the field type before it is stored, so it must be in a form that
    // type's valueOf accepts.
    getField().setDefaultValue( getField().getFieldType().valueOf( value ) );
  }

  /**
   * The caller picks T. If it does not match VALUE, the unchecked cast fails with a
   * ClassCastException where the result is used.
   */
  @SuppressWarnings( "unchecked" )
  protected <T> @Nullable T defaultValue()
  {
    return (T)field.getDefaultValue();
  }
}
