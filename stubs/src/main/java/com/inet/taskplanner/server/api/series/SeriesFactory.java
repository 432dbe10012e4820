// Stand-in for the platform's task planner series factory, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.series;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.id.GUID;
import com.inet.plugin.NamedExtension;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;

/**
 * Makes series of one kind from their definitions; registered as extension.
 * @param <T> the series type
 */
public abstract class SeriesFactory<T extends Series> implements NamedExtension {

    private static final Pattern TRIGGER_PLACEHOLDER = Pattern.compile( "\\{[^{}]+\\}" );

    private final String extensionName;

    /**
     * @param extensionName the name that the definitions use
     */
    protected SeriesFactory( String extensionName ) {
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
    public abstract SeriesInfo getInformation( @Nullable GUID taskID );

    /**
     * @param definition the definition
     * @param taskID the task or null
     * @throws ValidationException if it isn't valid
     */
    public abstract void validate( @Nonnull SeriesDefinition definition, @Nullable GUID taskID ) throws ValidationException;

    /**
     * @param definition the definition
     * @return the summary
     */
    public abstract SummaryInfo getSummary( @Nonnull SeriesDefinition definition );

    /**
     * @param definition the definition
     * @param taskID the task or null
     * @return the series
     */
    protected abstract T createInstanceFrom( @Nonnull SeriesDefinition definition, @Nullable GUID taskID );

    /**
     * Validates the definition and makes the series.
     * @param definition the definition
     * @param taskID the task or null
     * @return the series
     * @throws ValidationException if the definition isn't valid
     */
    public T createInstance( @Nonnull SeriesDefinition definition, @Nullable GUID taskID ) throws ValidationException {
        validate( definition, taskID );
        return createInstanceFrom( definition, taskID );
    }

    /**
     * @param definition the definition
     * @return the placeholder keys that each entry of the series gives
     */
    @Nonnull
    public Set<String> getKeys( @Nonnull SeriesDefinition definition ) {
        return new HashSet<>();
    }

    /**
     * @param definition the stored definition
     * @param taskID the task
     * @return the properties to store, with updated display values
     */
    public Map<String, String> updateValues( @Nonnull SeriesDefinition definition, GUID taskID ) {
        return definition.getProperties();
    }

    /**
     * @param definition the definition
     * @return true if a property takes a value {key} of the trigger, which is known only when the task runs
     */
    protected boolean hasTriggerPlaceholders( @Nonnull SeriesDefinition definition ) {
        for( String value : definition.getProperties().values() ) {
            if( value != null && TRIGGER_PLACEHOLDER.matcher( value ).find() ) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param definition the definition
     * @return the summary of the properties that take values of the trigger
     */
    protected SummaryInfo getTriggerPlaceholderSummary( @Nonnull SeriesDefinition definition ) {
        List<SummaryEntry> entries = new ArrayList<>();
        for( Map.Entry<String, String> entry : definition.getProperties().entrySet() ) {
            if( entry.getValue() != null && TRIGGER_PLACEHOLDER.matcher( entry.getValue() ).find() ) {
                entries.add( new SummaryEntry( entry.getKey(), entry.getValue() ) );
            }
        }
        return new SummaryInfo( entries );
    }

    /**
     * @return whether the current user may use this series
     */
    public boolean isAvailable() {
        return true;
    }
}
