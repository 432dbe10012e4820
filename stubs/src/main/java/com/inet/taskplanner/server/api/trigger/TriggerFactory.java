// Stand-in for the platform's task planner trigger factory, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.trigger;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.id.GUID;
import com.inet.plugin.NamedExtension;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;

/**
 * Makes triggers of one kind from their definitions; registered as extension.
 * @param <T> the trigger type
 */
public abstract class TriggerFactory<T extends Trigger> implements NamedExtension {

    private final String extensionName;

    /**
     * @param extensionName the name that the definitions use
     */
    protected TriggerFactory( String extensionName ) {
        this.extensionName = extensionName;
    }

    /**
     * @return the name that the definitions use
     */
    @Override
    public String getExtensionName() {
        return extensionName;
    }

    /**
     * @param taskID the task or null
     * @return the description for the user
     */
    public abstract TriggerInfo getInformation( @Nullable GUID taskID );

    /**
     * @param definition the definition
     * @param taskID the task or null
     * @throws ValidationException if it isn't valid
     */
    public abstract void validate( @Nonnull TriggerDefinition definition, @Nullable GUID taskID ) throws ValidationException;

    /**
     * @param definition the definition
     * @return the summary
     */
    public abstract SummaryInfo getSummary( @Nonnull TriggerDefinition definition );

    /**
     * @param definition the definition
     * @param taskID the task or null
     * @return the trigger
     */
    protected abstract T createInstanceFrom( @Nonnull TriggerDefinition definition, @Nullable GUID taskID );

    /**
     * Validates the definition and makes the trigger.
     * @param definition the definition
     * @param taskID the task or null
     * @return the trigger
     * @throws ValidationException if the definition isn't valid
     */
    public T createInstance( @Nonnull TriggerDefinition definition, @Nullable GUID taskID ) throws ValidationException {
        validate( definition, taskID );
        return createInstanceFrom( definition, taskID );
    }

    /**
     * @param definition the definition
     * @return the next times at which the trigger fires; empty if it fires on events
     */
    public List<ZonedDateTime> getNextExecutionTimes( TriggerDefinition definition ) {
        return new ArrayList<>();
    }

    /**
     * @param definition the stored definition
     * @param taskID the task
     * @return the properties to store, with updated display values
     */
    public Map<String, String> updateValues( @Nonnull TriggerDefinition definition, GUID taskID ) {
        return definition.getProperties();
    }

    /**
     * @return whether the current user may use this trigger
     */
    public boolean isAvailable() {
        return true;
    }
}
