/*
 * Registers the ticket-forms configuration page beneath the templates page, and supplies its key,
 * localized names, icon, help key and HTML template. Access needs a logged-in user who holds
 * either the configuration permission or the template-definition permission. Search suggestions
 * come from three sources, in this order: the page title itself, each form whose name matches, and
 * each named folder found by walking the form folder tree recursively. Matching is a
 * case-insensitive substring test, and each suggestion links to the page key followed by a form or
 * folder id.
 */
package com.inet.helpdesk.plugins.forms.client;

import com.inet.config.structure.model.ConfigPage;
import com.inet.config.structure.model.ConfigSearchSuggestion;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.helpdesk.plugins.forms.server.FormsServerPlugin;
import com.inet.helpdesk.plugins.forms.server.api.FormsManager;
import com.inet.helpdesk.plugins.forms.server.api.model.FormDir;
import com.inet.helpdesk.plugins.forms.server.api.model.HDForm;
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
 * ConfigPage for forms
 */
public class FormsConfigPage implements ConfigPage
{

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPageKey()
    {
        return "configuration.ticketforms";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getParentKey()
    {
        return "configuration.templates";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getShortDisplayName()
    {
        return FormsServerPlugin.MSG.getMsg( "forms.configuration.page.shortname" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFullDisplayName()
    {
        return FormsServerPlugin.MSG.getMsg( "forms.configuration.page.fulldisplayname" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDescription()
    {
        return FormsServerPlugin.MSG.getMsg( "forms.configuration.page.description" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getIconURL()
    {
        return getClass().getResource( "/com/inet/helpdesk/plugins/forms/server/forms_config_48.png" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isAccessAllowed()
    {
        UserAccount user = UserManager.getInstance().getCurrentUserAccount();
        // With no current user account, access is refused before the permission check runs.
        if( user == null )
        {
            return false;
        }
        // Either permission is enough; the user does not need both.
        return SystemPermissionChecker.hasAnyPermission( user, Permission.CONFIGURATION, HdPermissions.TEMPLATE_DEFINITION );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getHelpKey()
    {
        return "configuration.forms";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ConfigSearchSuggestion> getSearchSuggestions( String searchTerm, Map<String, String> arguments )
    {
        List<ConfigSearchSuggestion> result = new ArrayList<>();
        // A null search term becomes an empty string, which every name contains, so a null term
        // lists the page, all forms and all named folders.
        String lowerSearchterm = (searchTerm == null ? "" : searchTerm.toLowerCase());
        if( getFullDisplayName().toLowerCase().contains( lowerSearchterm ) )
        {
            // The page entry has priority 20 and the extra true flag, and is grouped under the
            // templates category label.
            result.add( new ConfigSearchSuggestion( getFullDisplayName(), "page/configuration.ticketforms/",
                                                    HelpdeskServerPlugin.MSG_CONFIG.getMsg( "configpage.configuration.templates" ), 20,
                                                    true ) );
        }
        FormsManager ticketFormManager = ServerPluginManager.getInstance().getSingleInstance( FormsManager.class );
        List<HDForm> allForms = ticketFormManager.getAllForms();
        for( HDForm form : allForms )
        {
            if( form.getName().toLowerCase().contains( lowerSearchterm ) )
            {
                // Form names are HTML-encoded for display, while the link uses the raw id, for
                // example page/configuration.ticketforms/editform/ followed by the form id.
                result.add( new ConfigSearchSuggestion( StringFunctions.encodeHTML( form.getName() ),
                                                        "page/configuration.ticketforms/editform/" + form.getId().toString(),
                                                        getShortDisplayName(), 20 ) );
            }
        }
        FormDir folderStructure = ticketFormManager.getFolderStructure();
        // Folder hits are appended last, after the page and form suggestions.
        result.addAll( createFolderSuggestion( lowerSearchterm, folderStructure ) );
        return result;
    }

    private List<ConfigSearchSuggestion> createFolderSuggestion( String lowerSearchTerm, FormDir folderStructure )
    {
        List<ConfigSearchSuggestion> result = new ArrayList<ConfigSearchSuggestion>();
        // A folder with an empty name is not suggested itself, but its children are still visited
        // below.
        if( !folderStructure.getName().isEmpty() && folderStructure.getName().toLowerCase().contains( lowerSearchTerm ) )
        {
            // Folder suggestions get priority 10, against 20 for the page and the forms.
            result.add( new ConfigSearchSuggestion( StringFunctions.encodeHTML( folderStructure.getName() ),
                                                    "page/configuration.ticketforms/formfolder/" + folderStructure.getFolderID().toString(),
                                                    getShortDisplayName(), 10 ) );
        }
        List<FormDir> children = folderStructure.getChildren();
        for( FormDir child : children )
        {
            // The search recurses depth-first, so a matching folder comes before its matching
            // descendants.
            result.addAll( createFolderSuggestion( lowerSearchTerm, child ) );
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getRelativeTemplateUrl()
    {
        return "weblib/configuration.forms.html";
    }

}
