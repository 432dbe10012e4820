// Stand-in for the platform's task planner job factory, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.job;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.id.GUID;
import com.inet.plugin.NamedExtension;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.taskplanner.server.api.series.SeriesDefinition;

/**
 * Makes jobs of one kind from their definitions; registered as extension.
 * @param <T> the job type
 */
public abstract class JobFactory<T extends Job> implements NamedExtension {

    private final String extensionName;

    /**
     * @param extensionName the name that the definitions use
     */
    protected JobFactory( String extensionName ) {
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
    public abstract JobInfo getInformation( @Nullable GUID taskID );

    /**
     * @param definition the definition
     * @param taskID the task or null
     * @throws ValidationException if it isn't valid
     */
    protected abstract void validate( @Nonnull JobDefinition definition, @Nullable GUID taskID ) throws ValidationException;

    /**
     * @param definition the definition with the condition
     * @throws ValidationException if the condition isn't valid
     */
    protected void validateCondition( @Nonnull JobDefinition definition ) throws ValidationException {
        // no condition fields by default
    }

    /**
     * @param definition the definition
     * @return the summary
     */
    public abstract JobSummaryInfo getSummary( @Nonnull JobDefinition definition );

    /**
     * @param definition the definition
     * @param taskID the task or null
     * @return the job
     */
    protected abstract T createInstanceFrom( @Nonnull JobDefinition definition, @Nullable GUID taskID );

    /**
     * @param definition the definition
     * @return the kinds of results that the job gives
     */
    public List<ResultFlavor> getResultFlavors( @Nonnull JobDefinition definition ) {
        return new ArrayList<>();
    }

    /**
     * @return true if the planner replaces the placeholders of the series in the properties
     */
    public boolean isAutoResolvePlaceholders() {
        return true;
    }

    /**
     * Replaces the placeholders of a series entry in a definition, for a factory that does it itself.
     * @param baseDefinition the definition
     * @param seriesProperties the values of the series entry
     * @param taskID the task or null
     * @return the patched definition
     */
    protected JobDefinition customPatchDefinitionProperties( JobDefinition baseDefinition, Map<String, String> seriesProperties, @Nullable GUID taskID ) {
        return baseDefinition;
    }

    /**
     * Replaces the placeholders {key} of a series entry in a copy of the definition.
     * @param definition the definition
     * @param seriesProperties the values of the series entry
     * @param taskID the task or null
     * @return the patched definition
     */
    public JobDefinition patchDefinition( @Nonnull JobDefinition definition, Map<String, String> seriesProperties, @Nullable GUID taskID ) {
        if( !isAutoResolvePlaceholders() ) {
            return customPatchDefinitionProperties( definition, seriesProperties, taskID );
        }
        JobDefinition patched = definition.copyDefinition();
        Field helper = new Field( "", "", "" );
        for( Map.Entry<String, String> entry : patched.getProperties().entrySet() ) {
            entry.setValue( helper.patchSeriesPlaceholderInValue( entry.getValue(), seriesProperties ) );
        }
        if( patched.getCondition() != null ) {
            for( Map.Entry<String, String> entry : patched.getCondition().getProperties().entrySet() ) {
                entry.setValue( helper.patchSeriesPlaceholderInValue( entry.getValue(), seriesProperties ) );
            }
        }
        return patched;
    }

    /**
     * Validates the definition and its condition and makes the job.
     * @param definition the definition
     * @param taskID the task or null
     * @return the job
     * @throws ValidationException if the definition isn't valid
     */
    public T createInstance( @Nonnull JobDefinition definition, @Nullable GUID taskID ) throws ValidationException {
        validate( definition, taskID );
        if( definition.getCondition() != null ) {
            validateCondition( definition );
        }
        return createInstanceFrom( definition, taskID );
    }

    /**
     * @param patchedDefinition the definition with the series values
     * @param unpatchedDefinition the stored definition
     * @param seriesDefinition the series of the task or null
     * @param taskID the task
     * @return the properties to store, with updated display values
     */
    public Map<String, String> updateValues( JobDefinition patchedDefinition, JobDefinition unpatchedDefinition, SeriesDefinition seriesDefinition, GUID taskID ) {
        return unpatchedDefinition.getProperties();
    }

    /**
     * @return whether the current user may use this job
     */
    public boolean isAvailable() {
        return true;
    }
}
