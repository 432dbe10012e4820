/*
 * Describes the start-process action to the task planner: it builds the configuration form, checks
 * that the chosen process exists, renders a summary and creates StartProcessAction instances. The
 * form fields are named "Ticket ID" and PROPERTY_PROCESS_ID. Those names become the definition's
 * property keys, which validate, getSummary and the StartProcessAction constructor read back.
 * Every process listing and lookup goes through getTicketProcessManager, which is protected so a
 * subclass can replace it. The action is offered only to logged-in supporters.
 */
package com.inet.helpdesk.plugins.taskplanner.server.action.startprocess;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.helpdesk.plugins.taskplanner.server.HDPlaceholders;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcess;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.action.ResultActionDefinition;
import com.inet.taskplanner.server.api.action.ResultActionFactory;
import com.inet.taskplanner.server.api.action.ResultActionInfo;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.common.SummaryInfo;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.LabelField;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 *  Factory for the start process action,
 *  which is in charge of validating and creating StartProcessAction.
 *
 */
public class StartProcessActionFactory extends ResultActionFactory<StartProcessAction>
{
  /**
   * Name of this extension, which serves as its ID.
   */
  public static final String EXTENSION_NAME = "taskplanner.helpdesk.startprocess";

  /**
   * The process to start
   */
  public static final String PROPERTY_PROCESS_ID = "processToStart";

  /**
   * Default Constructor
   */
  public StartProcessActionFactory()
  {
    super( EXTENSION_NAME );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public List<ResultFlavor> getSupportedFlavors( ResultActionDefinition definition )
  {
    // NONE only, because the created action ignores the job results passed to it.
    return Arrays.asList( ResultFlavor.NONE );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ResultActionInfo getInformation( @Nullable GUID taskID )
  {
    String name = HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "StartProcessCategory" );
    String description = HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "StartProcessCategoryDesc" );
    URL iconURL = this.getClass().getResource( "/com/inet/helpdesk/plugins/taskplanner/structure/startprocess_32.png" );
    String helpKey = "taskplanner.action.start-process";
    List<Field> fields = new ArrayList<>();
    final TextField textField = new TextField( "Ticket ID",
                                               HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TicketIDLabel" ) );
    // Configures placeholder support for the ticket ID field, depending on the given task.
    HDPlaceholders.setPlaceholderDynamicallyForTextFieldInAction( taskID, textField );
    fields.add( textField );
    TicketProcessManager ticketProcessManager = getTicketProcessManager();
    // Each option's key is the process GUID as text, which validate and StartProcessAction parse
    // back with GUID.valueOf. The label is the process name.
    ArrayList<LocalizedKey> values = ticketProcessManager.getProcesses().stream()
                                                         .map( p-> new LocalizedKey( p.getId().toString(), p.getName() ) )
                                                         .sorted( new Comparator<LocalizedKey>()
    {
      @Override
      public int compare( LocalizedKey o1, LocalizedKey o2 )
      {
        // A new default-locale collator is built for each comparison. SECONDARY strength counts
        // accent differences but ignores case. So "alpha" and "Alpha" compare equal, and "Beta"
        // sorts after "alpha", not before it as String.compareTo would put it, since 'B' is 66 and
        // 'a' is 97.
        Collator collator = Collator.getInstance();
        collator.setStrength( Collator.SECONDARY );
        // Canonical decomposition makes the composed and decomposed forms of the same accented
        // letter compare equal.
        collator.setDecomposition( Collator.CANONICAL_DECOMPOSITION );
        return collator.compare( o1.getDisplayName(), o2.getDisplayName() );
      }
    } )
                                                         .collect( Collectors.toCollection( ArrayList::new ) );
    if( values.size() > 0 ) {
      final SelectField processes = new SelectField( StartProcessActionFactory.PROPERTY_PROCESS_ID,
                                                     HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "StartProcess.ProcessToStart" ),
                                                     values );
      // Preselects the alphabetically first process, so a new action has a process value without
      // any user choice.
      processes.setValue( values.get( 0 ).getKey() );
      fields.add( processes );
    } else {
      // With no processes there is no select field, only this message, so no process ID can be
      // stored.
      fields.add( new LabelField( "Error", "", HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "StartProcess.NoProcessesAvailable" ) ) );
    }

    return new ResultActionInfo( getExtensionName(),
                                 name,
                                 description,
                                 iconURL,
                                 helpKey,
                                 fields );
  }

  /**
   * Get the ticket process manager.
   *
   * @return the ticket process manager
   */
  protected TicketProcessManager getTicketProcessManager()
  {
    return ServerPluginManager.getInstance().getSingleInstance( TicketProcessManager.class );
  }

  /**
   * Validate the given properties for the start process action.
   *
   * @param definition the result action definition
   * @param taskID the task ID
   * @throws ValidationException if the properties are invalid
   */
  @Override
  protected void validate( @Nonnull ResultActionDefinition definition,
                           @Nullable GUID taskID ) throws ValidationException
  {
    // Only checks that the stored process still exists. The ticket ID text is not validated here.
    String processID = definition.getProperty( PROPERTY_PROCESS_ID );
    TicketProcessManager ticketProcessManager = getTicketProcessManager();
    TicketProcess process = ticketProcessManager.getProcess( GUID.valueOf( processID ) );
    if( process == null ) {
      throw new ValidationException( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "StartProcess.ProcessRequired" ) );
    }
  }

  /**
   * Get the summary for the task in the task planner view
   *
   * @param definition definition to create a summary for
   * @return a summary
   */
  @Override
  public SummaryInfo getSummary( @Nonnull ResultActionDefinition definition )
  {
    List<SummaryEntry> summary = new ArrayList<>();
    String ticketId = definition.getProperty( "Ticket ID" );
    String processID = definition.getProperty( PROPERTY_PROCESS_ID );
    TicketProcessManager ticketProcessManager = getTicketProcessManager();
    // A missing property is guarded so GUID.valueOf never receives null. Both that case and a
    // process deleted since saving end in the "DeletedProcess" entry.
    TicketProcess process = processID == null ? null : ticketProcessManager.getProcess( GUID.valueOf( processID ) );
    if( process == null ) {
      summary.add( new SummaryEntry( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "StartProcess.SummaryTitle" ),
                                     HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "StartProcess.DeletedProcess" ) ) );
    } else {
      // ticketId is the stored text as entered, not resolved. It is inserted into the "Details"
      // message together with the process name.
      summary.add( new SummaryEntry( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "StartProcess.SummaryTitle" ),
                                     HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "StartProcess.Details", ticketId, process.getName() ) ) );
    }
    return new SummaryInfo( summary );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected StartProcessAction createInstanceFrom( @Nonnull ResultActionDefinition definition,
                                                    @Nullable GUID taskID )
  {
    // All properties are passed so the action reads the same keys that the form defined.
    return new StartProcessAction( definition.getProperties(), taskID );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isAvailable()
  {
    UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();

    // Without a current user account the action is not available. Otherwise it depends on the
    // supporter check.
    return currentUserAccount != null && HDUsersAndGroups.isSupporter( currentUserAccount );
  }

}
