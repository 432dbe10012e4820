// Stand-in for what the platform's task planner descriptions share, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.common;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import com.inet.taskplanner.server.api.field.Field;

/**
 * Describes a part of a task for the user: name, description, icon, help key, input fields and the placeholders
 * that it offers; for triggers, jobs, series and result actions.
 */
public abstract class ExtensionInfo {

    private final String extensionName;
    private final String displayName;
    private final String description;
    private final URL icon;
    private final String helpKey;
    private final List<Field> fields;
    private final List<String> placeholderKeys;

    /**
     * @param extensionName the name of the factory
     * @param displayName the display name
     * @param description the description
     * @param icon the icon
     * @param helpKey the help key
     * @param fields the input fields, may be null
     * @param placeholderKeys the placeholders that this part offers to the later parts, may be null
     */
    protected ExtensionInfo( String extensionName, String displayName, String description, URL icon, String helpKey, List<? extends Field> fields,
                    List<String> placeholderKeys ) {
        this.extensionName = extensionName;
        this.displayName = displayName;
        this.description = description;
        this.icon = icon;
        this.helpKey = helpKey;
        this.fields = fields == null ? new ArrayList<>() : new ArrayList<>( fields );
        this.placeholderKeys = placeholderKeys == null ? new ArrayList<>() : placeholderKeys;
    }

    /**
     * @return the name of the factory
     */
    public String getExtensionName() {
        return extensionName;
    }

    /**
     * @return the display name
     */
    public String getDisplayName() {
        return displayName;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @return the input fields
     */
    public List<Field> getFields() {
        return fields;
    }
}
