// Stand-in for the platform's task planner job results, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api.job;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;

/**
 * A plain list of results with meta properties.
 */
public class ResultContainer implements JobResultContainer {

    private final List<? extends Result> results;
    private final Map<String, String> metaProperties;

    /**
     * @param results the results
     */
    public ResultContainer( List<? extends Result> results ) {
        this( results, null );
    }

    /**
     * @param results the results
     * @param metaProperties the meta properties
     */
    public ResultContainer( List<? extends Result> results, Map<String, String> metaProperties ) {
        this.results = results == null ? new ArrayList<>() : results;
        this.metaProperties = metaProperties == null ? new HashMap<>() : metaProperties;
    }

    @SuppressWarnings( "unchecked" )
    @Override
    public <T extends Result> List<T> getResults( ResultFlavor<T> flavor ) {
        List<T> list = new ArrayList<>();
        for( Result result : results ) {
            if( result.getFlavor() == flavor ) {
                list.add( (T)result );
            }
        }
        return list;
    }

    @Override
    public Map<String, String> getMetaProperties() {
        return metaProperties;
    }
}
