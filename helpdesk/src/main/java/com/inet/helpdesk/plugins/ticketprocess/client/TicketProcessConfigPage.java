/*
 * Adds a ticket process configuration page under the templates section of the configuration. Users
 * with either the general configuration permission or the template definition permission may open
 * it. For the configuration search it suggests the page itself, every process whose name or
 * description matches, and every named folder in the process folder tree whose name matches. All
 * matching is case-insensitive substring matching, so an empty search text matches everything.
 */
package com.inet.helpdesk.plugins.ticketprocess.client;

import com.inet.config.structure.model.ConfigPage;
import com.inet.config.structure.model.ConfigSearchSuggestion;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcessFolder;
import com.inet.helpdesk.plugins.ticketprocess.server.plugin.TicketProcessPlugin;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Configuration page for the ticket processes
 */
public class TicketProcessConfigPage implements ConfigPage
{
    @Override
    public String getPageKey()
    {
        return "configuration.ticketprocess";
    }

    @Override
    public String getParentKey()
    {
        return "configuration.templates";
    }

    @Override
    public String getShortDisplayName()
    {
        return TicketProcessPlugin.MSG_CLIENT.getMsg("ticketprocess.configuration.page.shortname" );
    }

    @Override
    public String getFullDisplayName()
    {
        return TicketProcessPlugin.MSG_CLIENT.getMsg("ticketprocess.configuration.page.fulldisplayname" );
    }

    @Override
    public String getDescription()
    {
        return TicketProcessPlugin.MSG_CLIENT.getMsg( "ticketprocess.configuration.page.description");
    }

    @Override
    public URL getIconURL()
    {
        // The icon is loaded from the classpath; Class.getResource returns null if the image is
        // missing.
        return getClass().getResource( "/com/inet/helpdesk/plugins/ticketprocess/server/plugin/process_manager_48.png");
    }

    /**
     * A missing current user is denied outright. Otherwise either of the two permissions is
     * enough.
     */
    @Override
    public boolean isAccessAllowed()
    {
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        if( currentUserAccount == null )
        {
            return false;
        }
        if( SystemPermissionChecker.hasAnyPermission( currentUserAccount, Permission.CONFIGURATION,
                                                      HdPermissions.TEMPLATE_DEFINITION ) )
        {
            return true;
        }
        return false;
    }

    @Override
    public String getHelpKey()
    {
        return "configuration.ticketprocess";
    }

    /**
     * The page suggestion uses weight 20 and an extra true flag. Process suggestions link to the
     * editor of the process by its ID and also use weight 20.
     */
    @Override
    public List<ConfigSearchSuggestion> getSearchSuggestions( String searchText, Map<String, String> map )
    {
        List<ConfigSearchSuggestion> suggestions = new ArrayList<>();

        if( TicketProcessPlugin.CONFIG_PAGE.getFullDisplayName().toLowerCase().contains( searchText.toLowerCase() ) )
        {
            suggestions.add( new ConfigSearchSuggestion( TicketProcessPlugin.CONFIG_PAGE.getFullDisplayName(),
                                                         "page/configuration.ticketprocess/",
                                                         HelpdeskServerPlugin.MSG_CONFIG.getMsg( "configpage.configuration.templates" ),
                                                         20, true ) );
        }
        TicketProcessManager ticketProcessManager = ServerPluginManager.getInstance().getSingleInstance( TicketProcessManager.class );
        List<TicketProcess> processes = ticketProcessManager.getProcesses();
        for( TicketProcess process : processes )
        {
            String description = process.getDescription();
            // A process is skipped only when neither its name nor its description contains the
            // text. A null description is simply treated as not matching.
            if( !process.getName().toLowerCase().contains( searchText.toLowerCase() ) &&
                ( description == null || !description.toLowerCase().contains( searchText.toLowerCase() ) ) )
            {
                continue;
            }

            suggestions.add( new ConfigSearchSuggestion( StringFunctions.encodeHTML( process.getName() ),
                                                         "page/configuration.ticketprocess/editprocess/" + process.getId().toString(),
                                                         getShortDisplayName(),
                                                         20 ) );
        }

        // Folders are searched separately by walking the tree from the root folder, because the
        // flat process list above contains no folders.
        suggestions.addAll( createFolderSuggestion( searchText.toLowerCase(), ticketProcessManager.getRootFolder() ) );

        return suggestions;
    }

    /**
     * Recursive and depth-first. Folders with an empty name, such as one used as the root, are
     * never suggested, but their subfolders are still visited. Folder suggestions link by folder
     * ID and use weight 10, lower than processes.
     */
    private List<ConfigSearchSuggestion> createFolderSuggestion( String lowerSearchText, TicketProcessFolder folder )
    {
        List<ConfigSearchSuggestion> suggestions = new ArrayList<>();
        if( !folder.getName().isEmpty() && folder.getName().toLowerCase().contains( lowerSearchText ) )
        {
            suggestions.add( new ConfigSearchSuggestion( StringFunctions.encodeHTML( folder.getName() ),
                                                         "page/configuration.ticketprocess/processfolder/" + folder.getId().toString(),
                                                         getShortDisplayName(),
                                                         10 ) );
        }
        for( TicketProcessFolder subFolder : folder.getSubFolders() )
        {
            suggestions.addAll( createFolderSuggestion( lowerSearchText, subFolder ) );
        }
        return suggestions;
    }

    @Override
    public String getRelativeTemplateUrl()
    {
        return "weblib/configuration.ticketprocess.html";
    }
}
