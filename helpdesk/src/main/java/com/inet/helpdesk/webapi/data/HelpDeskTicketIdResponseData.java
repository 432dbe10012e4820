package com.inet.helpdesk.webapi.data;

import com.inet.annotations.JsonData;
import com.inet.annotations.JsonExcludeNull;
import com.inet.helpdesk.core.data.TicketAccessInfo;
import com.inet.helpdesk.core.data.TicketAccessInformationsProvider;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.webapi.util.HelpDeskWebAPIHelper;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Response data object containing details about a specific Help Desk ticket.
 * This class provides ticket information including ID, session data, and access details.
 */
@JsonData
@Schema(description = "Response data containing ticket details and access information")
public class HelpDeskTicketIdResponseData
{

    @Schema(description = "The numeric ID of the ticket", required = true)
    private int ticketId;

    @Schema(description = "The reference ID of the ticket used in email subjects", required = true)
    private String ticketIdReference;

    @Schema(description = "The GUID of the user who currently has write access to the ticket")
    @JsonExcludeNull
    private GUID writeSessionUserGUID;

    @Schema(description = "The display name of the user who currently has write access to the ticket")
    @JsonExcludeNull
    private String writeSessionUserDisplayName;

    @Schema(description = "Map of user GUIDs to display names for users who currently have read access to the ticket")
    @JsonExcludeNull
    private Map<GUID, String> readSessions;

    @Schema(description = "Map of field keys to their values for the ticket")
    private Map<String, Object> fields = new HashMap<>();

    @Schema(description = "Map of attribute keys to their values for the ticket")
    private Map<String, Object> attributes = new HashMap<>();

    @Schema(description = "List of ticket IDs for bundled secondary tickets. Only present if this ticket is the primary ticket in a bundle.")
    @JsonExcludeNull
    private List<Integer> bundledSecondaryTicketIds;

    /**
     * Creates a new response data object from a ticket and a list of fields names.
     * The fields in the response data are filtered to only contain the fields names passed in the list.
     *
     * @param ticket the ticket to get the data from
     * @param requestedFields requested fields of the response
     * @return the response data object
     */
    public static HelpDeskTicketIdResponseData from( TicketVO ticket, List<String> requestedFields )
    {
        // All values are filled in here, since from is the only place that sets them.
        HelpDeskTicketIdResponseData data = new HelpDeskTicketIdResponseData();

        data.ticketId = ticket.getID();
        // Reference string derived from the numeric ID in the form used in mail subjects.
        data.ticketIdReference = Tickets.getTicketIDForEmailSubject( ticket.getID() );

        // Maybe add information about the active session.
        TicketAccessInformationsProvider informationsProvider =
            ServerPluginManager.getInstance().getSingleInstance( TicketAccessInformationsProvider.class );
        TicketAccessInfo ticketAccessInfo = informationsProvider.getTicketAccessInfo( ticket.getID() );
        // Without access info all session fields stay null and JsonExcludeNull drops them from the
        // JSON.
        if( ticketAccessInfo != null )
        {
            TicketAccessInfo.TicketAccessor writeSession = ticketAccessInfo.getWriteSession();
            if( writeSession != null )
            {
                data.writeSessionUserGUID = writeSession.getUser();
                // Reached only when a write session exists, so the user GUID and the display name
                // come from the same session.
                data.writeSessionUserDisplayName = ticketAccessInfo.getWriteSession().getUserDisplayName();
            }
            List<TicketAccessInfo.TicketAccessor> readSessions = ticketAccessInfo.getReadSessions();
            if( readSessions != null )
            {
                // distinct drops equal accessors before keying by user GUID; if two remaining
                // accessors still share a user, the first one is kept.
                data.readSessions = readSessions.stream()
                    .distinct()
                    .collect( Collectors.toMap( TicketAccessInfo.TicketAccessor::getUser, TicketAccessInfo.TicketAccessor::getUserDisplayName, ( first, second ) -> first ) );
            }
        }

        for( TicketAttribute<Object> ticketAtribute : ticket.getIncludedAttributes() )
        {
            // Only keys listed in requestedFields are included; an empty list yields no attributes
            // and no fields.
            if( !requestedFields.contains( ticketAtribute.getKey() ) )
            {
                // if not in the list -> skip the attribute
                continue;
            }
            Object fieldOrAttributeValue = ticket.getFieldOrAttributeValue( ticketAtribute );
            // Values the helper turns into null are left out completely, display value included.
            Object value = HelpDeskWebAPIHelper.getValidAPIObject( fieldOrAttributeValue );
            if( value != null )
            {
                data.attributes.put( ticketAtribute.getKey(), value );
                // Gets both the converted and the raw value; the display entry is written into the
                // attributes map.
                HelpDeskWebAPIHelper.addDisplayValueToAttributes( ticketAtribute.getFieldType(), data.attributes, ticketAtribute.getKey(),
                                                                  value, ticket.getFieldOrAttributeValue( ticketAtribute ) );
            }
        }

        for( TicketField<Object> ticketField : ticket.getIncludedFields() )
        {
            if( !requestedFields.contains( ticketField.getKey() ) )
            {
                // if not in the list -> skip the field
                continue;
            }
            Object value = HelpDeskWebAPIHelper.getValidAPIObject( ticket.getFieldOrAttributeValue( ticketField ) );
            if( value != null )
            {
                data.fields.put( ticketField.getKey(), value );
                // Display entries for fields are written to the attributes map as well, as in the
                // loop above.
                HelpDeskWebAPIHelper.addDisplayValueToAttributes( ticketField.getFieldType(), data.attributes, ticketField.getKey(),
                                                                  value, ticket.getFieldOrAttributeValue( ticketField ) );
            }
        }

        // Check if ticket is a bundle master
        if( ticket.isMasterInBundle() )
        {
            // Get all tickets in bundle
            List<TicketVOSingle> ticketsInBundle = TicketManager.getReader().getTicketsInBundle( ticket.getID(), false );

            // Collect the IDs of the secondary tickets
            List<Integer> accessibleSecondaryTicketIds = ticketsInBundle.stream()
                .map( TicketVOSingle::getID )
                .collect( Collectors.toList() );

            // An empty bundle leaves the list null, so JsonExcludeNull omits it.
            if( !accessibleSecondaryTicketIds.isEmpty() )
            {
                data.bundledSecondaryTicketIds = accessibleSecondaryTicketIds;
            }
        }

        return data;
    }
}
