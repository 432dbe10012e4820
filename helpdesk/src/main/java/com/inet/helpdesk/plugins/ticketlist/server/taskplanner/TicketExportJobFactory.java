/*
 * Describes the ticket export job to the task planner: its settings form, validation, summary text
 * and the creation of TicketExportJob instances. The form offers a ticket id field prefilled with
 * the placeholder {Ticket ID} and an export type choice of everything, only attachments or no
 * attachments. It also offers a condition on whether the export produced files. The constants here
 * are the property keys and values that TicketExportJob reads back. validate only checks that a
 * ticket id is present; the id list is parsed later in the job constructor.
 */
package com.inet.helpdesk.plugins.ticketlist.server.taskplanner;

import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.plugins.ticketlist.TicketListServerPlugin;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.taskplanner.server.api.common.SummaryEntry;
import com.inet.taskplanner.server.api.error.ValidationException;
import com.inet.taskplanner.server.api.field.Field;
import com.inet.taskplanner.server.api.field.SelectField;
import com.inet.taskplanner.server.api.field.TextField;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.ConditionInfo;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobFactory;
import com.inet.taskplanner.server.api.job.JobInfo;
import com.inet.taskplanner.server.api.job.JobSummaryInfo;
import com.inet.taskplanner.server.api.result.ResultFlavor;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TicketExportJobFactory extends JobFactory<TicketExportJob>
{
  /**
   * Export type values. TicketExportJob skips steps for onlyattachments, skips attachments for
   * noattachments, and exports both for everything or any other value.
   */
  static final String EXPORT_EVERYTHING = "everything";

  static final String EXPORT_ONLY_ATTACHMENTS = "onlyattachments";

  static final String EXPORT_NO_ATTACHMENTS = "noattachments";

  static final String PROPERTY_EXPORT = "exportType";

  /**
   * Condition values: the job's condition holds for exportHasFiles when its hadEntries flag is set
   * after running, and for exportHasNoFiles when it is not.
   */
  static final String EXPORT_HAS_FILES = "exportHasFiles";

  static final String EXPORT_HAS_NO_FILES = "exportHasNoFiles";

  /**
   * Property key of the condition setting, also used as the message key of its label.
   */
  static final String CONDITION_TYPE = "ticketlist.export.job.conditionType";

  /**
   * Creates a {@link JobFactory} with "ticketlist.export.job" as extension name
   */
  public TicketExportJobFactory()
  {
    super( "ticketlist.export.job" );
  }

  /**
   * Creates a new instance of a {@link TicketExportJob} with the given {@link JobDefinition} by simply forwarding the
   * JobDefinition to the constructor of {@link TicketExportJob}
   *
   * @return a new instance of a {@link TicketExportJob}
   */
  @Override
  protected TicketExportJob createInstanceFrom( @Nonnull JobDefinition definition, @Nullable GUID taskID )
  {
    // The job constructor throws IllegalArgumentException when the id text is empty, is still the
    // literal placeholder {Ticket ID}, or contains a non-numeric entry.
    return new TicketExportJob( definition );
  }

  /**
   * @return a {@link List} with a single entry {@link ResultFlavor#FILE} (a job of this type delivers multiple files,
   * bundled in a result container)
   */
  @Override
  public List<ResultFlavor> getResultFlavors( JobDefinition definition )
  {
    return Collections.singletonList( ResultFlavor.FILE );
  }

  @Override
  protected void validateCondition( @Nonnull JobDefinition definition ) throws ValidationException
  {
    // nothing to validate here.
  }

  @Override
  public JobInfo getInformation( @Nullable GUID taskID )
  {
    String name = TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.export.job.name" );
    String description = TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.export.job.description" );


    // Resolved against the classpath; a missing image yields a null URL.
    URL iconURL = getClass().getResource( "/com/inet/helpdesk/plugins/ticketlist/server/images/export_32.png" );
    String helpKey = "taskplanner.job.ticket-export";

    // create UI definitions
    List<Field> fields = new ArrayList<Field>();
    {
      TextField textField = new TextField( TicketExportJob.PROPERTY_TICKETID,
                                           TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.export.job.ticketid" ) );
      // If this placeholder reaches the job unchanged, the job constructor rejects it.
      textField.setValue( "{Ticket ID}" ); // available by default
      fields.add( textField );

      final List<LocalizedKey> exportTypes = new ArrayList<LocalizedKey>();
      exportTypes.add( new LocalizedKey( EXPORT_EVERYTHING,
                                         TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.export.job.everything" ) ) );
      exportTypes.add( new LocalizedKey( EXPORT_ONLY_ATTACHMENTS,
                                         TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.export.job.onlyattachments" ) ) );
      exportTypes.add( new LocalizedKey( EXPORT_NO_ATTACHMENTS,
                                         TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.export.job.noattachments" ) ) );
      SelectField selectField = new SelectField( PROPERTY_EXPORT,
                                                 TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.export.job.exportType" ),
                                                 exportTypes );
      // everything is the default export type, matching the fallback that getSummary uses when no
      // type is stored.
      selectField.setValue( EXPORT_EVERYTHING );
      fields.add( selectField );
    }

    // create UI of condition extension info
    List<Field> conditionFields = new ArrayList<>();
    {
      final List<LocalizedKey> conditionTypes = new ArrayList<LocalizedKey>();
      conditionTypes.add( new LocalizedKey( EXPORT_HAS_FILES,
                                            TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.export.job.exportHasFiles" ) ) );
      conditionTypes.add( new LocalizedKey( EXPORT_HAS_NO_FILES,
                                            TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.export.job.exportHasNoFiles" ) ) );
      SelectField typeField = new SelectField( CONDITION_TYPE,
                                               TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.export.job.conditionType" ),
                                               conditionTypes );
      // The condition defaults to exporting only when files were produced.
      typeField.setValue( EXPORT_HAS_FILES );
      conditionFields.add( typeField );
    }
    ConditionInfo conditionInfo = new ConditionInfo( conditionFields );

    // Leave result format fields empty
    return new JobInfo( getExtensionName(), name, description, iconURL, helpKey, conditionInfo,
                        fields, new ArrayList<>() );
  }

  @Override
  protected void validate( @Nonnull JobDefinition definition, @Nullable GUID taskID ) throws ValidationException
  {
    Map<String, String> props = definition.getProperties();
    // Only presence is checked: a value such as abc, or the {Ticket ID} placeholder, passes here
    // and is rejected only when the job is created.
    if( props.get( TicketExportJob.PROPERTY_TICKETID ) != null
        && !props.get( TicketExportJob.PROPERTY_TICKETID ).isEmpty() )
    {
      return; // the required key is present
    }
    throw new ValidationException( new String[]{
        TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.export.job.ticketid.missing" )} );
  }

  @Override
  public JobSummaryInfo getSummary( @Nonnull JobDefinition definition )
  {
    ArrayList<SummaryEntry> summary = new ArrayList<SummaryEntry>();
    String ticketId = definition.getProperty( TicketExportJob.PROPERTY_TICKETID );
    String exportType = definition.getProperty( PROPERTY_EXPORT );
    // A definition without an export type is summarized as everything.
    if( exportType == null )
    {
      exportType = EXPORT_EVERYTHING;
    }
    summary.add( new SummaryEntry( TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.export.job.ticketid" ),
                                   ticketId ) );
    // The label key is built from the stored value, so noattachments gives
    // ticketlist.export.job.noattachments, the same key the form uses for that option; the value
    // column stays empty.
    summary.add( new SummaryEntry( TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.export.job." + exportType ),
                                   "" ) );

    // Stays null when there is no condition or its type matches neither known value, so the
    // summary then has no condition part.
    List<SummaryEntry> conditionSummary = null;
    ConditionDefinition condition = definition.getCondition();
    if( condition != null )
    {
      // handle condition type
      String cond = null;
      String template = condition.getProperties().get( CONDITION_TYPE );
      if( !StringFunctions.isEmpty( template ) )
      {
        switch( template )
        {
          case EXPORT_HAS_FILES:
            cond = TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.export.job." + EXPORT_HAS_FILES );
            break;
          case EXPORT_HAS_NO_FILES:
            cond = TicketListServerPlugin.SERVER_MSG.getMsg( "ticketlist.export.job." + EXPORT_HAS_NO_FILES );
            break;
          default:
        }
      }
      if( cond != null )
      {
        conditionSummary = new ArrayList<SummaryEntry>();
        conditionSummary.add( new SummaryEntry( "", cond ) );
      }
    }
    return new JobSummaryInfo( summary, conditionSummary );
  }

}
