package com.inet.helpdesk.core.ticketmanager.extension;

import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.groups.UserGroupInfo;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Util methods for extensions
 */
public class ExtensionUtils
{
  /**
   * Assigns the ticket to the given resource and adds a step describing the resource change.
   *
   * @param changedTicket {@link OperationChangedTicket} which holds the information about update.
   * @param group {@link UserGroupInfo} the new resource that the ticket is be assigned to.
   * @param lastChangedDate the time used as processing time and last changed date
   */
  public static void escalateTicketSilently( OperationChangedTicket changedTicket,
                                             @Nonnull UserGroupInfo group,
                                             long lastChangedDate )
  {
    // Requires the operation to carry the old ticket, because the step text is built from its
    // resource before the new resource is set.
    TicketVO oldTicket = changedTicket.getOldTicket().get();
    GUID oldResourceID = oldTicket.getResourceID();
    // Built from the old and new resource IDs, so the text reads "old -> new" even if the display
    // names of both are empty.
    String reaStepText = buildResourceChangeText( oldResourceID, group.getID() );
    MutableReaStepData reaStepData = new MutableReaStepData();
    reaStepData.put( ReaStepVO.FIELD_DESC, reaStepText );
    reaStepData.put( ReaStepVO.FIELD_PROCESSING_TIME, ProcessingTime.of( lastChangedDate ) );
    changedTicket.getNewTicketData().put( Tickets.FIELD_RESOURCE_GUID, group.getID() );
    // The same timestamp is used for the step's processing time and the ticket's last changed
    // attribute, so both agree.
    changedTicket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_LAST_CHANGED, lastChangedDate );
    // 8 = action source of a ticket forward
    changedTicket.addReaStep( 8, reaStepData, null );
  }

  /**
   * Returns the display name of a resource.
   *
   * @param resourceID the resource, may be null
   * @return the display name or an empty string
   */
  @Nonnull
  public static String getResourceDisplayName( @Nullable GUID resourceID )
  {
    String resourceNameDisplayValue = Tickets.FIELD_RESOURCE_GUID.getFieldType().getDisplayValue( resourceID );
    // Maps a missing display value to "", so callers can concatenate without getting the text
    // "null".
    return resourceNameDisplayValue == null ? "" : resourceNameDisplayValue;
  }

  /**
   * Builds the text "old -> new" for a resource change, shortened to at most 255 characters.
   *
   * @param oldResourceID the previous resource, may be null
   * @param newResourceID the new resource, may be null
   * @return the change text
   */
  @Nonnull
  public static String buildResourceChangeText( @Nullable GUID oldResourceID, @Nullable GUID newResourceID )
  {
    String oldResName = getResourceDisplayName( oldResourceID );
    String arrowText = " -> ";
    String newResourceName = getResourceDisplayName( newResourceID );

    // If both names are empty the total is 4, so this branch never runs with a zero divisor below.
    if( oldResName.length() + arrowText.length() + newResourceName.length() > 255 )
    {
      int sizeExceeding = oldResName.length() + arrowText.length() + newResourceName.length() - 255;
      // Each name loses its share of the excess, proportional to its length. The +1 makes up for
      // integer division rounding down, so together the cuts always remove more than the excess.
      // Example: old 200, new 100, excess 49: old loses 33, new loses 17, and the result is 254
      // characters long.
      int cutOldResNameLength = sizeExceeding * oldResName.length() / (newResourceName.length() + oldResName.length()) + 1;
      int cutNewResNameLength = sizeExceeding * newResourceName.length() / (newResourceName.length() + oldResName.length()) + 1;
      // Cuts from the start, so the end of each name is kept.
      oldResName = oldResName.substring( Math.min( cutOldResNameLength, oldResName.length() ) );
      newResourceName = newResourceName.substring( Math.min( cutNewResNameLength, newResourceName.length() ) );
    }
    return oldResName + arrowText + newResourceName;
  }
}
