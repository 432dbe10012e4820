// Stand-in for the platform's task planner job description, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.job;

import java.net.URL;
import java.util.List;

import com.inet.taskplanner.server.api.common.ExtensionInfo;
import com.inet.taskplanner.server.api.field.Field;

/**
 * Describes a job for the user: name, description, icon, help key and input fields.
 */
public class JobInfo extends ExtensionInfo {

    private final ConditionInfo conditionInfo;

    /**
     * @param extensionName the name of the factory
     * @param displayName the display name
     * @param description the description
     * @param icon the icon
     * @param helpKey the help key
     * @param conditionInfo the fields of the condition
     * @param fields the input fields
     */
    public JobInfo( String extensionName, String displayName, String description, URL icon, String helpKey, ConditionInfo conditionInfo, List<? extends Field> fields ) {
        this( extensionName, displayName, description, icon, helpKey, conditionInfo, fields, null );
    }

    /**
     * @param extensionName the name of the factory
     * @param displayName the display name
     * @param description the description
     * @param icon the icon
     * @param helpKey the help key
     * @param conditionInfo the fields of the condition
     * @param fields the input fields
     * @param placeholderKeys the placeholders that this part offers to the later parts
     */
    public JobInfo( String extensionName, String displayName, String description, URL icon, String helpKey, ConditionInfo conditionInfo, List<? extends Field> fields,
                    List<String> placeholderKeys ) {
        super( extensionName, displayName, description, icon, helpKey, fields, placeholderKeys );
        this.conditionInfo = conditionInfo;
    }

    /**
     * @return the fields of the condition
     */
    public ConditionInfo getConditionInfo() {
        return conditionInfo;
    }
}
