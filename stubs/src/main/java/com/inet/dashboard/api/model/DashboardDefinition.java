// Stand-in for the platform's dashboard definition, written from the program's calls; not the maker's code.
package com.inet.dashboard.api.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.Hash;

/**
 * A dashboard: id, name, description, group, its widgets, who may see (false) or edit (true) it, and where it is
 * integrated.
 */
public class DashboardDefinition {

    private final GUID id;
    private final String name;
    private final String description;
    private final String group;
    private final String icon;
    private final String background;
    private final List<DashboardWidgetDefinition> widgets;
    private final Map<Hash, Boolean> permissions;
    private final String theme;
    private final Set<String> integrations;

    /**
     * @param id the id
     * @param name the name
     * @param description the description
     * @param group the group
     * @param icon the icon or null
     * @param background the background or null
     * @param widgets the widgets
     * @param permissions for each user or group: true to edit, false to see
     * @param theme the theme or null
     * @param integrations the keys of the places where it is shown besides the dashboard application
     */
    public DashboardDefinition( GUID id, String name, String description, String group, String icon, String background,
                                List<DashboardWidgetDefinition> widgets, Map<Hash, Boolean> permissions, String theme, Set<String> integrations ) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.group = group;
        this.icon = icon;
        this.background = background;
        this.widgets = widgets == null ? new ArrayList<>() : new ArrayList<>( widgets );
        this.permissions = permissions == null ? new HashMap<>() : new HashMap<>( permissions );
        this.theme = theme;
        this.integrations = integrations == null ? new HashSet<>() : new HashSet<>( integrations );
    }

    /**
     * @return the id
     */
    public GUID getID() {
        return id;
    }

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return the widgets, modifiable
     */
    public List<DashboardWidgetDefinition> getWidgets() {
        return widgets;
    }

    /**
     * @return for each user or group: true to edit, false to see
     */
    public Map<Hash, Boolean> getPermissions() {
        return permissions;
    }
}
