// Stand-in for the platform's task planner trigger description, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.trigger;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import com.inet.taskplanner.server.api.field.Field;

/**
 * Describes a trigger for the user: name, description, icon, help key and input fields.
 */
public class TriggerInfo {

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
     */
    public TriggerInfo( String extensionName, String displayName, String description, URL icon, String helpKey ) {
        this( extensionName, displayName, description, icon, helpKey, null, null );
    }

    /**
     * @param extensionName the name of the factory
     * @param displayName the display name
     * @param description the description
     * @param icon the icon
     * @param helpKey the help key
     * @param fields the input fields
     */
    public TriggerInfo( String extensionName, String displayName, String description, URL icon, String helpKey, List<? extends Field> fields ) {
        this( extensionName, displayName, description, icon, helpKey, fields, null );
    }

    /**
     * @param extensionName the name of the factory
     * @param displayName the display name
     * @param description the description
     * @param icon the icon
     * @param helpKey the help key
     * @param fields the input fields
     * @param placeholderKeys the placeholders that this part offers to the later parts
     */
    public TriggerInfo( String extensionName, String displayName, String description, URL icon, String helpKey, List<? extends Field> fields,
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
     * @return the icon
     */
    public URL getIcon() {
        return icon;
    }

    /**
     * @return the help key
     */
    public String getHelpKey() {
        return helpKey;
    }

    /**
     * @return the input fields
     */
    public List<Field> getFields() {
        return fields;
    }

    /**
     * @return the placeholders that this part offers
     */
    public List<String> getPlaceholderKeys() {
        return placeholderKeys;
    }
}
