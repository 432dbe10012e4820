/*
 * Models the has-attachments flag as a Boolean attribute that defaults to false and must never be
 * null. Its field type is built by hand so that the search tag indexes the flag as an integer, and
 * valueAsInt gives the matching 1 or 0. A new slave ticket keeps its own flag.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeBoolean;
import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.BasicFieldValidation;

import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * Flag whether the ticket has attachments
 */
public class TicketAttributeHasAttachments extends TicketAttribute<Boolean>
{

  /**
   * The field's key
   */
  public static final String KEY = "attachments";

  /**
   * Shared boxed constants, so valueAsInt hands out the same two instances on every call.
   */
  private static final Integer FALSE = Integer.valueOf( 0 );

  private static final Integer TRUE = Integer.valueOf( 1 );

  /**
   * Constructor
   */
  public TicketAttributeHasAttachments()
  {
    super( KEY, Boolean.FALSE, FieldTypeFactory.custom() );
  }

  @Override
  public @Nonnull FieldType<Boolean> createFieldType()
  {
    return new FieldTypeBoolean( getKey(), () -> getLabel() ) {
      // Ignores the given display name and factory; the tag always comes from createSearchTag,
      // keyed like the field and typed Integer rather than boolean.
      public SearchTag createSearchTag( Supplier<String> displayname, @Nonnull FieldTypeFactory fieldTypeFactory )
      {
        return TicketAttributeHasAttachments.createSearchTag();
      }
    };
  }

  /**
   * Creates the search tag of this field
   */
  private static SearchTag createSearchTag()
  {
    return new SearchTag( KEY, SearchDataType.Integer, false, 100 );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void validate( Boolean hasAttachments )
  {
    super.validate( hasAttachments );
    BasicFieldValidation.throwIfNull( hasAttachments );
  }

  /**
   * Translates boolean into true and false Integer value
   * 
   * @param hasAttachments Whether the ticket contains attachments
   * @return either 1 or 0
   */
  public static Integer valueAsInt( boolean hasAttachments )
  {
    // For example, true gives TRUE (1) and false gives FALSE (0).
    return hasAttachments ? TRUE : FALSE;
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
  {
    return slave;
  }

  @Override
  public String getLabel()
  {
    return null;
  }
}
