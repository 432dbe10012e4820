/*
 * Registers the quick-ticket job with the task planner and supplies everything around it: the
 * configuration fields, validation, the summary text and job creation. The field list comes from
 * QuickTicketSelectFieldGenerator, so it reflects what the current user may see. A select holds
 * the quick ticket ID, optional per-entry edit links appear only for users with template
 * configuration rights, and a text field holds the subject. getInformation declares the single
 * result property "Ticket ID" that the job writes, and isAvailable hides the job from users who
 * may not apply quick tickets.
 */
package com.inet.helpdesk.plugins.quickticket.taskplanner;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.plugins.quickticket.QuickTicketServerPlugin;
import com.inet.helpdesk.plugins.quickticket.api.QuickTicketManager;
import com.inet.helpdesk.shared.model.Actions;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.FieldCondition;
import com.inet.taskplanner.server.api.field.LabelField;
import com.inet.taskplanner.server.api.field.LinkField;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.job.ConditionInfo;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobInfo;
import com.inet.taskplanner.server.api.job.JobSummaryInfo;
import com.inet.taskplanner.server.api.result.ResultFlavor;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class CreateTicketFromQuickTicketJobFactory extends JobFactory<CreateTicketFromQuickTicketJob>
{

  /**
   * The generator holds no fields, so one shared instance serves every call; its output still
   * depends on the user current at call time.
   */
  private static final QuickTicketSelectFieldGenerator QT_GEN = new QuickTicketSelectFieldGenerator();

  public static final String EXTENSION_NAME = "quickticket.taskplanner.createfromquickticketjob";

  /**
   * New instance
   */
  public CreateTicketFromQuickTicketJobFactory()
  {
    super( EXTENSION_NAME );
  }

  @Override
  public JobInfo getInformation( @Nullable GUID guid )
  {
    String name = QuickTicketServerPlugin.MSG.getMsg( "CreateFromQuickTicket" );
    String description = QuickTicketServerPlugin.MSG.getMsg( "CreateFromQuickTicketDesc" );

    URL iconURL = getClass().getResource( "/com/inet/helpdesk/plugins/quickticket/taskplanner/images/quickticket_32.png" );
    String helpKey = "taskplanner.job.quickticket";

    List<Field> fields = new ArrayList<>();
    QuickTicketManager qtManager = getQuickTicketManagerInstance();

    // Empty for users without configuration, template-definition or supporter rights, as well as
    // when no quick tickets exist.
    ArrayList<LocalizedKey> quickTicketsData = QT_GEN.generateQTIDs( qtManager );

    // With no entries, only an informational label is shown and no ID can be chosen, so validate()
    // then rejects the definition.
    if( quickTicketsData.size() > 0 )
    {
      SelectField quickTicketSelect = new SelectField( CreateTicketFromQuickTicketJob.PROPERTY_QUICKTICKET_ID, QuickTicketServerPlugin.MSG.getMsg( "CreateFromQuickTicket.QuickTicket" ), quickTicketsData );
      // Preselects the first entry, which is the first quick ticket in the case-insensitively
      // sorted folder order, or the first unfiled one if no folder has any.
      quickTicketSelect.setValue( quickTicketsData.get( 0 ).getKey() );
      fields.add( quickTicketSelect );

      // Edit links are offered only to users who hold the configuration permission on template
      // definitions.
      if( SystemPermissionChecker.checkAccess( HdPermissions.TEMPLATE_DEFINITION, Permission.CONFIGURATION ) )
      {
        for( LocalizedKey qt : quickTicketsData )
        {
          // The link is absolute when a session root URL is known, e.g. root "R/" gives
          // "R/configmanager/…"; otherwise it is made relative with "../".
          String targetURL = "configmanager/page/configuration.quicktickets/editquickticket/" + qt.getKey();
          String rootURL = SessionStore.getRootURL();
          if( rootURL != null )
          {
            targetURL = rootURL + targetURL;
          } else
          {
            targetURL = "../" + targetURL;
          }
          // The name "link." plus the quick ticket GUID keeps each link field unique.
          LinkField linkField = new LinkField( "link." + qt.getKey(), "", targetURL, QuickTicketServerPlugin.MSG.getMsg( "EditQuickticket", qt.getDisplayName() ) );
          List<FieldCondition> conditions = new ArrayList<FieldCondition>();
          // Shows each link only while the select holds that link's quick ticket, so exactly one
          // edit link is visible at a time.
          conditions.add( FieldCondition.visible( quickTicketSelect, FieldCondition.OP.equals, qt.getKey() ) );
          linkField.setConditions( conditions );

          fields.add( linkField );
        }
      }

      // Left empty, the job keeps the subject defined in the quick ticket.
      TextField subjectField = new TextField( CreateTicketFromQuickTicketJob.PROPERTY_QUICKTICKET_SUBJECT, QuickTicketServerPlugin.MSG.getMsg( "CreateFromQuickTicket.QuickTicketSubject" ) );
      fields.add( subjectField );
    } else
    {
      LabelField label = new LabelField( "CreateFromQuickTicket.NoQuickTickets", QuickTicketServerPlugin.MSG.getMsg( "CreateFromQuickTicketLabel" ), QuickTicketServerPlugin.MSG.getMsg( "CreateFromQuickTicket.NoQuickTickets.text" ) );
      fields.add( label );
    }

    // The double-brace anonymous list declares "Ticket ID" as the only result property; the job
    // must write its meta property under that exact key.
    return new JobInfo( getExtensionName(), name, description, iconURL, helpKey, new ConditionInfo( new ArrayList<>() ), fields, new ArrayList<String>()
    {
      {
        add( "Ticket ID" );
      }
    } );
  }

  /**
   * @return the QuickTicketManager instance
   */
  protected QuickTicketManager getQuickTicketManagerInstance()
  {
    return ServerPluginManager.getInstance().getSingleInstance( QuickTicketManager.class );
  }

  @Override
  protected void validate( @Nonnull JobDefinition definition, @Nullable GUID task ) throws ValidationException
  {
    Map<String, String> props = definition.getProperties();

    // Only checks that an ID property is present. Whether the quick ticket still exists is checked
    // when the job runs.
    if( props.get( CreateTicketFromQuickTicketJob.PROPERTY_QUICKTICKET_ID ) == null )
    {
      throw new ValidationException( new String[] { QuickTicketServerPlugin.MSG.getMsg( "CreateFromQuickTicket.QuickTicketMissing" ) } );
    }
  }

  @Override
  public JobSummaryInfo getSummary( @Nonnull JobDefinition definition )
  {
    ArrayList<SummaryEntry> summary = new ArrayList<>();
    String quickticketid = definition.getProperty( CreateTicketFromQuickTicketJob.PROPERTY_QUICKTICKET_ID );
    if( quickticketid == null )
    {
      // A definition without an ID gets a single hint entry instead of a name.
      summary.add( new SummaryEntry( "", QuickTicketServerPlugin.MSG.getMsg( "CreateQuickTicketNeedQuickTicket" ) ) );
      return new JobSummaryInfo( summary, new ArrayList<>() );
    }

    // Looks the ID up in the list generated for the current user. An ID not in that list shows
    // the fallback text.
    ArrayList<LocalizedKey> currentQuickTickets = QT_GEN.generateQTIDs( getQuickTicketManagerInstance() );
    // Keys are GUID strings as produced by generateQTIDs, so the stored property matches only in
    // that same text form.
    String quickticketname = currentQuickTickets.stream().filter( entry -> String.valueOf( entry.getKey() ).equals( quickticketid ) ).findFirst().map( LocalizedKey::getDisplayName ).orElse( QuickTicketServerPlugin.MSG.getMsg( "CategoryNoLonger" ) );

    summary.add( new SummaryEntry( "", QuickTicketServerPlugin.MSG.getMsg( "CreateFromQuickTicketSummaryInfoValue", quickticketname ) ) );

    return new JobSummaryInfo( summary, new ArrayList<>() );
  }

  @Override
  protected CreateTicketFromQuickTicketJob createInstanceFrom( @Nonnull JobDefinition definition, @Nullable GUID task )
  {
    // The task ID may be null and is forwarded to the job unchanged.
    return new CreateTicketFromQuickTicketJob( definition, task );
  }

  @Override
  public List<ResultFlavor> getResultFlavors( JobDefinition definition )
  {
    // The job returns no result flavors; its only output is the "Ticket ID" meta property.
    return new ArrayList<>();
  }

  @Override
  protected void validateCondition( @Nonnull JobDefinition definition ) throws ValidationException
  {
    // do nothing because condition is not used.
  }

  @Override
  public boolean isAvailable()
  {
    UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
    // Requires a logged-in user who is also allowed to execute the apply-quick-ticket action.
    return currentUserAccount != null && TicketManager.getTicketActionChecker().checkCurrentUserHasPermissionToExecuteAction( Actions.AKTION_QUICK_TICKET_ANWENDEN );
  }
}
