/*
 * Turns a ticket into a preview entry. The title comes from the id and subject, the icon from the
 * status id, and there is one detail row for each field in a fixed list that has a displayable
 * value. Values are turned into text by type: priority ids become priority names, users become
 * their display names, and dates become a short date-time in the thread's client locale.
 */
package com.inet.helpdesk.plugins.maintenance.server.datacare.api.previewentries;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityVO;
import com.inet.helpdesk.plugins.maintenance.server.datacare.api.PreviewEntry;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.user.User;
import com.inet.helpdesk.usersandgroups.HDFieldLocator;
import com.inet.http.servlet.ClientLocale;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Preview entity for tickets
 *
 */
@JsonData
public class TicketPreviewEntry extends PreviewEntry<Ticket>
{
  /**
   * Sets the order of the detail rows. Ticket fields missing from this list never appear in the
   * preview.
   */
  private static final List<Field> ORDER_FIELDS = Arrays.asList( Field.TICKETDATA_OWNER,
                                                                 Field.TICKETDATA_INQUIRYDATE,
                                                                 Field.TICKETDATA_LASTTEXTEDITOR,
                                                                 Field.TICKETDATA_LASTMODIFIED,
                                                                 Field.TICKETDATA_RESOURCEID_DISPLAYNAME,
                                                                 Field.TICKETDATA_PRIORITYID,
                                                                 Field.TICKETDATA_CATEGORY );

  @Override
  public TicketPreviewEntry from( Ticket entry ) throws ServerDataException
  {
    // The formatter is created on each call from the current thread's client locale, so dates
    // match the locale of the client viewing the preview.
    DateFormat format = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT,
                                                        ClientLocale.getThreadLocale() );
    // Title example: ticket 42 with subject Printer broken gives #42 Printer broken.
    setTitle( "#" + entry.getId() + " " + entry.getValue( Field.TICKETDATA_SUBJECT, String.class ) );
    setIcon( "images/data/0/" + entry.getValue( Field.TICKETDATA_STATUSID, Integer.class ) + "?size=64" );
    ArrayList<LocalizedKey> details = new ArrayList<>();
    for( Field field : ORDER_FIELDS )
    {
      Object value = entry.getValue( field, field.getClassType() );
      if( value == null )
      {
        continue;
      }
      // The label comes from the located field, so a field with no mapping is skipped even when it
      // holds a value.
      com.inet.field.Field<Object> locatedField = HDFieldLocator.getFieldForOldDbField( field );
      if( locatedField == null )
      {
        // it is not a supported field
        continue;
      }
      String key = locatedField.getLabel();
      if( field == Field.TICKETDATA_PRIORITYID )
      {
        if( value instanceof Integer )
        {
          // If the priority id is unknown, the raw integer stays as the displayed value.
          PriorityVO priority = PriorityManager.getInstance().get( (Integer)value );
          if( priority != null )
          {
            value = priority.getDisplayValue();
          }
        }
      }
      if( value instanceof User )
      {
        value = ( (User)value ).getDisplayName();
      }
      if( value instanceof Date )
      {
        value = format.format( value );
      }
      // A converted value that ends up empty, e.g. a user whose display name is blank, is dropped
      // rather than shown as an empty row.
      if( value == null || value.toString().length() == 0 )
      {
        continue;
      }
      details.add( new LocalizedKey( key, value.toString() ) );
    }

    setDetails( details );
    return this;
  }
}
