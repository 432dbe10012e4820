/*
 * Registers the reporting extensions with the plugin manager. These are the attachment report
 * functions (chosen by whether the attachments plugin is loaded), the ticket-list report
 * functions, a combined CSS file for the HTML viewer and, when the theme plugin is loaded, a theme
 * resource under the same viewer style name.
 */
package com.inet.helpdesk.plugins.ticketlist.server.reporting;

import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.plugin.Executable;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.formula.UserDefinedFunction;
import com.inet.theme.server.ThemeResource;

import java.net.URL;

/**
 * Registration of the reporting related extensions.
 *
 */
public class ReportingAdditions {

    /**
     * Add the extensions to the current server plugin instance.
     *
     * @param spm ServerPluginManager
     */
    public static void registerExtensions( ServerPluginManager spm ) {
        // Only one attachment function set is registered. When the attachments plugin is present
        // the real functions are used; otherwise the defaults are used, which return -1 and empty
        // names. Either way, templates that call these functions still resolve.
        if( spm.isPluginLoaded( "attachments" ) ) {
            spm.runIfPluginLoaded( "attachments", () -> new Executable() {

                @Override
                public void execute() {
                    spm.register( UserDefinedFunction.class, new ReportingAttachmentFunctions() );
                }
            } );
        } else {
            spm.register( UserDefinedFunction.class, new ReportAttachmentDefaultFunctions() );
        }
        spm.register( UserDefinedFunction.class, new ReportingTicketListFunctions() );

        // The viewer CSS is served under the name htmlviewer.styles.css. The theme resource
        // registered below uses the same name, but only when the theme plugin is present.
        spm.register( CombinedFileDescription.class, new CombinedFileDescription( "htmlviewer.styles.css", 101, "htmlviewerdefaulttheme.css",
                new FileCombiner.CombinedFile( "text/css", new URL[]{ ReportingAdditions.class.getClassLoader()
                        .getResource( "com/inet/helpdesk/plugins/ticketlist/client/css/defaultviewertheme.css" ) } ) ) );

        spm.runIfPluginLoaded( "theme", () -> new Executable() {

            @Override
            public void execute() {
                spm.register( ThemeResource.class, new ThemeResource( 500, "htmlviewer.styles.css",
                        ReportingAdditions.class.getClassLoader().getResource( "com/inet/helpdesk/plugins/ticketlist/client/css/print.less" ) ) );
            }
        } );
    }
}
