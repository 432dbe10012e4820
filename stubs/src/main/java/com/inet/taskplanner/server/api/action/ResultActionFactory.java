// Stand-in for the platform's task planner result action factory, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.action;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.id.GUID;
import com.inet.plugin.NamedExtension;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.taskplanner.server.api.series.SeriesDefinition;

/**
 * Makes result actions of one kind from their definitions; registered as extension.
 * @param <T> the action type
 */
public abstract class ResultActionFactory<T extends ResultAction> implements NamedExtension {

    private static final Pattern PLACEHOLDER = Pattern.compile( "\\[[^\\[\\]]+\\]|\\{[^{}]+\\}" );

    private final String extensionName;

    /**
     * @param extensionName the name that the definitions use
     */
    protected ResultActionFactory( String extensionName ) {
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
    public abstract ResultActionInfo getInformation( @Nullable GUID taskID );

    /**
     * @param definition the definition being edited
     * @param taskID the task or null
     * @return the description for the user
     */
    public ResultActionInfo getInformation( @Nullable ResultActionDefinition definition, @Nullable GUID taskID ) {
        return getInformation( taskID );
    }

    /**
     * @param definition the definition
     * @param taskID the task or null
     * @throws ValidationException if it isn't valid
     */
    protected abstract void validate( @Nonnull ResultActionDefinition definition, @Nullable GUID taskID ) throws ValidationException;

    /**
     * @param definition the definition
     * @return the summary
     */
    public abstract SummaryInfo getSummary( @Nonnull ResultActionDefinition definition );

    /**
     * @param definition the definition
     * @param taskID the task or null
     * @return the action
     */
    protected abstract T createInstanceFrom( @Nonnull ResultActionDefinition definition, @Nullable GUID taskID );

    /**
     * Validates the definition and makes the action.
     * @param definition the definition
     * @param taskID the task or null
     * @return the action
     * @throws ValidationException if the definition isn't valid
     */
    public T createInstance( @Nonnull ResultActionDefinition definition, @Nullable GUID taskID ) throws ValidationException {
        validate( definition, taskID );
        return createInstanceFrom( definition, taskID );
    }

    /**
     * @param definition the definition
     * @return the kinds of job results that the action takes
     */
    public List<ResultFlavor> getSupportedFlavors( @Nonnull ResultActionDefinition definition ) {
        List<ResultFlavor> list = new ArrayList<>();
        list.add( ResultFlavor.NONE );
        return list;
    }

    /**
     * @param patchedDefinition the definition with the series values
     * @param unpatchedDefinition the stored definition
     * @param seriesDefinition the series of the task or null
     * @param taskID the task
     * @return the properties to store, with updated display values
     */
    public Map<String, String> updateValues( ResultActionDefinition patchedDefinition, ResultActionDefinition unpatchedDefinition, SeriesDefinition seriesDefinition, GUID taskID ) {
        return unpatchedDefinition.getProperties();
    }

    /**
     * @param value a property value, may be null
     * @param taskID the task or null
     * @return true if the value holds a placeholder, [key] or {key}, that gets its value only when the task runs
     */
    protected boolean hasPlaceholderSet( @Nullable String value, @Nullable GUID taskID ) {
        return value != null && PLACEHOLDER.matcher( value ).find();
    }

    /**
     * @return whether the current user may use this action
     */
    public boolean isAvailable() {
        return true;
    }
}
