/*
 * Declares a top-level configuration page for template settings that shows no header and has no
 * icon. Other pages appear under it by returning its key from getParentKey. It is visible only to
 * users with CONFIGURATION or TEMPLATE_DEFINITION permission, and only while at least one
 * registered ConfigPage names it as parent.
 */
package com.inet.helpdesk.config.pages;

import com.inet.config.structure.model.ConfigPage;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.List;

/**
 * This configuration page contains all template related settings.
 */
public class TemplatesConfigPage implements ConfigPage {

    @Override
    public String getPageKey()
    {
        return "configuration.templates";
    }

    @Override
    public String getParentKey()
    {
        // A null parent key places the page at the top level. Child pages link to it through
        // getPageKey.
        return null;
    }

    @Override
    public Integer getOptionalPriority()
    {
        return 3000;
    }

    @Override
    public String getShortDisplayName()
    {
        return HelpdeskServerPlugin.MSG_CONFIG.getMsg( "configpage.configuration.templates" );
    }

    @Override
    public String getFullDisplayName()
    {
        return HelpdeskServerPlugin.MSG_CONFIG.getMsg( "configpage.configuration.templates" );
    }

    @Override
    public String getDescription()
    {
        return HelpdeskServerPlugin.MSG_CONFIG.getMsg( "configpage.configuration.templates.description" );
    }

    @Override
    public boolean displaysHeader()
    {
        return false;
    }

    @Override
    public URL getIconURL()
    {
        return null;
    }

    @Override
    public String getRelativeTemplateUrl()
    {
        return "weblib/configuration.templates.html";
    }

    @Override
    public boolean isAccessAllowed()
    {
        // The permission check runs first, so the plugin page lookup happens only for users who
        // could see the page at all.
        if( SystemPermissionChecker.hasAnyPermission( UserManager.getInstance().getCurrentUserAccount(),
                                                      new Permission[]{ Permission.CONFIGURATION,
                                                                        HdPermissions.TEMPLATE_DEFINITION } ) )
        {
            // only accessible if at least one child page exists
            List<ConfigPage> configPages = ServerPluginManager.getInstance().get( ConfigPage.class );
            // Counts the registered pages whose parent key equals "configuration.templates".
            // Calling equals on the constant tolerates pages with a null parent. A count of zero
            // hides the page.
            return configPages.stream().filter( cp -> getPageKey().equals( cp.getParentKey() ) ).count() > 0;
        }
        return false;
    }
}
