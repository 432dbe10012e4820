/*
 * Registers the Auto Text panel under the templates configuration node, decides who may open it,
 * and feeds the configuration search. isAccessAllowed blocks the page in recovery and help center
 * mode. Otherwise it requires a logged-in user who is a supporter or holds the configuration or
 * template definition permission. getSearchSuggestions offers the page itself when its display
 * name matches, then one edit link per matching auto text loaded through LoadAutoTextUtil.
 */
package com.inet.helpdesk.config.autotext;

import com.inet.config.ConfigurationManager;
import com.inet.config.structure.model.ConfigPage;
import com.inet.config.structure.model.ConfigSearchSuggestion;
import com.inet.helpdesk.config.autotext.data.AutoTextEntry;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * This config page provides a panel to configure Auto Texts
 */
public class AutoTextConfigPage implements ConfigPage
{

    @Override
    public String getPageKey()
    {
        return "configuration.autotext";
    }

    @Override
    public String getParentKey()
    {
        return "configuration.templates";
    }

    @Override
    public String getShortDisplayName()
    {
        return HelpdeskServerPlugin.MSG_CONFIG.getMsg("configpage.configuration.autotext");
    }

    @Override
    public String getFullDisplayName()
    {
        return HelpdeskServerPlugin.MSG_CONFIG.getMsg("configpage.configuration.autotext.fulldisplayname");
    }

    @Override
    public String getDescription()
    {
        return HelpdeskServerPlugin.MSG_CONFIG.getMsg("configpage.configuration.autotext.description");
    }

    @Override
    public URL getIconURL()
    {
        return getClass().getResource("/com/inet/helpdesk/config/autotext/images/autotext_48.png");
    }

    @Override
    public String getRelativeTemplateUrl()
    {
        return "weblib/configuration.autotext.html";
    }

    @Override
    public boolean isAccessAllowed()
    {
        // In recovery or help center mode the page is hidden from every user, before any account
        // is looked up.
        if (ConfigurationManager.isRecoveryMode()
                || ConfigurationManager.isHelpCenterMode())
        {
            return false;
        }
        else
        {
            UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
            // Without a logged-in account there is nothing to check permissions against, so access
            // is denied.
            if (currentUserAccount == null)
            {
                return false;
            }
            // Supporters get the page regardless of their system permissions.
            if (HDUsersAndGroups.isSupporter(currentUserAccount))
            {
                return true;
            }
            // Non-supporters need either permission; holding one of the two is enough.
            if (SystemPermissionChecker.hasAnyPermission(currentUserAccount,
                    new Permission[]
                    {
                            Permission.CONFIGURATION, HdPermissions.TEMPLATE_DEFINITION
                    }))
            {
                return true;
            }
            return false;
        }
    }

    @Override
    public String getHelpKey()
    {
        return "configuration.autotext";
    }

    @Override
    public List<ConfigSearchSuggestion> getSearchSuggestions(String searchTerm, Map<String, String> properties)
    {
        List<ConfigSearchSuggestion> suggestions = new ArrayList<ConfigSearchSuggestion>();
        // A null or empty term yields an empty list without loading any auto texts.
        if (searchTerm == null || searchTerm.isEmpty())
        {
            return suggestions;
        }

        // The filter defaults to "visible" and is replaced only by a non-empty "filterAutoText"
        // property; LoadAutoTextUtil maps "visible", "admin" and any other value to different
        // visibility scopes.
        String filter = "visible";
        if (properties != null)
        {
            String prop = properties.get("filterAutoText");
            if (!StringFunctions.isEmpty(prop))
            {
                filter = prop;
            }
        }

        // Case-insensitive substring test against the page's full display name, read from the
        // plugin's registered page constant; a match adds the page itself with priority 20.
        if (HelpdeskServerPlugin.CONFIG_PAGE_AUTOTEXT.getFullDisplayName().toLowerCase()
                .contains(searchTerm.toLowerCase()))
        {
            suggestions.add(new ConfigSearchSuggestion(HelpdeskServerPlugin.CONFIG_PAGE_AUTOTEXT.getFullDisplayName(),
                                                       "page/configuration.autotext/",
                                                       HelpdeskServerPlugin.MSG_CONFIG.getMsg("configpage.configuration.templates"),
                                                       20, true));
        }
        // The returned entries are already narrowed to the search term, and each carries its match
        // priority as its sort id.
        List<AutoTextEntry> autoTextEntries = LoadAutoTextUtil.getAutoTextEntries(filter, searchTerm);

        for (AutoTextEntry autoTextEntry : autoTextEntries)
        {
            // Only entries with a positive match priority become suggestions, and that priority is
            // passed on as the suggestion's sort order.
            if (autoTextEntry.getSortId() > 0)
            {
                // Builds the edit route for the entry; for example, id 42 gives
                // "page/configuration.autotext/editautotext/42".
                String path = "page/configuration.autotext";
                path += "/editautotext";
                path += "/" + autoTextEntry.getId();
                suggestions.add(new ConfigSearchSuggestion(autoTextEntry.getLabel(), path,
                                                           HelpdeskServerPlugin.MSG_CONFIG.getMsg("configpage.configuration.autotext"),
                                                           autoTextEntry.getSortId()));
            }
        }

        return suggestions;
    }
}
