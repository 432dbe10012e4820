// Stand-in for the platform's backup content information, written from the program's calls; not the maker's code.
package com.inet.maintenance.api.backup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a backup holds: for each task key, lines that describe its content.
 */
public class BackupContentInformation {

    private final Map<String, List<String>> details = new LinkedHashMap<>();

    /**
     * Sets the lines of a task.
     * @param taskKey the key of the task
     * @param lines the lines
     */
    public void putTaskDetails( String taskKey, List<String> lines ) {
        details.put( taskKey, new ArrayList<>( lines ) );
    }

    /**
     * Adds a line to a task.
     * @param taskKey the key of the task
     * @param line the line
     */
    public void addTaskDetails( String taskKey, String line ) {
        details.computeIfAbsent( taskKey, k -> new ArrayList<>() ).add( line );
    }
}
