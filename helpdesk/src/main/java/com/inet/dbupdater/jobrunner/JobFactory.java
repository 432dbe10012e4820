package com.inet.dbupdater.jobrunner;

import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.jobrunner.jobs.JobAlterTable;
import com.inet.dbupdater.jobrunner.jobs.JobCopyData;
import com.inet.dbupdater.jobrunner.jobs.JobCreateDB;
import com.inet.dbupdater.jobrunner.jobs.JobCreateData;
import com.inet.dbupdater.jobrunner.jobs.JobCreateFunction;
import com.inet.dbupdater.jobrunner.jobs.JobCreateProcedure;
import com.inet.dbupdater.jobrunner.jobs.JobCreateSequence;
import com.inet.dbupdater.jobrunner.jobs.JobCreateTable;
import com.inet.dbupdater.jobrunner.jobs.JobCreateTrigger;
import com.inet.dbupdater.jobrunner.jobs.JobCreateView;
import com.inet.dbupdater.jobrunner.jobs.JobTestTables;
import com.inet.dbupdater.jobrunner.jobs.JobVersionScript;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.util.List;

/**
 * Job Factory creates joblists from node structure. it processes the structure top down until all nodes were processed
 */
public class JobFactory {
    /**
     * logger instance for all output
     */
    private static Logger logger = LogManager.getLogger( "DB Updater" );

    /**
     * the database to update
     */
    private DatabaseInfos targetDB;

    /**
     * the database with data information source
     */
    private DatabaseInfos sourceDB;

    /**
     * the node that defines the model that should be reached by update
     */
    private Node toModel;

    /**
     * the model for update
     */
    private Node fromModel;

    /**
     * whether the version scripts are created for an update
     */
    private final boolean isUpdate;

    /**
     * constructor
     *
     * @param targetDB  database to update
     * @param sourceDB  the database with data information source
     * @param fromModel the model for update
     * @param toModel   node that defines the model that should be reached by update
     * @param isUpdate  whether the version scripts are created for an update
     */
    public JobFactory( DatabaseInfos targetDB, DatabaseInfos sourceDB, Node fromModel, Node toModel, boolean isUpdate ) {
        this.targetDB = targetDB;
        this.sourceDB = sourceDB;
        this.fromModel = fromModel;
        this.toModel = toModel;
        this.isUpdate = isUpdate;
    }

    /**
     * create joblist from node structure
     *
     * @param model The Model that should be transformed to JobList
     * @return the JobStructure
     * @throws IllegalStateException if the structure can not transform to jobs
     */
    public JobStructure createJobList( Node model ) throws IllegalStateException {
        // The model passed here is crawled, while fromModel and toModel are only handed to the
        // copy job.
        logger.info( "Job Factory starting" );
        //the list
        JobStructure jobList = new JobStructure();

        logger.info( "Creating Jobs from structure" );
        //call for the top node
        if( model != null ) {
            // With a null model only the copy job, if any, is created.
            crawlNode( jobList, model );
        }

        //copy of need data from source database
        if( this.sourceDB != null ) {
            // Added after crawling; since jobs are grouped by evaluation time, this only places it
            // after other jobs of the same time.
            jobList.add( new JobCopyData( this.sourceDB, this.targetDB, this.fromModel, this.toModel ) );
        }

        logger.info( "Job Factory finished" );
        return jobList;
    }

    /**
     * process the nodes. adds all job to list
     *
     * @param jobList     the list to adds created jobs
     * @param currentNode the node for job creating
     */
    private void crawlNode( JobStructure jobList, Node currentNode ) {
        //get information about current node of structure
        NodeFactory.TAG name = currentNode.getName();
        // Tags not handled below create no job and their children are not visited.
        int state = currentNode.getState();

        /*
         * depending on the nodes name, different jobs are created to handle the update. 
         * State 2 marks a removed node, for which most node types create no job.
         */

        //the root node
        if( name == NodeFactory.TAG.dbupdater ) {
            //process all children of the structure. this adds jobs for all children of database level    
            crawlAllChildren( jobList, currentNode );
        }

        //create database
        if( name == NodeFactory.TAG.database ) {
            //a removed database node is skipped
            if( state == 2 ) {
                // Returning here also skips all children of a removed database.
                return;
            }

            // A database in any other non-removed state creates no database job, but its children
            // are still crawled.
            if( state == 0 ) {
                JobStructure createCommands = new JobCreateDB().createCommands( targetDB, currentNode );
                jobList.addAll( createCommands );
            }

            //traverse all children
            crawlAllChildren( jobList, currentNode );
        }

        //tables
        if( name == NodeFactory.TAG.table ) {
            // Only state 0 creates and state 1 alters; other states add just the test job.
            if( state == 0 ) {
                //create the fields, constraints
                jobList.addAll( new JobCreateTable().createCommands( targetDB, currentNode ) );
            }

            //alter a changed table
            if( state == 1 ) {
                jobList.addAll( new JobAlterTable().createCommands( targetDB, currentNode ) );
            }

            // after create/alter of table, we want to test it
            jobList.addAll( new JobTestTables().createCommands( targetDB, currentNode ) );
            // Tables return without visiting their children, and the test job is added for every
            // state, including removed tables.
            return;
        }

        //Triggers : nodes with a removed state will generate no job
        if( name == NodeFactory.TAG.trigger ) {
            if( state == 2 ) {
                return;
            }

            // Only states other than 2 reach this; the state is passed to the job unchanged.
            jobList.addAll( new JobCreateTrigger( currentNode.getState() ).createCommands( targetDB, currentNode ) );
            return;
        }

        //View : nodes with a removed state will generate no job
        if( name == NodeFactory.TAG.view ) {
            if( state == 2 ) {
                return;
            }

            jobList.addAll( new JobCreateView( currentNode.getState() ).createCommands( targetDB, currentNode ) );
            return;
        }

        //Procedures : nodes with a removed state will generate no job
        if( name == NodeFactory.TAG.procedure ) {
            if( state == 2 ) {
                return;
            }

            jobList.addAll( new JobCreateProcedure( currentNode.getState() ).createCommands( targetDB, currentNode ) );
            return;
        }

        //Function
        if( name == NodeFactory.TAG.function ) {
            if( state == 2 ) {
                return;
            }

            jobList.addAll( new JobCreateFunction( currentNode.getState() ).createCommands( targetDB, currentNode ) );
            return;
        }

        //just a dummy to traverse version and custom scripts
        if( name == NodeFactory.TAG.customscripts ) {
            // There is no return after the container tags; the later checks compare other tags, so
            // nothing else matches.
            crawlAllChildren( jobList, currentNode );
        }

        //the version 
        if( name == NodeFactory.TAG.version ) {
            if( state == 2 ) {
                //a removed version is skipped
                return;
            }

            //update or create the version script
            jobList.addAll( new JobVersionScript( isUpdate, sourceDB ).createCommands( targetDB, currentNode ) );
            return;
        }

        //the data node
        if( name == NodeFactory.TAG.data ) {
            if( state == 2 ) {
                return;
            }

            jobList.addAll( new JobCreateData().createCommands( targetDB, currentNode ) );
            return;
        }

        //the sequence node
        if( name == NodeFactory.TAG.sequence ) {
            if( state == 2 ) {
                //a removed sequence is skipped
                return;
            }

            jobList.addAll( new JobCreateSequence( currentNode.getState() ).createCommands( targetDB, currentNode ) );
            return;
        }
    }

    /**
     * a helper to pass all children of given node to crawl function
     *
     * @param jobList     the jobList that should be used to store all jobs for all children of given node
     * @param currentNode The node which should be crawl
     */
    private void crawlAllChildren( JobStructure jobList, Node currentNode ) {
        // A null node or a null child list adds nothing.
        if( currentNode == null )
            return;
        List<? extends Node> children = currentNode.getAllChildren();
        if( children == null )
            return;

        for( Node child : children ) {
            // Recursion depth equals the depth of the node tree.
            crawlNode( jobList, child );
        }

    }
}
