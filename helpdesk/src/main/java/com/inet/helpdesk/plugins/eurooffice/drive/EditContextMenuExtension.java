/*
 * Decides, for one drive entry at a time, whether the edit action is offered. Existing entries
 * with content whose name passes DocumentTypes.isSupported get it as the default action with
 * EDITOR permission, or as a normal menu entry with only VIEWER permission. All other entries
 * don't get it, and multi-selections never get it.
 */
package com.inet.helpdesk.plugins.eurooffice.drive;

import com.inet.drive.api.Drive;
import com.inet.drive.api.DriveEntry;
import com.inet.drive.webgui.pluginapi.AbstractContextMenuExtension;
import com.inet.drive.webgui.pluginapi.ContextMenuExtension.AddType;
import com.inet.helpdesk.plugins.eurooffice.source.DocumentTypes;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Context menu action that opens the selected HelpDesk drive file in the EuroOffice editor frontend.
 */
public class EditContextMenuExtension extends AbstractContextMenuExtension {

    /**
     * Create the single-selection drive extension.
     */
    public EditContextMenuExtension() {
        super("eurooffice.drive.edit", "eurooffice.edit", 5);
    }

    @Override
    public AddType addForEntry( @Nonnull DriveEntry entry ) {
        // Missing entries and entries without the CONTENT feature are rejected before the name and
        // permission lookups run.
        if( !entry.exists() || !entry.hasFeature( DriveEntry.CONTENT ) ) {
            return AddType.none;
        }

        String name = entry.getName();
        if( !DocumentTypes.isSupported( name ) ) {
            return AddType.none;
        }

        // EDITOR is checked first, so a user holding both permissions gets the default action
        // instead of the normal one.
        if( Drive.getInstance().getPermissionChecker().hasPermission( entry.getID(), false, new String[] { "EDITOR" } ) ) {
            return AddType.defaultAction;
        }

        return Drive.getInstance().getPermissionChecker().hasPermission( entry.getID(), false, new String[] { "VIEWER" } )
               ? AddType.normal
               : AddType.none;
    }

    @Override
    public boolean addForMultiSelection( @Nullable DriveEntry folder ) {
        return false;
    }
}
