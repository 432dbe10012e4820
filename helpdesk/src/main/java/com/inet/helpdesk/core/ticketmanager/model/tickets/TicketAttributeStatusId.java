package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.field.fieldtypes.FieldType;
import com.inet.field.fieldtypes.FieldTypeFactory;
import com.inet.field.fieldtypes.FieldTypeInteger;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.usersandgroups.api.BasicFieldValidation;

import java.util.Map;
import java.util.function.Supplier;

/**
 * The ticket attribute "statusid".
 */
public class TicketAttributeStatusId extends TicketAttribute<Integer>
{

  /**
   * The field's key
   */
  public static final String KEY = "statusid";

  /**
   * Creates the attribute
   */
  public TicketAttributeStatusId()
  {
    super( KEY, null, FieldTypeFactory.custom() );
  }

  @Override
  public FieldType<Integer> createFieldType()
  {
    return new FieldTypeInteger( KEY, this::getLabel )
    {
      @Override
      public SearchTag createSearchTag( Supplier<String> labelProvider, FieldTypeFactory fieldTypeFactory )
      {
        // The tag holds the status ids; its map data names them, so a search can name a status: Status:<"Completed"
        return fieldTypeFactory.applyConfiguredChangesToSearchTag( new SearchTag( KEY, SearchDataType.IntegerMap, true, 100, labelProvider )
        {
          @Override
          public Map<Integer, String> getMapData()
          {
            return StatusManager.getInstance().getAllAttributeDisplayNames( false );
          }
        } );
      }

      @Override
      public String getDisplayValue( Integer value )
      {
        // The status's name, as the search tag names it; an id without a status stays the id
        FieldVO status = value == null ? null : StatusManager.getInstance().get( value );
        return status != null ? status.getDisplayValue() : super.getDisplayValue( value );
      }
    };
  }

  @Override
  public void validate( Integer value )
  {
    super.validate( value );
    BasicFieldValidation.throwIfNull( value );
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
  {
    return master;
  }
}
