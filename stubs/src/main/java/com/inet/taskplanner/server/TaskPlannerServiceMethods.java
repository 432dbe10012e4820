// Stand-in for the HTTP entry of the platform's task planner application (its service methods, without pages),
// written from the program's task planner calls; not the maker's code.
package com.inet.taskplanner.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.NamedExtension;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.PlainServiceMethod;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.taskplanner.server.api.TaskDefinition;
import com.inet.taskplanner.server.api.TaskExecution;
import com.inet.taskplanner.server.api.TaskPlanner;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.common.ExtensionInfo;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.series.SeriesDefinition;
import com.inet.taskplanner.server.api.series.SeriesFactory;
import com.inet.taskplanner.server.api.template.TaskTemplateDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerDefinition;
import com.inet.taskplanner.server.api.trigger.TriggerFactory;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The service methods of the task planner, called as "/api?method=NAME" with JSON input; they need the task planner
 * permission, and another user's task the task planner admin permission:
 * <ul>
 * <li>"taskplanner.factories": the triggers, series, jobs and result actions that can make up a task, with their
 * fields;</li>
 * <li>"taskplanner.save" (input: {@link TaskInput}): adds a task, or replaces the definition of the task with the
 * given id; answers the task's id;</li>
 * <li>"taskplanner.run" (input: a task id): runs the task now and answers the run (start, end, errors);</li>
 * <li>"taskplanner.result" (input: a task id): the last runs of the task, oldest first;</li>
 * <li>"taskplanner.templates": the task templates that the plugins register and the current user may use, with their
 * key, title, description and task;</li>
 * <li>"taskplanner.fromtemplate" (input: a template key): adds a task with the template's title and parts (their
 * values as the template gives them, those that it names as message keys translated); answers the task's id.</li>
 * </ul>
 */
final class TaskPlannerServiceMethods {

    /**
     * A task as the client gives it.
     */
    static class TaskInput {

        /** the task to change, null for a new task */
        String id;

        String name;

        boolean activated = true;

        List<PartInput> triggers;

        /** the series or null */
        PartInput series;

        List<PartInput> jobs;

        List<PartInput> actions;
    }

    /**
     * A trigger, series, job or result action: the name of its factory and its properties.
     */
    static class PartInput {

        String extensionName;

        HashMap<String, String> properties;

        /** for jobs: the properties of the job's condition, null for none */
        HashMap<String, String> condition;

        /** for result actions: when the action runs, null for always */
        ResultActionDefinition.ExecutionQualification executionQualification;
    }

    private TaskPlannerServiceMethods() {
    }

    /**
     * Registers the service methods.
     * @param spm the plugin manager
     */
    static void register( ServerPluginManager spm ) {
        spm.register( ServiceMethod.class, new PlainServiceMethod<Void, Map<String, List<Map<String, Object>>>>( "taskplanner.factories", Void.class,
                                                                                                                TaskPlanner.PERMISSION_TASKPLANNER, input -> {
            Map<String, List<Map<String, Object>>> result = new LinkedHashMap<>();
            result.put( "triggers", describe( TriggerFactory.class ) );
            result.put( "series", describe( SeriesFactory.class ) );
            result.put( "jobs", describe( JobFactory.class ) );
            result.put( "actions", describe( ResultActionFactory.class ) );
            return result;
        } ) );
        spm.register( ServiceMethod.class, new PlainServiceMethod<TaskInput, String>( "taskplanner.save", TaskInput.class, TaskPlanner.PERMISSION_TASKPLANNER,
                                                                                      input -> {
            if( input == null || input.name == null || input.name.isBlank() ) {
                throw new ClientMessageException( "The task needs a name." );
            }
            TaskDefinition task = new TaskDefinition( input.name );
            task.setActivated( input.activated );
            for( PartInput part : parts( input.triggers ) ) {
                task.addTrigger( new TriggerDefinition( known( TriggerFactory.class, part ), part.properties ) );
            }
            if( input.series != null ) {
                task.setSeries( new SeriesDefinition( known( SeriesFactory.class, input.series ), input.series.properties ) );
            }
            for( PartInput part : parts( input.jobs ) ) {
                JobDefinition job = new JobDefinition( known( JobFactory.class, part ), part.properties );
                job.setCondition( part.condition == null ? null : new ConditionDefinition( part.condition ) );
                task.addJob( job );
            }
            for( PartInput part : parts( input.actions ) ) {
                ResultActionDefinition action = new ResultActionDefinition( known( ResultActionFactory.class, part ), part.properties );
                action.setExecutionQualification( part.executionQualification );
                task.addResultAction( action );
            }
            if( input.id == null ) {
                return TaskPlanner.getInstance().addTask( task, UserManager.getInstance().getCurrentUserAccountID() ).toString();
            }
            TaskExecution execution = task( input.id );
            TaskPlanner.getInstance().updateTask( execution.getTaskID(), task );
            return input.id;
        } ) );
        spm.register( ServiceMethod.class, new PlainServiceMethod<String, Object>( "taskplanner.run", String.class, TaskPlanner.PERMISSION_TASKPLANNER,
                                                                                   id -> TaskPlanner.getInstance().executeTask( task( id ).getTaskID() ) ) );
        spm.register( ServiceMethod.class, new PlainServiceMethod<String, Object>( "taskplanner.result", String.class, TaskPlanner.PERMISSION_TASKPLANNER,
                                                                                   id -> task( id ).getExecutionHistory().getLastExecutions() ) );
        spm.register( ServiceMethod.class, new PlainServiceMethod<Void, List<Map<String, Object>>>( "taskplanner.templates", Void.class, TaskPlanner.PERMISSION_TASKPLANNER,
                                                                                                    input -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for( TaskTemplateDefinition template : ServerPluginManager.getInstance().get( TaskTemplateDefinition.class ) ) {
                if( template.isAvailable() ) {
                    Map<String, Object> entry = new LinkedHashMap<>();
                    entry.put( "key", template.getKey() );
                    entry.put( "title", template.getTitle() );
                    entry.put( "description", template.getDescription() );
                    entry.put( "task", template.getTaskDefinition() );
                    list.add( entry );
                }
            }
            return list;
        } ) );
        spm.register( ServiceMethod.class, new PlainServiceMethod<String, String>( "taskplanner.fromtemplate", String.class, TaskPlanner.PERMISSION_TASKPLANNER,
                                                                                   key -> {
            for( TaskTemplateDefinition template : ServerPluginManager.getInstance().get( TaskTemplateDefinition.class ) ) {
                if( template.getKey().equals( key ) && template.isAvailable() ) {
                    return TaskPlanner.getInstance().addTask( template.createTask(), UserManager.getInstance().getCurrentUserAccountID() ).toString();
                }
            }
            throw new ClientMessageException( "Unknown task template: " + key );
        } ) );
    }

    private static List<PartInput> parts( List<PartInput> parts ) {
        return parts == null ? new ArrayList<>() : parts;
    }

    /**
     * @return the extension name of the part, after checking that a factory of the type has it
     */
    private static String known( Class<?> type, PartInput part ) {
        for( Object factory : TaskPlanner.getInstance().getFactories( type ) ) {
            if( ((NamedExtension)factory).getExtensionName().equals( part.extensionName ) ) {
                return part.extensionName;
            }
        }
        throw new ClientMessageException( "No " + type.getSimpleName() + " '" + part.extensionName + "'" );
    }

    /**
     * @return the task of the id, if the current user may use it
     */
    private static TaskExecution task( String id ) {
        TaskExecution execution;
        try {
            execution = TaskPlanner.getInstance().getTaskExecution( id == null ? null : GUID.valueOf( id ) );
        } catch( IllegalArgumentException e ) {
            execution = null;
        }
        if( execution == null ) {
            throw new ClientMessageException( "Unknown task: " + id );
        }
        if( !Objects.equals( UserManager.getInstance().getCurrentUserAccountID(), execution.getOwnerId() )
                        && !SystemPermissionChecker.checkAccess( TaskPlanner.PERMISSION_TASKPLANNER_ADMIN ) ) {
            throw new AccessDeniedException( TaskPlanner.PERMISSION_TASKPLANNER_ADMIN );
        }
        return execution;
    }

    /**
     * @return the available factories of the type with their names, descriptions and fields; a factory that can't
     *         describe itself is given with its error
     */
    private static List<Map<String, Object>> describe( Class<?> type ) {
        List<Map<String, Object>> list = new ArrayList<>();
        for( Object factory : TaskPlanner.getInstance().getFactories( type ) ) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put( "extensionName", ((NamedExtension)factory).getExtensionName() );
            try {
                ExtensionInfo info;
                if( factory instanceof TriggerFactory ) {
                    info = ((TriggerFactory<?>)factory).isAvailable() ? ((TriggerFactory<?>)factory).getInformation( null ) : null;
                } else if( factory instanceof SeriesFactory ) {
                    info = ((SeriesFactory<?>)factory).isAvailable() ? ((SeriesFactory<?>)factory).getInformation( null ) : null;
                } else if( factory instanceof JobFactory ) {
                    info = ((JobFactory<?>)factory).isAvailable() ? ((JobFactory<?>)factory).getInformation( null ) : null;
                } else {
                    info = ((ResultActionFactory<?>)factory).isAvailable() ? ((ResultActionFactory<?>)factory).getInformation( null ) : null;
                }
                if( info == null ) {
                    continue;
                }
                entry.put( "displayName", info.getDisplayName() );
                entry.put( "description", info.getDescription() );
                List<Map<String, Object>> fields = new ArrayList<>();
                for( Field field : info.getFields() ) {
                    Map<String, Object> map = new LinkedHashMap<>();
                    map.put( "key", field.getKey() );
                    map.put( "label", field.getLabel() );
                    map.put( "type", field.getType() );
                    map.put( "value", field.getValue() );
                    fields.add( map );
                }
                entry.put( "fields", fields );
            } catch( RuntimeException e ) {
                entry.put( "error", String.valueOf( e.getMessage() ) );
            }
            list.add( entry );
        }
        return list;
    }
}
