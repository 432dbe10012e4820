package com.inet.dbupdater.jobrunner.jobs;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.jobrunner.JobStructure;
import com.inet.dbupdater.model.Node;

/**
 * Turns one changed node of the difference tree into the commands that bring the database to the model.
 */
public interface IJob {

    /**
     * @param targetCon the database to change
     * @param model the changed node
     * @return the commands by phase, or null if there is nothing to do
     */
    JobStructure createCommands( DatabaseInfos targetCon, Node model );
}
