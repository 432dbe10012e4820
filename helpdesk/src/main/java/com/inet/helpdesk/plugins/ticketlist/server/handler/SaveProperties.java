/*
 * Applies one set of field values from the UI to each ticket in a list, optionally releasing each
 * ticket for the requesting client afterwards. handleRequest first turns the string map into a
 * single MutableTicketData through createMutableDataFromValues, then reuses that same object for
 * every ticket ID in request order. A ticket manipulator rejection stops the loop with a
 * ClientMessageException, so tickets earlier in the list stay updated while later ones are not
 * touched.
 */
package com.inet.helpdesk.plugins.ticketlist.server.handler;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.TicketAccessInformationsProvider;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.server.data.SavePropertiesRequest;
import com.inet.http.ClientMessageException;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.List;
import java.util.Map;

/**
 * Saves properties for a list of tickets
 *
 */
public class SaveProperties extends AbstractTicketListHandler<SavePropertiesRequest, Void>
{

    @Override
    public String getMethodName()
    {
        return "ticketlist.saveproperties";
    }

    @Override
    protected Void handleRequest( HttpServletRequest request, HttpServletResponse response, SavePropertiesRequest input,
                                  UserAccount currentUser )
            throws ClientMessageException, ServerDataException
    {
        Map<String, String> values = input.getValues();
        List<Integer> ticketIDs = input.getTicketIds();

        // The data object is built once before the loop, so every ticket receives exactly the same
        // changes.
        MutableTicketData mutableTicketData = createMutableDataFromValues( values );

        // With an empty ID list nothing is updated or released and the handler just returns null.
        for( Integer ticketId : ticketIDs )
        {
            try
            {
                // IllegalArgumentException and IllegalStateException from the update are turned
                // into a ClientMessageException carrying the same message, which ends processing
                // of the remaining IDs.
                TicketManager.getManipulator().updateTicketData( ticketId, mutableTicketData );
            }
            catch( IllegalArgumentException | IllegalStateException iae )
            {
                TicketListServerPlugin.LOGGER.debug( iae );
                throw new ClientMessageException( iae.getMessage() );
            }

            // Leaving happens per ticket and only after its update succeeded; with IDs 3, 7 and a
            // failure on 7, ticket 3 is updated and left while 7 is neither.
            if( input.isLeaveTicketAfterSuccess() )
            {
                TicketAccessInformationsProvider ticketAccessInformationsProvider = //
                        ServerPluginManager.getInstance().getSingleInstance(
                                TicketAccessInformationsProvider.class );
                // The release is scoped to the client ID sent with the request and wraps the
                // single current ID in a one-element array.
                ticketAccessInformationsProvider.leaveTickets( input.getClientID(), new int[]{ ticketId } );
            }
        }
        return null;
    }

    /**
     * Creates a new MutableTicketData from values specified by UI
     *
     * @param values {@link Map} of values forwarded from UI
     * @return new {@link MutableTicketData} storing the specified values
     */
    private MutableTicketData createMutableDataFromValues( Map<String, String> values )
    {
        MutableTicketData ticketData = new MutableTicketData();

        List<TicketFieldDefinition> fieldDefinitions =
                DynamicExtensionManager.getInstance().get( TicketFieldDefinition.class );

        // Only registered field definitions act on the map: a definition without an edit
        // definition, or one whose field key the UI did not send, is skipped, so fields absent
        // from the map are left out of the resulting data.
        for( TicketFieldDefinition def : fieldDefinitions )
        {
            FieldEditDefinition editDefinition = def.getEditDefinition();
            if( editDefinition == null )
            {
                continue;
            }

            if( !values.containsKey( editDefinition.getFieldKey() ) )
            {
                continue;
            }

            // The edit definition receives the whole map, not just its own entry, and writes its
            // result into the shared ticketData.
            editDefinition.updateTicketData( ticketData, values );
        }
        return ticketData;
    }
}
