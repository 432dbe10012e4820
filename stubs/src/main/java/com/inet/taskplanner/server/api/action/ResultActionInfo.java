// Stand-in for the platform's task planner result action description, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.action;

import java.net.URL;
import java.util.List;

import com.inet.taskplanner.server.api.common.ExtensionInfo;
import com.inet.taskplanner.server.api.field.Field;

/**
 * Describes a result action for the user: name, description, icon, help key and input fields.
 */
public class ResultActionInfo extends ExtensionInfo {

    /**
     * @param extensionName the name of the factory
     * @param displayName the display name
     * @param description the description
     * @param icon the icon
     * @param helpKey the help key
     */
    public ResultActionInfo( String extensionName, String displayName, String description, URL icon, String helpKey ) {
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
    public ResultActionInfo( String extensionName, String displayName, String description, URL icon, String helpKey, List<? extends Field> fields ) {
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
    public ResultActionInfo( String extensionName, String displayName, String description, URL icon, String helpKey, List<? extends Field> fields,
                    List<String> placeholderKeys ) {
        super( extensionName, displayName, description, icon, helpKey, fields, placeholderKeys );
    }
}
