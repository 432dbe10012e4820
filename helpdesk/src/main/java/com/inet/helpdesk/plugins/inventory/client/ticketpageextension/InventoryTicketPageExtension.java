/*
 * Adds an inventory tab to the info panel of a ticket. The tab has a fixed key, takes its label
 * and description from the plugin's client messages, and renders from an HTML template bundled
 * with the plugin. It is visible by default and for every ticket id. It is offered to users who
 * hold the inventory read permission, and its badge shows how many assets the ticket lists as
 * affected.
 */
package com.inet.helpdesk.plugins.inventory.client.ticketpageextension;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketPageExtension;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.plugin.InventoryServerPlugin;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.user.UserAccount;

import java.net.URL;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Adds inventory assets to the infopanel in tickets
 */
public class InventoryTicketPageExtension implements TicketPageExtension
{
    /**
     * The tab key for the inventory extension in the infopanel of a ticket dialog.
     */
    public static final String EXTENSION_KEY = "inventory";

    @Nonnull
    @Override
    public String getExtensionName()
    {
        return EXTENSION_KEY;
    }

    @Override
    public String getDisplayName()
    {
        return InventoryServerPlugin.CLIENT_MSG.getMsg("inventory.integration.ticketlist.displayname");
    }

    @Override
    public String getDescription()
    {
        return InventoryServerPlugin.CLIENT_MSG.getMsg("inventory.integration.ticketlist.description");
    }

    @Override
    public URL getTemplateURL()
    {
        return getClass().getResource("/com/inet/helpdesk/plugins/inventory/client/ticketpageextension/inventoryextension.html");
    }

    @Override
    public boolean isDefaultVisible()
    {
        return true;
    }

    @Override
    public boolean isVisibleForTicket( int ticketID )
    {
        // The ticket id is not checked, so the tab can appear on any ticket; access is limited by
        // isAvailable instead.
        return true;
    }

    @Override
    public boolean isAvailable( UserAccount user )
    {
        // The array holds a single permission, so this reduces to checking that the user has
        // inventory read permission.
        return SystemPermissionChecker.hasAnyPermission( user, new Permission[] { InventoryServerPlugin.INVENTORY_READ } );
    }

    @Nullable
    @Override
    public String getCountPreview( UserAccount user, TicketVO ticket )
    {
        List<GUID> affectedAssets = ticket.getValue( AssetFields.TICKET_FIELD_AFFECTED_ASSETS );
        // A missing or empty asset list gives null rather than "0".
        if( affectedAssets == null || affectedAssets.isEmpty() )
        {
            return null;
        }
        // The count is turned into text by string concatenation; for example, three asset GUIDs
        // give "3".
        return affectedAssets.size() + "";
    }
}
