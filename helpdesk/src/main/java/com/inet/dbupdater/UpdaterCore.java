package com.inet.dbupdater;

import com.inet.dbupdater.data.StateDescription;
import com.inet.dbupdater.databases.DatabaseInfos;
import com.inet.dbupdater.databases.IDatabaseInfos;
import com.inet.dbupdater.databases.commands.IDatabaseCommand.TIME;
import com.inet.dbupdater.dbconnection.DBConnection;
import com.inet.dbupdater.dbconnection.DryRunConnection;
import com.inet.dbupdater.jobrunner.JobFactory;
import com.inet.dbupdater.jobrunner.JobRunner;
import com.inet.dbupdater.jobrunner.JobStructure;
import com.inet.dbupdater.model.Diff;
import com.inet.dbupdater.model.IModelComparator;
import com.inet.dbupdater.model.ModelWriterXML;
import com.inet.dbupdater.model.Node;
import com.inet.dbupdater.model.NodeFactory;
import com.inet.dbupdater.modules.ModuleFactory;
import com.inet.dbupdater.modules.ModulesRunner;
import com.inet.dbupdater.modules.MySQLAdaptionModule;
import com.inet.dbupdater.modules.ScriptSchemaPatcher;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * The execution core for updating and migrating databases.
 *
 */
public class UpdaterCore {

    /**
     * USECASE lists the different use cases of desired operation behavior.
     */
    public enum USECASE {
        /**
         * prepare never selects updateMigrate; execute still dispatches it when the mode is set to
         * it.
         */
        scan, update, migrateUpdate, @Deprecated
        updateMigrate
    }

    private StateDescription source;
    private StateDescription target;
    /**
     * Set only at the end of a prepare that raised no exception. execute refuses to run while this
     * is false.
     */
    private boolean canRun = false;
    private USECASE mode = USECASE.scan;

    private static Logger logger = LogManager.getLogger( "DB Updater" );
    private boolean dryRun = false;
    private UpdaterEventDispatcher dispatcher;

    private ModuleFactory modulFactory;
    private ModulesRunner moduleRunner;

    /**
     * Collects exceptions from failed job runs. getCatchedExceptions returns this list itself, not
     * a copy.
     */
    private List<Exception> catchedExceptions = new ArrayList<>();
    private File            outputFile;

    /**
     * Creates an Updater with a source and a target.
     * Source and target can both be NULL. Both must be initialized before executing them.
     * 
     * @param sourceState the source state. A source must be set, before initializing this updater.
     * @param targetState the target to migrate to.
     */
    public UpdaterCore( StateDescription sourceState, StateDescription targetState ) {
        this(sourceState, targetState, null);
    }

    /**
     * Creates an Updater with a source and writes a ModelXML
     * To a given Path.
     * Source can be NULL, but MUST be initialized before executing the updater.
     * 
     * @param sourceState the source state. A source must be set, before initializing this updater.
     * @param outputFile the file to write the XML content to.
     */
    public UpdaterCore( StateDescription sourceState, File outputFile ) {
        // The target stays null, so prepare leaves the mode at scan and execute writes the source
        // model to this file.
        this.outputFile = outputFile;
        this.setSourceState( sourceState );
        this.dispatcher = new UpdaterEventDispatcher();

        // Progress counters start at zero. updateMigrate later adds its own four steps to the job
        // count.
        dispatcher.setJobCount( 0 );
        dispatcher.setCurrentJob( 0 );
    }
    
    /**
     * Creates an Updater with a source and a target.
     * Source and target can both be NULL. Both must be initialized before executing them.
     * 
     * @param sourceState the source state. A source must be set, before initializing this updater.
     * @param targetState the target to migrate to.
     * @param outputFile the Path to write the XML content to.
     */
    private UpdaterCore( StateDescription sourceState, StateDescription targetState, File outputFile ) {
        this.outputFile = outputFile;
        this.setSourceState( sourceState );
        this.setTargetState( targetState );
        this.dispatcher = new UpdaterEventDispatcher();

        dispatcher.setJobCount( 0 );
        dispatcher.setCurrentJob( 0 );
    }

    /**
     * Sets the initial Description of the Source State and logs its settings.
     * @param state the state to work with.
     */
    private void setSourceState( StateDescription state ) {
        logger.debug( "Register Source State:" );
        if( state != null ) {
            state.logSettings( logger );
        } else {
            logger.debug( "none" );
        }
        this.source = state;
    }

    /**
     * Sets the initial Description of the target State and logs its settings.
     * @param state the state to migrate to.
     */
    private void setTargetState( StateDescription state ) {
        logger.debug( "Register Target State:" );
        if( state != null ) {
            state.logSettings( logger );
        } else {
            logger.debug( "none" );
        }
        this.target = state;
    }

    /**
     * Prepares the run mode for a data and structur scan, update and/or migration of an existing database.
     * After running this method without an error, execute() can be called.
     * @throws SQLException if accessing the database fails
     */
    public void prepare() throws SQLException {
        canRun = false;
        if( source == null ) {
            throw new IllegalStateException( "The updater requires a source state!" );
        }
        // clear=true builds a fresh factory with only the default modules, so modules scanned by
        // an earlier prepare do not carry over.
        ModuleFactory moduleFactory = getModulFactory( true );

        try {
            //load source:
            boolean sourceHasFile = false;
            source.setEventDispatcher( dispatcher );
            source.initialize();
            sourceHasFile = source.hasSourceXMLResource();
            // A source connection is required in every mode, including a plain scan.
            boolean sourceHasDB = source.getConnection() != null;
            if( !sourceHasDB ) {
                throw new IllegalStateException( "The updater requires a source database!" );
            }
            //find all modules
            moduleFactory.scanModel( source.getModel() );

            boolean targetHasFile = false;
            boolean targetHasDB = false;

            if( target != null ) {
                //only a target update and migration are possible
                target.setEventDispatcher( dispatcher );
                target.initialize();
                moduleFactory.scanModel( target.getModel() );

                //check for possibility of a migration of an update.
                targetHasFile = target.hasSourceXMLResource();
                targetHasDB = target.getConnection() != null;

                //a two stage migration using a single XML file:
                if( sourceHasFile && !targetHasFile && targetHasDB ) {
                    logger.info( "Using source XML file as target state" );
                    
                    DBConnection con = target.getConnection();
                    target = new StateDescription(con.getDatabaseName(), con.getJdbcDriverClass(), 
                                                  con.getJdbcUser(), con.getJdbcPassword(), con.getJdbcUrl(), 
                                                  source.getSourceSupplier(), null, con.getAccountUser(), con.getAccountPassword());
                    
                    source.getPluginSourceSuppliers().forEach( supplier -> target.addSourceSupplier( supplier ) );
                    targetHasFile = true;
                }

                // A target without an XML description is rejected, even when it has a database.
                if( !targetHasFile ) {
                    throw new IllegalStateException( "A database copy/migration requires an XML file to establish and verify the final state on the target database." );
                }

                //migration or update in next stage:
                mode = targetHasDB ? USECASE.migrateUpdate : USECASE.update;
            }

            canRun = true;

        } catch( SAXException e ) {
            logger.fatal( "Could not parse the input file" );
            logger.fatal( e );

        } catch( IOException e ) {
            logger.fatal( "Failed to open the input file" );
            logger.fatal( e );
        }
    }

    /**
     * Executes the update to the given database.
     * run the comparison and generate the DB instructions.
     * @return boolean true, if updated successfully,
     *         false if an error occurred or nothing can run.
     */
    public boolean execute() {
        if( !canRun ) {
            throw new IllegalStateException( "Please call the initialize step first." );
        }

        if( mode == USECASE.scan ) {
            //model only:
            printModelToFile( outputFile, source.getModel() );
            return true;

        }

        //update only:
        if( mode == USECASE.update ) {
            if( dispatcher != null ) {
                // The event carries the next job number; the current-job counter itself is not
                // advanced here.
                dispatcher.notifyListeners( new UpdaterEvent( dispatcher.getCurrentJob() + 1, "updatingDatabase" ) );
            }
            // In update mode the source database is brought to the target XML model.
            return updateDatabase( source.getModel(), target.getModel(), source.getConnectionInfo() );

            //update During migration
        } else if( mode == USECASE.updateMigrate ) {
            return updateMigrate( source, target );

            //first migrate, then update.
        } else if( mode == USECASE.migrateUpdate ) {
            return migrateUpdate( source, target );
        }

        return false;
    }

    /**
     * Creates a new JobFactory.
     * @param dbToUpdate     the database to create the jobs for.
     * @param dbToReadFrom   this is only necessary for migration actions.
     * @param fromModel      the model to read data from
     * @param toModel        the target model
     * @param isUpdate       true for an update, false for an install or data copy.
     * @return JobFactory the new factory
     */
    private JobFactory getJobFactory( DatabaseInfos dbToUpdate,
                                      DatabaseInfos dbToReadFrom,
                                      Node fromModel, Node toModel,
                                      boolean isUpdate ) {
        return new JobFactory( dbToUpdate, dbToReadFrom, fromModel, toModel, isUpdate );
    }

    /**
     * Gets a new Instance of the JobRunner.
     * @param dbToUpdate the database to create the jobs for.
     * @return JobRunner
     */
    private JobRunner getJobRunner( DatabaseInfos dbToUpdate ) {
        return new JobRunner( dbToUpdate );
    }

    /**
     * Update the structur and the data of the given database to the state in target.
     * {@link #updateDatabase(Node, Node, DatabaseInfos, DatabaseInfos, Node, TIME)}
     */
    public boolean updateDatabase( Node source, Node target, DatabaseInfos dbToUpdate ) {
        // No reading database, no data model and no stop time give a pure structure update of
        // dbToUpdate.
        return updateDatabase( source, target, dbToUpdate, null, null, null );
    }

    /**
     * Narrow definition of update mode for use in migrating empty databases,
     * Creating updates,
     * copying data from another source.
     * This function is mainly used for update-migrations and migrateUpdates
     * 
     * @param source the model to create the diff from
     * @param target the model to transform the diff to
     * @param dbToUpdate the database to run changes on
     * @param dbToReadFrom optional: a data resource to read from
     * @param dbModelToReadFrom the dataset to read from
     * @param stopAt TIME to stop the current run.
     * @return true, if successful
     */
    public boolean updateDatabase( Node source, Node target, DatabaseInfos dbToUpdate, DatabaseInfos dbToReadFrom, Node dbModelToReadFrom, TIME stopAt ) {

        // replace the connection in dry run mode:
        if( isDryRun() ) {
            // The DryRunConnection is set on dbToUpdate itself and stays there after this call.
            dbToUpdate.setDBConnection( new DryRunConnection() );
        }

        DBConnection connection = dbToUpdate.getDBConnection();
        try {
            // The connection is opened only when missing or closed. An SQLException during the
            // check is logged at debug level and the run continues.
            if( connection.getConnection() == null || connection.getConnection().isClosed() ) {
                connection.openConnection( dbToUpdate );
            }
        } catch( SQLException e ) {
            logger.debug( "Error checking the target database connection" );
            logger.debug( e );
        }

        //adapt the plugins to the target db
        logger.debug( "Adapting model to target database" );
        ModulesRunner moduleRunner = getModuleRunner();
        // The source model is adapted only when there is a database to read from. The target model
        // is always adapted to dbToUpdate.
        if( dbToReadFrom != null ) {
            moduleRunner.run( source, dbToReadFrom );
        }
        moduleRunner.run( target, dbToUpdate );

        logger.debug( "Starting structure diff" );
        Diff diff = new Diff( source, target, dbToReadFrom, dbToUpdate, null );
        Node update = diff.run();
        logger.debug( "Structure diff complete" );

        //nothing to do for structure and no source for data, nothing for this run to do.
        if( update == null && dbModelToReadFrom == null ) {
            logger.debug( "Database is at requested version" );
            return true;
        }

        boolean isUpdate;
        if( update != null ) {
            //an initial build without a database to read from is an install
            if( update.getState() == 0 && dbToReadFrom == null ) {
                logger.debug( "Setting run mode to: INSTALL" );
                isUpdate = false;
            } else {
                logger.debug( "Setting run mode to: UPDATE" );
                isUpdate = true;
            }
        } else {
            logger.debug( "Setting run mode to: COPY DATA" );
            isUpdate = false;
        }

        JobFactory factory = getJobFactory( dbToUpdate, dbToReadFrom, dbModelToReadFrom, target, isUpdate );
        logger.debug( "Creating update jobs" );
        JobStructure jobs = factory.createJobList( update );
        logger.debug( "Update jobs created" );

        logger.info( "Starting job execution" );
        JobRunner runner = getJobRunner( dbToUpdate );

        // The runner stops at stopAt when it is set. On failure its exceptions are added to
        // catchedExceptions.
        if( !runner.runJobs( jobs, stopAt, dispatcher ) ) {
            this.catchedExceptions.addAll( runner.getCatchedExceptions() );
            logger.error( "Job execution incomplete" );
            return false;
        }

        logger.info( "All jobs done" );

        return true;
    }

    /**
     * Created once and reused across updateDatabase calls. migrateUpdate calls clean() on it
     * before the final update.
     */
    private ModulesRunner getModuleRunner() {
        if( moduleRunner == null ) {
            moduleRunner = new ModulesRunner( getModulFactory( false ) );
        }
        return moduleRunner;
    }

    /**
     * use a complete migration, using the previous version
     * to create the structures:
     */
    public boolean updateMigrate( StateDescription source, StateDescription target ) {
        //four progress steps: two scans and two updates
        dispatcher.setJobCount( dispatcher.getJobCount() + 4 );
        logger.info( "Starting update and migration" );
        logger.info( "Scanning current database" );
        dispatcher.notifyListeners( new UpdaterEvent( dispatcher.getCurrentJob() + 1, "scanningDatabase" ) );
        Node currentOldState;
        try {
            // Both databases are scanned before the source is modified. The target diff therefore
            // starts from the target's state at that moment.
            currentOldState = new DBScanner( dispatcher ).scanStructur( source.getConnection() );
        } catch( SQLException e ) {
            logger.fatal( "Update aborted. Could not scan the source database due to an error: " + e.getMessage() );
            logger.error( e );
            return false;
        }

        logger.info( "Scanning target database" );
        dispatcher.notifyListeners( new UpdaterEvent( dispatcher.getCurrentJob() + 1, "scanningDatabase" ) );
        Node currentNewState;
        try {
            currentNewState = new DBScanner( dispatcher ).scanStructur( target.getConnection() );
        } catch( SQLException e ) {
            logger.fatal( "Update aborted. Could not scan the source database due to an error: " + e.getMessage() );
            logger.error( e );
            return false;
        }
        logger.info( "Updating current database to conform the new structure" );
        dispatcher.notifyListeners( new UpdaterEvent( dispatcher.getCurrentJob() + 1, "updatingExistingDatabase" ) );
        // The source database is brought to its own XML model first, so data is later read from
        // the updated structure.
        if( !updateDatabase( currentOldState, source.getModel(), source.getConnectionInfo() ) ) {
            logger.fatal( "Could not set source database to required state, update aborted" );
            return false;
        }
        logger.info( "Installing to new database, copying data from the current one" );
        dispatcher.notifyListeners( new UpdaterEvent( dispatcher.getCurrentJob() + 1, "updatingTargetDatabase" ) );
        Node targetNewState = target.getModel();

        // The target goes from its scanned state to its model, reading data through the source
        // connection and using the target model as the data layout.
        if( !updateDatabase( currentNewState, targetNewState, target.getConnectionInfo(), source.getConnectionInfo(), targetNewState, null ) ) {
            logger.fatal( "Modification of target database incomplete" );
            return false;
        }
        
        logger.info( "update and migration done" );
        return true;
    }

    /**
     * Migrates the source database to an empty target database and updates it afterwards.
     * 
     * First it creates the structure of the source state on the target database.
     * Afterwards, it copies data from the source to the target, using this structure.
     * Finally, the target is updated to the desired state of its StateDescription.
     * 
     * @param source the source state, required with file, DB and accountUser/accountPassword
     * @param target the target state, required with file, DB and accountUser/accountPassword
     * @return true, if migration was complete and the desired state are all present in the target, false else.
     */
    public boolean migrateUpdate( StateDescription source, StateDescription target ) {
        logger.info( "update structure on target to old version");
        
        //source
        Node currentOldState = source.getModel();
        
        //rename primary key indexes called PRIMARY, since some databases reserve this name.
        this.checkPrimaryNames( currentOldState );
        
        //target.
        Node currentNewState;
        try {
            // Unlike updateMigrate, this scanner gets no dispatcher, so migrateUpdate sends no
            // progress events of its own.
            currentNewState = new DBScanner().scanStructur( target.getConnection() );
        } catch( SQLException e ) {
            logger.fatal( "Update aborted. Could not scan the source database due to an error: " + e.getMessage() );
            logger.error( e );
            return false;
        }
        //check, whether the current target is empty, else stop the process.
        if( currentNewState != null && ( currentNewState.getName()!= NodeFactory.TAG.database || currentNewState.getAllChildren().size() > 0 ) ) {
            logger.error( "Migration to an existing, not empty database is not supported!" );
            logger.fatal( "Migration with update FAILED" );
            return false;
        }
        
        //merge the plugin structures into the target:
        try {
            // Plugin structures are merged into the target model based on the scanned, empty
            // target.
            target.mergeForMigration( currentNewState );
        } catch( IOException | SAXException e ) {
            logger.error( "Unable to merge the plugin structures." );
            logger.error( e );
            logger.fatal( "Migration with update FAILED" );
            return false;
        }
        // patching the source model to fit the target database
        IModelComparator patcher =  target.getConnectionInfo().getModelPatchComparator();
        Diff identityPatcher = new Diff( currentOldState, target.getModel(), source.getConnectionInfo(), target.getConnectionInfo(), 
                                         target.getConnectionInfo().getDBMSTypeName(), patcher);
        currentOldState = identityPatcher.run();
        
        //step 1: copy the structure to the target
        if( !updateDatabase( currentNewState, currentOldState, target.getConnectionInfo(), null, null, TIME.copydata ) ) {
            logger.error( "Unable to copy existing structure." );
            logger.fatal( "Migration with update FAILED" );
            return false;
        }
        
        //step 2: copy content data:
        logger.info( "Copying datasets..." );
        // The model from source.getModel(), not the patched result, describes the database the
        // data is read from.
        currentOldState = source.getModel();
        try {
            // A rescan makes the structure created in step 1 the base for the data copy.
            currentNewState = new DBScanner().scanStructur( target.getConnection() );
        } catch( SQLException e ) {
            logger.fatal( "Update aborted. Could not scan the target database due to an error: " + e.getMessage() );
            logger.error( e );
            return false;
        }
        
        //copy only data into the structure created before, the structure itself stays unchanged
        if( !updateDatabase( currentNewState, currentNewState, target.getConnectionInfo(), source.getConnectionInfo(), currentOldState, TIME.createdata ) ) {
            logger.error( "Unable to copy data." );
            logger.fatal( "Migration with update FAILED" );
            return false;
        }
        
        //step 3: update target
        logger.info( "full final update of target" );
        try {
            // The rescan includes the copied data state, so the final diff starts from what is
            // really on the target.
            currentNewState = new DBScanner().scanStructur( target.getConnection() );
        } catch( SQLException e ) {
            logger.fatal( "Update aborted. Could not scan the target database due to an error: " + e.getMessage() );
            logger.error( e );
            return false;
        }
        
        // merge the plugin structures again for the final update:
        try {
            // The merge is repeated because the model must match the freshly scanned state before
            // the final update.
            target.mergeForMigration( currentNewState );
        } catch( IOException | SAXException e ) {
            logger.error( "Unable to merge the plugin structures." );
            logger.error( e );
            logger.fatal( "Migration with update FAILED" );
            return false;
        }
        
        // clean up the modules before the final update:
        getModuleRunner().clean();
        if( !updateDatabase( currentNewState, target.getModel(), target.getConnectionInfo() ) ) {
            logger.error( "Unable to update target database." );
            logger.fatal( "Migration with update FAILED" );
            return false;
        }
        
        return true;
    }

    /**
     * Checks, whether a PRIMARY KEY defined index has a legit name, since some databases reserve it.
     * If the name is PRIMARY, the lowercase key value of the parent is appended to it.
     */
    private void checkPrimaryNames( Node model ) {
        // The check recurses through the whole tree, and a null model or null child list ends that
        // branch. Example: an index named PRIMARY under a parent whose lowercase key value is
        // orders becomes PRIMARYorders. The name is matched case-insensitively, and its original
        // casing is kept as the prefix.
        if( model != null ) {
            //if its a primary key index:
            if( model.getName() == NodeFactory.TAG.index 
                && "true".equalsIgnoreCase(model.getParameter( IDatabaseInfos.INDEX_PARAM.isprimarykey.name() )) ) {
                String name = model.getParameter( IDatabaseInfos.INDEX_PARAM.index_name.name() );
                if( "PRIMARY".equalsIgnoreCase( name )) {
                    name += model.getParent().getKeyValueLowerCase();
                    model.readParameter(IDatabaseInfos.INDEX_PARAM.index_name.name(), name);
                }
            }
            
            List<? extends Node> children = model.getAllChildren();
            if( children != null ) {
                for( Node child : children ) {
                    checkPrimaryNames( child );
                }
            }
        }
    }

    /**
     * Prints the model to the target file.
     * 
     * @param target The file to write to.
     * @param model The information about the structur as an Node.
     */
    public void printModelToFile( File target, Node model ) {
        logger.debug( "Exporting structure to file '" + target + "'" );

        try {
            // PrintWriter creates the file or truncates an existing one. Only a file that cannot
            // be opened is caught here.
            PrintWriter out = new PrintWriter( target );
            ModelWriterXML writer = new ModelWriterXML( out, model );
            writer.run();
            out.close();
            logger.debug( "Exporting done" );
        } catch( FileNotFoundException e ) {
            logger.fatal( "Export failed" );
            logger.fatal( e );
        }
    }

    public boolean isDryRun() {
        return dryRun;
    }

    public void setDryRun( boolean dryRun ) {
        if( dryRun ) {
            logger.info( "Updater set to 'dry run' mode" );
        }
        this.dryRun = dryRun;
    }

    public void addUpdaterListener( UpdaterListener ulistener ) {
        dispatcher.addUpdaterListener( ulistener );
    }

    public void removeUpdaterListener( UpdaterListener ulistener ) {
        dispatcher.removeUpdaterListener( ulistener );
    }

    /**
     * Returns the module factory with the default modules loaded.
     * @param clear true to create a new factory
     * @return the module factory
     */
    public ModuleFactory getModulFactory( boolean clear ) {
        // clear=true always replaces the factory, dropping any modules added to the previous one.
        if( modulFactory == null || clear ) {
            modulFactory = new ModuleFactory();
            loadDefaultModules(modulFactory);
        }
        return modulFactory;
    }
    
    private void loadDefaultModules(ModuleFactory modulFactory) {
        // The MySQL adaption is registered under the key MySQL, and the script patcher under a
        // null key.
        modulFactory.addModul( "MySQL", new MySQLAdaptionModule() );
        modulFactory.addModul( null, new ScriptSchemaPatcher() );
    }

    /**
     * Returns a list of Exceptions catched by the UpdaterCore and it's classes
     * @return A list of catched Exceptions.
     */
    public List<Exception> getCatchedExceptions() {
        // This is the live list, so later failures keep adding to what the caller holds.
        return this.catchedExceptions;
    }
}
