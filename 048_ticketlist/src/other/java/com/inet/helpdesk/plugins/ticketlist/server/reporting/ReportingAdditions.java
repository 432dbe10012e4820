/*
 * Registers the report extensions with the plugin manager. It chooses which formula function class
 * to register by whether the attachments plugin is loaded. It registers the bundled default viewer
 * CSS under the name htmlviewer.styles.css. When the theme plugin is loaded, it also adds a theme
 * resource under that same name.
 */
package com.inet.helpdesk.plugins.ticketlist.server.reporting;

import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.formula.UserDefinedFunction;
import com.inet.shared.plugins.theme.server.ThemeResource;

import java.net.URL;

/**
 * Add all reporting additions in server plugin system
 */
public class ReportingAdditions {

    /**
     * Register all the required extensions in the server plugin system.
     *
     * @param spm the plugin manager
     */
    public static void registerExtensions(ServerPluginManager spm) {
        // The fallback class registered otherwise returns -1 for the attachment count and an empty
        // name, so reports still resolve both functions.
        if (spm.isPluginLoaded("attachments")) {
            spm.register(UserDefinedFunction.class, new ReportingAttachmentFunctions());
        } else {
            spm.register(UserDefinedFunction.class, new ReportAttachmentDefaultFunctions());
        }

        spm.register(CombinedFileDescription.class, new CombinedFileDescription("htmlviewer.styles.css", 101, "htmlviewerdefaulttheme.css", new FileCombiner.CombinedFile("text/css", new URL[]{ReportingAdditions.class.getClassLoader().getResource("com/inet/helpdesk/plugins/ticketlist/client/css/defaultviewertheme.css")})));
        // The theme resource reuses the htmlviewer.styles.css name so that print.less is added
        // alongside the default CSS registered above.
        if (spm.isPluginLoaded("theme")) {
            spm.register(ThemeResource.class, new ThemeResource(500, "htmlviewer.styles.css", ReportingAdditions.class.getClassLoader().getResource("com/inet/helpdesk/plugins/ticketlist/client/css/print.less")));
        }
    }

}
