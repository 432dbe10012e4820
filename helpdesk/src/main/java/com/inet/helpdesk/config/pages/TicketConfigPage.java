/*
 * Builds the top-level "configuration.ticket" page, which gathers the config groups listed in
 * INCLUDED_GROUPS and gives each one its own child page. getChildren and getIncludedConfigGroups
 * both filter the structure's groups through that map, so adding a key there adds both a child
 * page and an included group. The parent is accessible with any of three permissions, while each
 * child checks only the permission array mapped to its own group.
 */
package com.inet.helpdesk.config.pages;

import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigPage;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This configuration page contains all ticket related settings.
 */
public class TicketConfigPage implements ConfigPage {

    /**
     * Keys must equal ConfigGroup keys from the structure. Each value is the permission array that
     * the matching child page passes to checkAccess. The double-brace form creates an anonymous
     * HashMap subclass.
     */
    private static final Map<String, Permission[]> INCLUDED_GROUPS = new HashMap<String, Permission[]>()
    {{
        put( "ticketvalues", new Permission[]{ HdPermissions.TEMPLATE_DEFINITION, HdPermissions.ITIL_DEFINITION } );
        put( "ticketsettings", new Permission[]{ Permission.CONFIGURATION } );
    }};

    @Override
    public String getPageKey()
    {
        return "configuration.ticket";
    }

    @Override
    public String getParentKey()
    {
        return null;
    }

    public Integer getOptionalPriority()
    {
        return 4000;
    }

    @Override
    public String getShortDisplayName()
    {
        return HelpdeskServerPlugin.MSG_CONFIG.getMsg( "configpage.configuration.ticket" );
    }

    @Override
    public String getFullDisplayName()
    {
        return HelpdeskServerPlugin.MSG_CONFIG.getMsg( "configpage.configuration.ticket" );
    }

    @Override
    public String getDescription()
    {
        return HelpdeskServerPlugin.MSG_CONFIG.getMsg( "configpage.configuration.ticket.description" );
    }

    @Override
    public String getHelpKey()
    {
        return "configuration.ticket";
    }

    @Override
    public URL getIconURL()
    {
        // Class.getResource returns null when the image is not on the classpath, which leaves the
        // page without an icon.
        return this.getClass().getResource( "/com/inet/helpdesk/config/pages/ticket_48.png" );
    }

    @Override
    public boolean isAccessAllowed()
    {
        // These three permissions cover every permission named in INCLUDED_GROUPS, so anyone who
        // can open a child can also reach the parent.
        return SystemPermissionChecker.hasAnyPermission( UserManager.getInstance().getCurrentUserAccount(),
                                                         new Permission[]{ HdPermissions.TEMPLATE_DEFINITION,
                                                                           Permission.CONFIGURATION,
                                                                           HdPermissions.ITIL_DEFINITION } );
    }

    @Override
    public List<ConfigPage> getChildren( ConfigStructure configStructure )
    {
        // Children follow the order of configStructure.getGroups(), not the map's order. A mapped
        // key with no matching group yields no child.
        List<ConfigPage> children = new ArrayList<>();

        List<ConfigGroup> groups = configStructure.getGroups();
        for( ConfigGroup group : groups )
        {
            if( !INCLUDED_GROUPS.containsKey( group.getKey() ) )
            {
                continue;
            }

            // Each anonymous page captures the loop's group, so every child answers for its own
            // group only.
            children.add( new ConfigPage()
            {
                @Override
                public String getPageKey()
                {
                    // For example, the group "ticketvalues" becomes
                    // "configuration.ticket.ticketvalues".
                    return "configuration.ticket." + group.getKey();
                }

                @Override
                public String getParentKey()
                {
                    // The qualified this is required. A plain getPageKey() here would resolve to
                    // the child's own method and return the child's key.
                    return TicketConfigPage.this.getPageKey();
                }

                @Override
                public String getShortDisplayName()
                {
                    return group.getDisplayName();
                }

                @Override
                public String getFullDisplayName()
                {
                    // For example, "<group display name> - <translated ticket page name>".
                    return group.getDisplayName() + " - "
                           + HelpdeskServerPlugin.MSG_CONFIG.getMsg( "configpage.configuration.ticket" );
                }

                @Override
                public String getDescription()
                {
                    return HelpdeskServerPlugin.MSG_CONFIG.getMsg( "configpage.configuration.ticket.description" );
                }

                @Override
                public String getHelpKey()
                {
                    return group.getKey();
                }

                @Override
                public URL getIconURL()
                {
                    // The path is absolute, so resolving it from the anonymous class finds the
                    // same resource, e.g. ".../pages/ticketsettings_48.png".
                    return this.getClass().getResource( "/com/inet/helpdesk/config/pages/" + group.getKey()
                                                        + "_48.png" );
                }

                @Override
                public boolean isAccessAllowed()
                {
                    // Unlike the parent, which uses hasAnyPermission for the current user, the
                    // child hands its mapped array to checkAccess.
                    return SystemPermissionChecker.checkAccess( INCLUDED_GROUPS.get( group.getKey() ) );
                }

                @Override
                public Set<String> getIncludedConfigGroups( ConfigStructure configStructure )
                {
                    // Each child page shows exactly one group, its own.
                    return new HashSet<>( Arrays.asList( group.getKey() ) );
                }
            } );
        }

        return children;
    }

    @Override
    public Set<String> getIncludedConfigGroups( ConfigStructure configStructure )
    {
        // The parent includes every mapped group that exists in the structure, the same set of
        // groups that getChildren turns into child pages.
        return configStructure.getGroups().stream().filter( group -> INCLUDED_GROUPS.containsKey( group.getKey() ) )
                              .map( ( ConfigGroup group ) -> group.getKey() ).collect( Collectors.toSet() );
    }

}
