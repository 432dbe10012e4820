/*
 * Handles a client request to add and/or remove one affected asset on a ticket. It checks that the
 * current user may write the ticket and reads the ticket's affected-asset list. It then applies
 * the removal before the insertion and stores the result by running the change-affected-assets
 * action, with the new list passed as an extension argument. The request body maps to the nested
 * request class, and the response is always null.
 */
package com.inet.helpdesk.plugins.inventory.client.ticketpageextension;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.WithAdditionalReaStepData;
import com.inet.helpdesk.plugins.inventory.client.handler.AbstractInventoryHandler;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.helpdesk.plugins.inventory.server.ticket.AffectedAssets;
import com.inet.helpdesk.plugins.inventory.server.ticket.ChangeAffectedAssetsExtension;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Inserts or removes an affected asset id to a ticket. {@link AbstractInventoryHandler}
 *
 */
public class UpdateAffectedAssets extends AbstractInventoryHandler<UpdateAffectedAssets.UpdateAffectedAssetsRequest, Void>
{

    @Override
    public String getMethodName()
    {
        return "inventory.update.affected.assets";
    }

    /**
     * Adds or removes an inventory asset id to a ticket.
     *
     * @return empty response -&gt; this will be ignored at the client side.
     */
    @Override
    public Void handle( HttpServletRequest req, HttpServletResponse resp, UpdateAffectedAssetsRequest payload )
            throws IOException
    {
        Integer ticketId = payload.getTicketId();
        GUID removeId = payload.getRemoveId();
        GUID insertId = payload.getInsertId();

        // A request without a ticket id is ignored: it returns before any permission check or
        // lookup.
        if( ticketId == null )
        {
            return null;
        }
        if( !TicketManager.getTicketPermissionChecker().checkCurrentUserCanWriteTicket( ticketId ) )
        {
            // Throwing a ClientMessageException reports the failure to the client as a message and
            // stops before the ticket is read or changed.
            throw new ClientMessageException( InventoryServerPlugin.CLIENT_MSG.getMsg("inventory.integration.ticketlist.writepermission.failed", ticketId) );
        }

        TicketVO ticket = TicketManager.getReader().getTicket(ticketId);
        if( ticket == null )
        {
            // A ticket that cannot be found is reported with the same write-permission message
            // used for a denied write.
            throw new ClientMessageException( InventoryServerPlugin.CLIENT_MSG.getMsg("inventory.integration.ticketlist.writepermission.failed", ticketId) );
        }

        List<GUID> affectedAssets = ticket.getValue( AssetFields.TICKET_FIELD_AFFECTED_ASSETS );
        if( affectedAssets == null )
        {
            // A ticket with no affected assets yet is treated as having an empty list, so an
            // insert can start the list.
            affectedAssets = new ArrayList<>();
        }

        if( removeId != null )
        {
            // Removal runs before insertion. If a request names the same id for both, the id ends
            // up in the list; for example, [A,B] with remove A and insert A becomes [B,A].
            affectedAssets.remove( removeId );
        }
        // The contains check keeps duplicates out. Inserting an id that is already present leaves
        // the list unchanged, but the action below still runs.
        if( insertId != null && !affectedAssets.contains( insertId ) )
        {
            affectedAssets.add( insertId );
        }

        if( affectedAssets.isEmpty() )
        {
            // Removing the last id, for example [A] with remove A, turns the list into null. The
            // extension argument then carries null instead of an empty AffectedAssets.
            affectedAssets = null;
        }

        AffectedAssets affectedAssetsToSave = null;
        if( affectedAssets != null )
        {
            affectedAssetsToSave  = new AffectedAssets( affectedAssets );
        }
        MutableReaStepData reaStepData = new MutableReaStepData();
        ExtensionArguments extArgs = ExtensionArguments.ofSingleArg( ChangeAffectedAssetsExtension.EXTARG_AFFECTED_ASSETS, affectedAssetsToSave );
        // The extra step data names the removed id when there is one, otherwise the inserted id,
        // so a request with both records only the removed id. The try-with-resources block keeps
        // this data in place only while the action is applied.
        try ( WithAdditionalReaStepData addReaStepData = WithAdditionalReaStepData.create( AssetFields.FIELD_INVENTORY_ASSETID, removeId != null ? removeId : insertId ) )
        {
            TicketManager.getManipulator().applyAction( ticketId, reaStepData, ReaStepTextVO.empty(), ActionManager.getInstance().get( Actions.ACTION_CHANGE_AFFECTED_ASSETS ), extArgs );
        }
        return null;
    }

    @SuppressWarnings("unused")
    @JsonData
    public static class UpdateAffectedAssetsRequest
    {

        /**
         * Each request field may be absent from the JSON and is then null, which the handler
         * treats as "nothing to do" for that part.
         */
        private Integer ticketId;

        private GUID insertId;

        private GUID removeId;

        private UpdateAffectedAssetsRequest()
        {
            // for the json mapping
        }

        /**
         * Get the given inventory id that should added to the ticket
         *
         * @return the inventory id
         */
        public GUID getInsertId()
        {
            return insertId;
        }

        /**
         * Get the given inventory id that should removed from the ticket
         *
         * @return the inventory id
         */
        public GUID getRemoveId()
        {
            return removeId;
        }

        /**
         * Get the ticket id
         *
         * @return the ticket id
         */
        public Integer getTicketId()
        {
            return ticketId;
        }
    }
}
