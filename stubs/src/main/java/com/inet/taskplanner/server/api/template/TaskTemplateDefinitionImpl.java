// Stand-in for the platform's task planner task template, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.template;

import java.util.List;

import com.inet.classloader.I18nMessages;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.common.AbstractDefinition;

/**
 * A template with localized title and description.
 */
public class TaskTemplateDefinitionImpl implements TaskTemplateDefinition {

    private final String key;
    private final transient I18nMessages msg;
    private final String titleKey;
    private final String descriptionKey;
    private final TaskDefinition taskDefinition;
    private final List<String> keysNeedingLocalization;

    /**
     * @param key the key of the template
     * @param msg the messages of the plugin
     * @param titleKey the message key of the title
     * @param descriptionKey the message key of the description
     * @param taskDefinition the task that the template creates
     * @param keysNeedingLocalization the property values that are message keys
     */
    public TaskTemplateDefinitionImpl( String key, I18nMessages msg, String titleKey, String descriptionKey, TaskDefinition taskDefinition,
                                       List<String> keysNeedingLocalization ) {
        this.key = key;
        this.msg = msg;
        this.titleKey = titleKey;
        this.descriptionKey = descriptionKey;
        this.taskDefinition = taskDefinition;
        this.keysNeedingLocalization = keysNeedingLocalization;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getTitle() {
        return msg == null ? titleKey : msg.getMsg( titleKey );
    }

    @Override
    public String getDescription() {
        return msg == null ? descriptionKey : msg.getMsg( descriptionKey );
    }

    @Override
    public TaskDefinition getTaskDefinition() {
        return taskDefinition;
    }

    @Override
    public <T extends AbstractDefinition<T>> T localize( T part ) {
        for( String property : keysNeedingLocalization ) {
            part.getProperties().computeIfPresent( property, ( k, value ) -> msg == null ? value : msg.getMsg( value ) );
        }
        return part;
    }
}
