// Stand-in for the platform's task planner, written from the program's calls; not the maker's code.
package com.inet.taskplanner.server.api;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.http.JsonAccess;
import com.inet.id.GUID;
import com.inet.mail.api.BaseEmail;
import com.inet.mail.api.MailDataSource;
import com.inet.notification.Notification;
import com.inet.notification.NotificationManager;
import com.inet.permissions.Permission;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.action.PlaceholderResolver;
import com.inet.taskplanner.server.api.action.ResultAction;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionHelper;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.error.TaskPlannerCodes;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.event.TaskEvent;
import com.inet.taskplanner.server.api.event.TaskEvent.TaskEventType;
import com.inet.taskplanner.server.api.event.TaskEventListener;
import com.inet.taskplanner.server.api.history.HistoryEntry;
import com.inet.taskplanner.server.api.job.Job;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.job.ResultContainer;
import com.inet.taskplanner.server.api.field.BooleanField;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.TextAreaField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.result.FileResult;
import com.inet.taskplanner.server.api.result.LocalFileResult;
import com.inet.taskplanner.server.api.result.Result;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.taskplanner.server.api.result.TextResult;
import com.inet.taskplanner.server.api.series.Series;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.series.SeriesFactory;
import com.inet.taskplanner.server.api.trigger.TimeTriggerBuilder;
import com.inet.taskplanner.server.api.trigger.Trigger;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
import com.inet.taskplanner.server.api.trigger.TriggerInfo;
import com.inet.taskplanner.server.internalapi.NextExecutionTimeChecker;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import jakarta.mail.MessagingException;
import jakarta.mail.internet.InternetAddress;

/**
 * The task planner: keeps the tasks, activates their triggers and runs their parts in order when a trigger
 * fires or when asked. The parts come from the factories that the plugins register. Tasks are stored in the
 * persistence under "taskplanner/".
 */
public class TaskPlanner {

    /** The permission to use the task planner. */
    public static final Permission PERMISSION_TASKPLANNER = Permission.valueOfExistingOrCreate( "taskplanner" );

    /** The permission to see and change the tasks of all users. */
    public static final Permission PERMISSION_TASKPLANNER_ADMIN = Permission.valueOfExistingOrCreate( "taskplanneradmin" );

    private static final Logger LOGGER = Logger.getLogger( "TaskPlanner" );

    private static final String STORE = "taskplanner/tasks";

    private static TaskPlanner instance;

    private final Map<GUID, TaskExecution> tasks = Collections.synchronizedMap( new LinkedHashMap<>() );

    private final List<TaskEventListener> listeners = new CopyOnWriteArrayList<>();

    private final ExecutorService executor = Executors.newCachedThreadPool( r -> {
        Thread thread = new Thread( r, "TaskPlanner" );
        thread.setDaemon( true );
        return thread;
    } );

    private final Timer timer = new Timer( "TaskPlanner-Timer", true );

    private final TimeTriggerFactory timeTriggerFactory = new TimeTriggerFactory();

    private final EmailActionFactory emailActionFactory = new EmailActionFactory();

    private final NotificationActionFactory notificationActionFactory = new NotificationActionFactory();

    private final Set<Object> informedFactories = Collections.synchronizedSet( Collections.newSetFromMap( new IdentityHashMap<>() ) );

    /**
     * @return the planner
     */
    public static synchronized TaskPlanner getInstance() {
        if( instance == null ) {
            instance = new TaskPlanner();
            instance.load();
            instance.timer.schedule( new TimerTask() {
                @Override
                public void run() {
                    instance.activatePending();
                }
            }, 1000, 10000 );
        }
        return instance;
    }

    /**
     * Adds a task and activates it.
     * @param definition the task
     * @param ownerId the owner, whose rights the task runs with
     * @return the id of the new task
     */
    public GUID addTask( @Nonnull TaskDefinition definition, @Nullable GUID ownerId ) {
        GUID taskID = GUID.generateNew();
        TaskExecution execution = new TaskExecution( taskID, ownerId, definition );
        tasks.put( taskID, execution );
        save( execution );
        activate( execution );
        fire( TaskEventType.ADDED, taskID );
        return taskID;
    }

    /**
     * Replaces the definition of a task and activates it again.
     * @param taskID the task
     * @param definition the new definition
     */
    public void updateTask( @Nonnull GUID taskID, @Nonnull TaskDefinition definition ) {
        TaskExecution execution = tasks.get( taskID );
        if( execution == null ) {
            throw new IllegalArgumentException( "Unknown task: " + taskID );
        }
        deactivate( execution );
        execution.setTaskDefinition( definition );
        save( execution );
        activate( execution );
        fire( TaskEventType.MODIFIED, taskID );
    }

    /**
     * Removes a task.
     * @param taskID the task
     */
    public void removeTask( @Nonnull GUID taskID ) {
        TaskExecution execution = tasks.remove( taskID );
        if( execution == null ) {
            return;
        }
        deactivate( execution );
        try {
            Persistence.getInstance().resolve( STORE + "/" + taskID ).deleteValue();
        } catch( RuntimeException e ) {
            LOGGER.log( Level.WARNING, "Task " + taskID + " could not be deleted", e );
        }
        fire( TaskEventType.REMOVED, taskID );
    }

    /**
     * Runs a task now, as a user does, and waits for the end of the run.
     * @param taskID the task
     * @return the entry of the run, which is also added to the task's history
     */
    public HistoryEntry executeTask( @Nonnull GUID taskID ) {
        TaskExecution execution = tasks.get( taskID );
        if( execution == null ) {
            throw new IllegalArgumentException( "Unknown task: " + taskID );
        }
        return run( execution, null, true );
    }

    /**
     * @param type TriggerFactory, SeriesFactory, JobFactory or ResultActionFactory
     * @param <F> the type
     * @return the registered factories of the type and the planner's own
     */
    public <F> List<F> getFactories( Class<F> type ) {
        List<F> list = new ArrayList<>( ServerPluginManager.getInstance().get( type ) );
        if( type == TriggerFactory.class ) {
            list.add( type.cast( timeTriggerFactory ) );
        } else if( type == ResultActionFactory.class ) {
            list.add( type.cast( emailActionFactory ) );
            list.add( type.cast( notificationActionFactory ) );
        }
        list.forEach( this::informed );
        return list;
    }

    /**
     * @param taskID the task
     * @return the definition or null
     */
    @Nullable
    public TaskDefinition getTaskDefinition( GUID taskID ) {
        TaskExecution execution = taskID == null ? null : tasks.get( taskID );
        return execution == null ? null : execution.getTaskDefinition();
    }

    /**
     * @param taskID the task
     * @return the state of the task or null
     */
    @Nullable
    public TaskExecution getTaskExecution( GUID taskID ) {
        return taskID == null ? null : tasks.get( taskID );
    }

    /**
     * @return the ids of all tasks
     */
    public List<GUID> getAllTaskIDs() {
        synchronized( tasks ) {
            return new ArrayList<>( tasks.keySet() );
        }
    }

    /**
     * @param ownerId a user
     * @return the ids of the tasks that the user owns
     */
    public List<GUID> getUserTaskIDs( GUID ownerId ) {
        List<GUID> list = new ArrayList<>();
        synchronized( tasks ) {
            for( TaskExecution execution : tasks.values() ) {
                if( ownerId != null && ownerId.equals( execution.getOwnerId() ) ) {
                    list.add( execution.getTaskID() );
                }
            }
        }
        return list;
    }

    /**
     * @param listener gets the changes of the tasks
     */
    public void registerEventListener( TaskEventListener listener ) {
        listeners.add( listener );
    }

    private void fire( TaskEventType type, GUID taskID ) {
        TaskEvent event = new TaskEvent( type, taskID );
        for( TaskEventListener listener : listeners ) {
            try {
                listener.notify( event );
            } catch( RuntimeException e ) {
                LOGGER.log( Level.WARNING, "Task event listener failed", e );
            }
        }
    }

    private static boolean pluginsReady() {
        return ServerPluginManager.getInstance().getState() == ServerPluginManager.ServerPluginManagerState.INIT;
    }

    /**
     * Activates the tasks that aren't active yet, once the plugins have registered their factories.
     */
    private void activatePending() {
        if( !pluginsReady() ) {
            return;
        }
        for( GUID taskID : getAllTaskIDs() ) {
            TaskExecution execution = tasks.get( taskID );
            if( execution != null && !execution.isActive() && execution.getTaskDefinition().isActivated() ) {
                activate( execution );
            }
        }
    }

    private synchronized void activate( TaskExecution execution ) {
        TaskDefinition definition = execution.getTaskDefinition();
        if( execution.isActive() || !definition.isActivated() || !pluginsReady() ) {
            return;
        }
        List<Trigger> active = execution.getActiveTriggers();
        GUID taskID = execution.getTaskID();
        for( TriggerDefinition triggerDefinition : definition.getTriggers() ) {
            TriggerFactory<?> factory = getTriggerFactory( triggerDefinition.getExtensionName() );
            if( factory == null ) {
                LOGGER.warning( "No trigger '" + triggerDefinition.getExtensionName() + "' for task " + taskID );
                continue;
            }
            try ( UserAccountScope scope = ownerScope( execution ) ) {
                Trigger trigger = factory.createInstance( triggerDefinition, taskID );
                trigger.activate( taskID, properties -> executor.execute( () -> run( execution, properties, false ) ) );
                active.add( trigger );
            } catch( ValidationException | RuntimeException e ) {
                LOGGER.log( Level.WARNING, "Trigger '" + triggerDefinition.getExtensionName() + "' of task " + taskID + " can't be activated", e );
            }
        }
        fire( TaskEventType.ACTIVATED, taskID );
    }

    private synchronized void deactivate( TaskExecution execution ) {
        if( !execution.isActive() ) {
            return;
        }
        for( Trigger trigger : execution.getActiveTriggers() ) {
            try {
                trigger.deactivate();
            } catch( RuntimeException e ) {
                LOGGER.log( Level.WARNING, "Trigger can't be deactivated", e );
            }
        }
        execution.setInactive();
        fire( TaskEventType.DEACTIVATED, execution.getTaskID() );
    }

    private static UserAccountScope ownerScope( TaskExecution execution ) {
        return execution.getOwnerId() == null ? UserAccountScope.createPrivileged() : UserAccountScope.create( execution.getOwnerId() );
    }

    /**
     * Runs the parts of a task: the series (if any), and for each of its entries the jobs and then the result
     * actions with the entry's values and the results of its jobs.
     * @param execution the task
     * @param triggerProperties the values that the trigger gave
     * @param manual true if a user started the run
     * @return the entry of the run
     */
    private HistoryEntry run( TaskExecution execution, Map<String, String> triggerProperties, boolean manual ) {
        HistoryEntry entry = new HistoryEntry( System.currentTimeMillis(), manual );
        TaskDefinition definition = execution.getTaskDefinition();
        GUID taskID = execution.getTaskID();
        Map<String, String> trigger = triggerProperties == null ? new HashMap<>() : triggerProperties;
        synchronized( execution ) {
            execution.setRunning( true );
            TaskExecutionContext.setCurrentExecutionManual( manual );
            try ( UserAccountScope scope = ownerScope( execution ) ) {
                List<Map<String, String>> items = new ArrayList<>();
                Series series = null;
                SeriesDefinition seriesDefinition = definition.getSeries();
                if( seriesDefinition != null ) {
                    SeriesFactory<?> factory = getFactory( SeriesFactory.class, seriesDefinition.getExtensionName() );
                    SeriesDefinition resolved = seriesDefinition.copyDefinition();
                    for( Map.Entry<String, String> property : resolved.getProperties().entrySet() ) {
                        property.setValue( new PlaceholderResolver( property.getValue() ).withPlaceHolderCharacters( "{", "}" ).addMetaData( trigger ).resolve() );
                    }
                    series = factory.createInstance( resolved, taskID );
                    series.setTriggerProperties( trigger );
                    for( Map<String, String> item : series ) {
                        Map<String, String> values = new HashMap<>( trigger );
                        values.putAll( item );
                        items.add( values );
                    }
                } else {
                    items.add( new HashMap<>( trigger ) );
                }

                for( Map<String, String> item : items ) {
                    List<JobResultContainer> results = new ArrayList<>();
                    boolean conditionFailed = false;
                    int errors = entry.getErrors().size();
                    if( definition.getJobs().isEmpty() ) {
                        results.add( new ResultContainer( new ArrayList<>(), item ) );
                    }
                    for( JobDefinition jobDefinition : definition.getJobs() ) {
                        JobFactory<?> factory = getFactory( JobFactory.class, jobDefinition.getExtensionName() );
                        try {
                            Job job = factory.createInstance( factory.patchDefinition( jobDefinition, item, taskID ), taskID );
                            JobResultContainer result = job.execute();
                            if( result == null ) {
                                conditionFailed = true;
                                continue;
                            }
                            results.add( withMeta( result, item ) );
                        } catch( Exception e ) {
                            LOGGER.log( Level.WARNING, "Job '" + jobDefinition.getExtensionName() + "' of task " + taskID + " failed", e );
                            entry.addError( String.valueOf( e.getMessage() ) );
                        }
                    }

                    if( conditionFailed && results.isEmpty() ) {
                        continue;
                    }
                    PlaceholderResolverValues values = new PlaceholderResolverValues( List.of( item ), results );
                    boolean failed = entry.getErrors().size() > errors;
                    for( ResultActionDefinition actionDefinition : definition.getResultActions() ) {
                        ResultActionDefinition.ExecutionQualification qualification = actionDefinition.getExecutionQualification();
                        if( (qualification == ResultActionDefinition.ExecutionQualification.SUCCESS && failed)
                                        || (qualification == ResultActionDefinition.ExecutionQualification.ERROR && !failed) ) {
                            continue;
                        }
                        try {
                            ResultActionFactory<?> factory = getFactory( ResultActionFactory.class, actionDefinition.getExtensionName() );
                            ResultAction action = factory.createInstance( values.resolve( actionDefinition ), taskID );
                            action.execute( results );
                        } catch( Exception e ) {
                            LOGGER.log( Level.WARNING, "Result action '" + actionDefinition.getExtensionName() + "' of task " + taskID + " failed", e );
                            entry.addError( String.valueOf( e.getMessage() ) );
                        }
                    }
                    // every result action has read the files of the jobs: the temporary ones go now
                    for( JobResultContainer result : results ) {
                        for( FileResult file : result.getResults( ResultFlavor.FILE ) ) {
                            if( file instanceof LocalFileResult ) {
                                ((LocalFileResult)file).cleanUp();
                            }
                        }
                    }
                }
                if( series != null ) {
                    series.cleanUp( false );
                }
            } catch( Exception e ) {
                LOGGER.log( Level.WARNING, "Task " + taskID + " failed", e );
                entry.addError( String.valueOf( e.getMessage() ) );
            } finally {
                TaskExecutionContext.setCurrentExecutionManual( null );
                execution.setRunning( false );
                entry.setExecutionEndTime( System.currentTimeMillis() );
                execution.getExecutionHistory().add( entry );
                if( tasks.containsKey( taskID ) ) {
                    save( execution );
                }
            }
        }
        fire( TaskEventType.EXECUTED, taskID );
        return entry;
    }

    /**
     * Adds the values of the series entry to the meta properties of a job result, the job's own values win.
     */
    private static JobResultContainer withMeta( JobResultContainer result, Map<String, String> item ) {
        Map<String, String> meta = new HashMap<>( item );
        if( result.getMetaProperties() != null ) {
            meta.putAll( result.getMetaProperties() );
        }
        List<Result> all = new ArrayList<>();
        for( ResultFlavor<?> flavor : ResultFlavor.values() ) {
            all.addAll( result.getResults( flavor ) );
        }
        return new ResultContainer( all, meta );
    }

    /**
     * Replaces in the properties of a result action the placeholders {key} with the values of the trigger and
     * series and [key] with the meta properties of the job results; the file name format ("filenameformat") keeps its
     * [key]s, as the action fills them for each file with that file's meta properties.
     */
    private static class PlaceholderResolverValues {

        private final List<Map<String, String>> items;
        private final List<JobResultContainer> results;

        PlaceholderResolverValues( List<Map<String, String>> items, List<JobResultContainer> results ) {
            this.items = items;
            this.results = results;
        }

        ResultActionDefinition resolve( ResultActionDefinition definition ) {
            ResultActionDefinition resolved = definition.copyDefinition();
            for( Map.Entry<String, String> property : resolved.getProperties().entrySet() ) {
                if( property.getValue() == null ) {
                    continue;
                }
                PlaceholderResolver curly = new PlaceholderResolver( property.getValue() ).withPlaceHolderCharacters( "{", "}" );
                items.forEach( curly::addMetaData );
                if( "filenameformat".equals( property.getKey() ) ) {
                    property.setValue( curly.resolve() );
                    continue;
                }
                PlaceholderResolver square = new PlaceholderResolver( curly.resolve() );
                results.forEach( r -> square.addMetaData( r.getMetaProperties() ) );
                property.setValue( square.resolve() );
            }
            return resolved;
        }
    }

    private <F> F getFactory( Class<F> type, String name ) {
        F factory = ServerPluginManager.getInstance().findByName( type, name );
        if( factory == null && type == ResultActionFactory.class ) {
            if( EmailActionFactory.NAME.equals( name ) ) {
                factory = type.cast( emailActionFactory );
            } else if( NotificationActionFactory.NAME.equals( name ) ) {
                factory = type.cast( notificationActionFactory );
            }
        }
        if( factory == null ) {
            throw new IllegalStateException( "No " + type.getSimpleName() + " '" + name + "' is registered" );
        }
        return informed( factory );
    }

    /**
     * Asks a factory once for its information (its fields), as the task editor does before a definition is
     * validated with it: some factories set up their field values there.
     */
    private <F> F informed( F factory ) {
        if( factory != null && informedFactories.add( factory ) ) {
            try {
                if( factory instanceof TriggerFactory ) {
                    ((TriggerFactory<?>)factory).getInformation( null );
                } else if( factory instanceof SeriesFactory ) {
                    ((SeriesFactory<?>)factory).getInformation( null );
                } else if( factory instanceof JobFactory ) {
                    ((JobFactory<?>)factory).getInformation( null );
                } else if( factory instanceof ResultActionFactory ) {
                    ((ResultActionFactory<?>)factory).getInformation( null );
                }
            } catch( RuntimeException e ) {
                LOGGER.log( Level.WARNING, "No information from " + factory.getClass().getName(), e );
            }
        }
        return factory;
    }

    private TriggerFactory<?> getTriggerFactory( String name ) {
        TriggerFactory<?> factory = ServerPluginManager.getInstance().findByName( TriggerFactory.class, name );
        if( factory == null && TimeTriggerBuilder.EXTENSION_NAME.equals( name ) ) {
            factory = timeTriggerFactory;
        }
        return informed( factory );
    }

    private void save( TaskExecution execution ) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try ( ObjectOutputStream out = new ObjectOutputStream( bytes ) ) {
                out.writeObject( execution );
            }
            Persistence.getInstance().resolve( STORE + "/" + execution.getTaskID() ).setBytes( bytes.toByteArray() );
        } catch( IOException | RuntimeException e ) {
            LOGGER.log( Level.WARNING, "Task " + execution.getTaskID() + " could not be stored", e );
        }
    }

    private void load() {
        try {
            PersistenceEntry folder = Persistence.getInstance().resolve( STORE );
            if( !folder.exists() ) {
                return;
            }
            for( PersistenceEntry child : folder.getChildren() ) {
                try ( ObjectInputStream in = new ObjectInputStream( new ByteArrayInputStream( child.getBytes() ) ) ) {
                    TaskExecution execution = (TaskExecution)in.readObject();
                    tasks.put( execution.getTaskID(), execution );
                } catch( IOException | ClassNotFoundException | RuntimeException e ) {
                    LOGGER.log( Level.WARNING, "Task " + child.getName() + " could not be read", e );
                }
            }
        } catch( RuntimeException e ) {
            LOGGER.log( Level.WARNING, "Tasks could not be read", e );
        }
    }

    /**
     * The trigger that fires at the times of a "trigger.time" definition.
     */
    private class TimeTriggerFactory extends TriggerFactory<Trigger> {

        TimeTriggerFactory() {
            super( TimeTriggerBuilder.EXTENSION_NAME );
        }

        @Override
        public TriggerInfo getInformation( GUID taskID ) {
            return new TriggerInfo( getExtensionName(), "Time", "Runs the task at the given times.", null, "taskplanner.trigger.time", new ArrayList<>() );
        }

        @Override
        public void validate( TriggerDefinition definition, GUID taskID ) throws ValidationException {
            // every definition gives times or none
        }

        @Override
        public SummaryInfo getSummary( TriggerDefinition definition ) {
            List<SummaryEntry> entries = new ArrayList<>();
            List<ZonedDateTime> times = getNextExecutionTimes( definition );
            entries.add( new SummaryEntry( "", times.isEmpty() ? "-" : times.get( 0 ).toString() ) );
            return new SummaryInfo( entries );
        }

        @Override
        public List<ZonedDateTime> getNextExecutionTimes( TriggerDefinition definition ) {
            List<ZonedDateTime> list = new ArrayList<>();
            ZonedDateTime next = NextExecutionTimeChecker.getNextTime( definition, ZonedDateTime.now() );
            if( next != null ) {
                list.add( next );
            }
            return list;
        }

        @Override
        protected Trigger createInstanceFrom( TriggerDefinition definition, GUID taskID ) {
            return new Trigger() {

                private TimerTask next;

                @Override
                public void activate( TriggerAction action ) {
                    schedule( action, ZonedDateTime.now() );
                }

                private synchronized void schedule( TriggerAction action, ZonedDateTime after ) {
                    ZonedDateTime time = NextExecutionTimeChecker.getNextTime( definition, after );
                    if( time == null ) {
                        return;
                    }
                    next = new TimerTask() {
                        @Override
                        public void run() {
                            schedule( action, time );
                            action.run();
                        }
                    };
                    timer.schedule( next, Date.from( time.toInstant() ) );
                }

                @Override
                public synchronized void deactivate() {
                    if( next != null ) {
                        next.cancel();
                        next = null;
                    }
                }
            };
        }
    }

    /**
     * The action "result.email": sends the results as a mail through the configured SMTP server. Properties:
     * "prop_receiver" (addresses separated by comma or semicolon), "prop_subject", "prop_message" ("[jobresult]"
     * is the text of the job results), "prop_attach_files" ("true" to attach the file results) and
     * "filenameformat".
     */
    private static class EmailActionFactory extends ResultActionFactory<ResultAction> {

        static final String NAME = "result.email";

        EmailActionFactory() {
            super( NAME );
        }

        @Override
        public ResultActionInfo getInformation( GUID taskID ) {
            List<Field> fields = new ArrayList<>();
            fields.add( new TextField( "prop_receiver", "To" ) );
            fields.add( new TextField( "prop_subject", "Subject" ) );
            fields.add( new TextAreaField( "prop_message", "Message" ) );
            fields.add( new BooleanField( "prop_attach_files", "Attach files" ) );
            return new ResultActionInfo( NAME, "E-Mail", "Sends the results as an e-mail.", null, "taskplanner.action.email", fields );
        }

        @Override
        protected void validate( ResultActionDefinition definition, GUID taskID ) throws ValidationException {
            String receiver = definition.getProperty( "prop_receiver" );
            if( receiver == null || receiver.trim().isEmpty() ) {
                throw new ValidationException( "No receiver" );
            }
        }

        @Override
        public SummaryInfo getSummary( ResultActionDefinition definition ) {
            List<SummaryEntry> entries = new ArrayList<>();
            entries.add( new SummaryEntry( "To", definition.getProperty( "prop_receiver" ) ) );
            entries.add( new SummaryEntry( "Subject", definition.getProperty( "prop_subject" ) ) );
            return new SummaryInfo( entries );
        }

        @Override
        public List<ResultFlavor> getSupportedFlavors( ResultActionDefinition definition ) {
            List<ResultFlavor> list = new ArrayList<>();
            list.add( ResultFlavor.NONE );
            list.add( ResultFlavor.FILE );
            list.add( ResultFlavor.TEXT );
            return list;
        }

        @Override
        protected ResultAction createInstanceFrom( ResultActionDefinition definition, GUID taskID ) {
            Map<String, String> props = new HashMap<>( definition.getProperties() );
            return new ResultAction() {
                @Override
                protected void handle( List<JobResultContainer> results ) throws TaskExecutionException {
                    StringBuilder text = new StringBuilder();
                    List<MailDataSource> files = new ArrayList<>();
                    ResultActionHelper helper = new ResultActionHelper();
                    try {
                        for( JobResultContainer container : results ) {
                            for( TextResult result : container.getResults( ResultFlavor.TEXT ) ) {
                                text.append( text.length() > 0 ? "\n" : "" ).append( result.getText() );
                            }
                            if( "true".equalsIgnoreCase( props.get( "prop_attach_files" ) ) ) {
                                for( FileResult result : container.getResults( ResultFlavor.FILE ) ) {
                                    String name = helper.resolveFilenamePlaceholder( result.getFileName(), props.get( "filenameformat" ), container.getMetaProperties() );
                                    byte[] data;
                                    try ( InputStream in = result.getFileContent() ) {
                                        data = in.readAllBytes();
                                    }
                                    files.add( new BytesDataSource( name, data ) );
                                }
                            }
                        }
                        String message = String.valueOf( props.getOrDefault( "prop_message", "" ) ).replace( "[jobresult]", text );
                        List<InternetAddress> to = new ArrayList<>();
                        for( String address : String.valueOf( props.getOrDefault( "prop_receiver", "" ) ).split( "[,;]" ) ) {
                            if( !address.trim().isEmpty() ) {
                                to.add( new InternetAddress( address.trim() ) );
                            }
                        }
                        if( to.isEmpty() ) {
                            throw new TaskExecutionException( new IllegalStateException( "No receiver" ), TaskPlannerCodes.CannotSendEmail );
                        }
                        new BaseEmail() {
                            @Override
                            public String getMessage() {
                                return message;
                            }

                            @Override
                            public String getSubject() {
                                return props.getOrDefault( "prop_subject", "" );
                            }

                            @Override
                            public InternetAddress[] getTo() {
                                return to.toArray( new InternetAddress[0] );
                            }

                            @Override
                            protected String getMessageMime() {
                                return message.trim().startsWith( "<" ) ? "HTML" : "plain";
                            }

                            @Override
                            protected MailDataSource[] getFiles() {
                                return files.toArray( new MailDataSource[0] );
                            }
                        }.send();
                    } catch( IOException | MessagingException e ) {
                        throw new TaskExecutionException( e, TaskPlannerCodes.CannotSendEmail );
                    }
                }
            };
        }
    }

    /**
     * An attachment held in memory.
     */
    private static class BytesDataSource implements MailDataSource {

        private final String name;
        private final byte[] data;

        BytesDataSource( String name, byte[] data ) {
            this.name = name;
            this.data = data;
        }

        @Override
        public String getContentType() {
            String type = java.net.URLConnection.guessContentTypeFromName( name );
            return type == null ? "application/octet-stream" : type;
        }

        @Override
        public InputStream getInputStream() {
            return new ByteArrayInputStream( data );
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public java.io.OutputStream getOutputStream() throws IOException {
            throw new IOException( "read only" );
        }

        @Override
        public String getContentId() {
            return null;
        }

        @Override
        public boolean isInlined() {
            return false;
        }
    }

    /**
     * The action "result.notification": sends a notification ("notificationTitle", "notificationMessage") to
     * the receivers ("notificationReceiver", {"user":[ids],"group":[ids]}): each user named and the members of each
     * group named, every account for the group of all users; without receivers to the owner of the task.
     */
    private class NotificationActionFactory extends ResultActionFactory<ResultAction> {

        static final String NAME = "result.notification";

        NotificationActionFactory() {
            super( NAME );
        }

        @Override
        public ResultActionInfo getInformation( GUID taskID ) {
            List<Field> fields = new ArrayList<>();
            fields.add( new TextField( "notificationTitle", "Title" ) );
            fields.add( new TextAreaField( "notificationMessage", "Message" ) );
            return new ResultActionInfo( NAME, "Notification", "Sends a notification to the receivers, without them to the owner of the task.", null, "taskplanner.action.notification", fields );
        }

        @Override
        protected void validate( ResultActionDefinition definition, GUID taskID ) throws ValidationException {
            String title = definition.getProperty( "notificationTitle" );
            if( title == null || title.trim().isEmpty() ) {
                throw new ValidationException( "No title" );
            }
        }

        @Override
        public SummaryInfo getSummary( ResultActionDefinition definition ) {
            List<SummaryEntry> entries = new ArrayList<>();
            entries.add( new SummaryEntry( "", definition.getProperty( "notificationTitle" ) ) );
            return new SummaryInfo( entries );
        }

        @Override
        protected ResultAction createInstanceFrom( ResultActionDefinition definition, GUID taskID ) {
            String title = definition.getProperty( "notificationTitle" );
            String message = definition.getProperty( "notificationMessage" );
            String receiverJson = definition.getProperty( "notificationReceiver" );
            return new ResultAction() {
                @Override
                protected void handle( List<JobResultContainer> results ) throws TaskExecutionException {
                    Set<GUID> receivers;
                    try {
                        receivers = receivers( receiverJson );
                    } catch( IOException e ) {
                        throw new TaskExecutionException( e );
                    }
                    if( receivers.isEmpty() ) {
                        TaskExecution execution = getTaskExecution( taskID );
                        GUID owner = execution == null ? null : execution.getOwnerId();
                        if( owner == null ) {
                            throw new TaskExecutionException( new IllegalStateException( "The task has no owner to notify" ) );
                        }
                        receivers.add( owner );
                    }
                    for( GUID receiver : receivers ) {
                        NotificationManager.getInstance().sendNotification( receiver, new Notification( title, message ) );
                    }
                }
            };
        }

        /**
         * @param json the receivers, {"user":[ids],"group":[ids]}, or null
         * @return the users named and the members of the active groups named, every account for the group of all users
         * @throws IOException if the JSON can not be read
         */
        @SuppressWarnings( "unchecked" )
        private Set<GUID> receivers( String json ) throws IOException {
            Set<GUID> users = new LinkedHashSet<>();
            Map<String, List<String>> receivers = (Map<String, List<String>>)JsonAccess.fromJson( json, Map.class );
            if( receivers == null ) {
                return users;
            }
            for( String id : receivers.getOrDefault( "user", List.of() ) ) {
                users.add( GUID.valueOf( id ) );
            }
            for( String id : receivers.getOrDefault( "group", List.of() ) ) {
                UserGroupInfo group = UserGroupManager.getInstance().getGroup( GUID.valueOf( id ) );
                if( group != null && group.isActive() ) {
                    if( UsersAndGroups.GROUPTYPE_ALLUSERS.equals( group.getType() ) ) {
                        UserManager.getInstance().getIteratorOverUserAccountIDs().forEachRemaining( users::add );
                    } else {
                        users.addAll( group.getMemberIDs() );
                    }
                }
            }
            return users;
        }
    }
}
