/*
 * Describes the quick ticket configuration page, placed under the templates page, with its keys,
 * localized names, icon, HTML template, help key and access check. Search works in two stages. The
 * page's full display name is first matched case-insensitively against the term. Quick ticket
 * entries loaded for the term are then walked as a tree, and each entry with a positive sort id
 * becomes a suggestion whose path points into this page.
 */
package com.inet.helpdesk.plugins.quickticket.client.config;

import com.inet.config.structure.model.ConfigPage;
import com.inet.config.structure.model.ConfigSearchSuggestion;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.helpdesk.plugins.quickticket.QuickTicketServerPlugin;
import com.inet.helpdesk.plugins.quickticket.api.LoadQuickTicketUtil;
import com.inet.helpdesk.plugins.quickticket.client.shared.data.QuickTicketSelectEntry;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Configuration page definition for the "Quicktickets"
 */
public class QuickTicketConfigPage implements ConfigPage {

    /**
     * The page key reappears in the hard-coded "page/configuration.quicktickets" search paths
     * below, so changing it means changing those strings too.
     */
    @Override
    public String getPageKey() {
        return "configuration.quicktickets";
    }

    @Override
    public String getParentKey() {
        return "configuration.templates";
    }

    @Override
    public String getShortDisplayName() {
        return QuickTicketServerPlugin.CLIENT_MSG.getMsg("configpage.configuration.quicktickets");
    }

    @Override
    public String getFullDisplayName() {
        return QuickTicketServerPlugin.CLIENT_MSG.getMsg("configpage.configuration.quicktickets.fulldisplayname");
    }

    @Override
    public String getDescription() {
        return QuickTicketServerPlugin.CLIENT_MSG.getMsg("configpage.configuration.quicktickets.description");
    }

    @Override
    public URL getIconURL() {
        return getClass().getResource("/com/inet/helpdesk/plugins/quickticket/images/quickticket_48.png");
    }

    @Override
    public String getRelativeTemplateUrl() {
        return "weblib/configuration.quickticket.html";
    }

    @Override
    public boolean isAccessAllowed() {
        // Access needs at least one of the two permissions, either general configuration or
        // template definition, on the current user account.
        return SystemPermissionChecker.hasAnyPermission(UserManager.getInstance().getCurrentUserAccount(), Permission.CONFIGURATION, HdPermissions.TEMPLATE_DEFINITION);
    }

    @Override
    public String getHelpKey() {
        return "configuration.quickticket";
    }

    @Override
    public List<ConfigSearchSuggestion> getSearchSuggestions(String searchTerm, Map<String, String> properties) {
        List<ConfigSearchSuggestion> suggestions = new ArrayList<>();

        // A null or empty term returns an empty list without loading any quick ticket entries.
        if(searchTerm != null && !searchTerm.isEmpty()) {
            // Match the name of this page itself
            if (QuickTicketServerPlugin.CONFIG_PAGE.getFullDisplayName().toLowerCase().contains(searchTerm.toLowerCase())) {
                // The page name suggestion uses the templates page name as its type label, unlike
                // the entry suggestions, which use this page's short name.
                suggestions.add(new ConfigSearchSuggestion(QuickTicketServerPlugin.CONFIG_PAGE.getFullDisplayName(), "page/configuration.quicktickets/", HelpdeskServerPlugin.MSG_CONFIG.getMsg("configpage.configuration.templates"), 20, true));
            }

            // These entries come back as a tree, and the recursive helper flattens it.
            List<QuickTicketSelectEntry> entries = LoadQuickTicketUtil.getQuickTicketEntries(searchTerm, true);
            suggestions.addAll(createConfigSearchSuggestions(entries));
        }
        return suggestions;
    }

    private List<ConfigSearchSuggestion> createConfigSearchSuggestions(List<QuickTicketSelectEntry> entries) {
        List<ConfigSearchSuggestion> suggestions = new ArrayList<>();
        for (QuickTicketSelectEntry quickTicketSelectEntry : entries) {
            // Entries whose sort id is zero or negative produce no suggestion, but their children
            // are still visited below. The sort id itself is passed on as the suggestion's fourth
            // argument.
            if (quickTicketSelectEntry.getSortId() > 0) {
                String folderId = quickTicketSelectEntry.getFolderId();

                String path = "page/configuration.quicktickets";
                String type = "";
                // For an entry with folder id "F" and key "K" the path is
                // "page/configuration.quicktickets/folder/F/editquickticket/K". Without a folder
                // id it becomes "page/configuration.quicktickets/folder/K", with the entry's own
                // key in the folder position. Both branches set the same type label.
                if(folderId != null) {
                    type = QuickTicketServerPlugin.CLIENT_MSG.getMsg("configpage.configuration.quicktickets");
                    path = path + "/folder/" + folderId + "/editquickticket/" + quickTicketSelectEntry.getKey();
                } else {
                    type = QuickTicketServerPlugin.CLIENT_MSG.getMsg("configpage.configuration.quicktickets");
                    path = path + "/folder/" + quickTicketSelectEntry.getKey();
                }
                suggestions.add(new ConfigSearchSuggestion(quickTicketSelectEntry.getDisplayName(), path, type, quickTicketSelectEntry.getSortId()));
            }
            // The recursion is depth-first and adds each parent before its children, giving
            // pre-order output. getChildren must return a list, even an empty one, because a null
            // would make the loop throw.
            suggestions.addAll(createConfigSearchSuggestions(quickTicketSelectEntry.getChildren()));
        }

        return suggestions;
    }

}
