/*
 * Describes the data import module to the remote GUI: its name, description, colour, icons, path
 * and the permission needed to open it. Text comes from the plugin's server-side messages, and the
 * path is the shared MODULE_PATH used by the servlet. Icon lookup maps any requested size to one
 * of five bundled PNG sizes.
 */
package com.inet.helpdesk.plugins.dataimport;

import com.inet.permissions.Permission;
import com.inet.remote.gui.AngularModule;

import java.net.URL;

/**
 * AngularJS module description with all necessary meta data
 */
public class HelpDeskDataImportModule extends AngularModule {

    public HelpDeskDataImportModule() {

    }

    @Override
    public String getColor() {
        return "#21612F";
    }

    @Override
    public String getDescription() {
        return HelpDeskDataImportPlugin.MSG.getMsg( "description" );
    }

    @Override
    public String getIconUrl() {
        return null;
    }

    @Override
    public URL getBigIconUrl( int size ) {
        // The branches choose the first bundled size that is at least the requested one. For
        // example, 40 gives the 48 icon and 200 gives the 256 icon, while anything above 256 falls
        // through to 512.
        if( size <= 32 ) {
            return getClass().getResource( "/com/inet/helpdesk/plugins/dataimport/resources/img/dataimport_32.png" );
        } else if( size <= 48 ) {
            return getClass().getResource( "/com/inet/helpdesk/plugins/dataimport/resources/img/dataimport_48.png" );
        } else if( size <= 128 ) {
            return getClass().getResource( "/com/inet/helpdesk/plugins/dataimport/resources/img/dataimport_128.png" );
        } else if( size <= 256 ) {
            return getClass().getResource( "/com/inet/helpdesk/plugins/dataimport/resources/img/dataimport_256.png" );
        } else {
            return getClass().getResource( "/com/inet/helpdesk/plugins/dataimport/resources/img/dataimport_512.png" );
        }
    }

    @Override
    public String getName() {
        return HelpDeskDataImportPlugin.MSG.getMsg( "title" );
    }

    @Override
    public String getPath() {
        // This must equal the servlet's path, since both read
        // HelpDeskDataImportPlugin.MODULE_PATH.
        return HelpDeskDataImportPlugin.MODULE_PATH;
    }

    @Override
    public Permission getRequiredPermission() {
        // The module is limited to users with the "configuration" permission, which is created if
        // it does not already exist; the plugin's help registration uses the same permission.
        return Permission.valueOfExistingOrCreate( "configuration" );
    }

    @Override
    public boolean isInternal() {
        return false;
    }

}
