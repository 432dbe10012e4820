package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.field.fieldtypes.FieldTypeInteger;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.GuidTokenizer;

import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * The ID of the RE action node in the automation graph which was the last to dispatch this ticket
 */
public class TicketAttributeDispatchingReaStepId extends TicketAttribute<Integer>
{

  /**
   * This field's key
   */
  public static final String KEY = "dispatchingreastepid";

  /**
   * Constructor
   */
  public TicketAttributeDispatchingReaStepId()
  {
    // The custom factory makes the field type come from createFieldType below.
    super( KEY, null, FieldTypeFactory.custom() );
  }

  @Override
  public @Nonnull FieldType<Integer> createFieldType()
  {
    // Keeps the integer field type but replaces its search tag with one using the GUID tokenizer.
    // The display name supplier and factory passed in are not used.
    return new FieldTypeInteger( getKey(), () -> getLabel() ) {
      public SearchTag createSearchTag( Supplier<String> displayname, @Nonnull FieldTypeFactory fieldTypeFactory )
      {
        return TicketAttributeDispatchingReaStepId.createSearchTag();
      }
    };
  }

  /**
   * Creates the search tag of this field
   */
  private static SearchTag createSearchTag()
  {
    return new SearchTag( KEY, GuidTokenizer.INSTANCE, 100 );
  }

  @Override
  public void validate( Integer value )
  {
    super.validate( value );
    if( value == null )
    {
      return;
    }
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
  {
    // A new slave ticket keeps its own value.
    return slave;
  }
}
