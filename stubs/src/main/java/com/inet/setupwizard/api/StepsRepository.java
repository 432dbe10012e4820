// Stand-in for the platform's repository of setup steps, written from the program's calls; not the maker's code.
package com.inet.setupwizard.api;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;

/**
 * The registered setup steps in the order in which they run: the steps of a plugin after those of the plugins that it
 * depends on (of two plugins that depend on each other, the one whose first step comes first goes first), otherwise
 * in the order of their priorities.
 */
public class StepsRepository {

    private final List<SetupStep<?>> steps;

    /**
     * @param steps the steps
     */
    public StepsRepository( List<SetupStep<?>> steps ) {
        List<SetupStep<?>> byPriority = new ArrayList<>( steps );
        byPriority.sort( ( a, b ) -> a.getPriority().compareTo( b.getPriority() ) );
        this.steps = order( byPriority, ServerPluginManager.getInstance() );
    }

    /**
     * @param byPriority the steps in the order of their priorities
     * @param spm the plugin manager that knows the plugins of the steps
     * @return the steps in the order of the plugins' dependencies, then of their priorities
     */
    private static List<SetupStep<?>> order( List<SetupStep<?>> byPriority, ServerPluginManager spm ) {
        Map<String, List<SetupStep<?>>> byPlugin = new LinkedHashMap<>();
        Map<SetupStep<?>, String> pluginOf = new HashMap<>();
        for( SetupStep<?> step : byPriority ) {
            String id = spm.getPluginIDForExtension( step );
            pluginOf.put( step, id );
            if( id != null ) {
                byPlugin.computeIfAbsent( id, k -> new ArrayList<>() ).add( step );
            }
        }
        // the plugins with steps in the order of their dependencies; a dependency back to a plugin still being
        // visited (a cycle) is left out
        List<String> pluginOrder = new ArrayList<>();
        for( String id : byPlugin.keySet() ) {
            visit( id, byPlugin.keySet(), spm, new HashSet<>(), pluginOrder );
        }
        Map<String, Set<String>> before = new HashMap<>();
        for( String id : pluginOrder ) {
            Set<String> deps = new HashSet<>( dependencies( id, spm ) );
            deps.retainAll( pluginOrder.subList( 0, pluginOrder.indexOf( id ) ) );
            before.put( id, deps );
        }
        List<SetupStep<?>> result = new ArrayList<>();
        List<SetupStep<?>> left = new ArrayList<>( byPriority );
        while( !left.isEmpty() ) {
            SetupStep<?> next = left.stream().filter( step -> {
                Set<String> deps = before.get( pluginOf.get( step ) );
                return deps == null || left.stream().noneMatch( other -> deps.contains( pluginOf.get( other ) ) );
            } ).min( Comparator.comparingInt( left::indexOf ) ).orElse( left.get( 0 ) );
            left.remove( next );
            result.add( next );
        }
        return result;
    }

    private static void visit( String id, Set<String> withSteps, ServerPluginManager spm, Set<String> visiting, List<String> order ) {
        if( order.contains( id ) || !visiting.add( id ) ) {
            return;
        }
        for( String dep : dependencies( id, spm ) ) {
            if( withSteps.contains( dep ) ) {
                visit( dep, withSteps, spm, visiting, order );
            }
        }
        order.add( id );
    }

    private static List<String> dependencies( String id, ServerPluginManager spm ) {
        ServerPluginDescription desc = spm.getPluginDescription( id );
        List<String> deps = new ArrayList<>();
        if( desc != null ) {
            deps.addAll( desc.getDependencies() );
            deps.addAll( desc.getOptionalDependencies() );
        }
        return deps;
    }

    /**
     * @return the steps in their order
     */
    public List<SetupStep<?>> getSteps() {
        return steps;
    }

    /**
     * @param key the key of a step
     * @return the step, or null
     */
    public SetupStep<?> get( StepKey key ) {
        for( SetupStep<?> step : steps ) {
            if( step.stepKey().equals( key ) ) {
                return step;
            }
        }
        return null;
    }
}
