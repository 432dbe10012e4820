/*
 * Builds a task-planner job that attaches server-side files to one ticket. The constructor reads
 * the ticket ID, filter settings and file path from the job definition's properties. run() loads
 * the ticket and stops with an error if its status is 300 or higher. It then applies the optional
 * category, classification or ITIL filter and uploads either the single file at the path or each
 * regular file directly inside a folder at the path. While it runs, it raises a flag on
 * TicketsWithStatusSeries, lowers it in finally, and records the ticket ID in that class's
 * TICKET_IDS_CHANGED_BY_THIS_TASK set.
 */
package com.inet.helpdesk.plugins.taskplanner.server;

import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.plugins.attachments.server.api.TicketAttachmentProvider;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentDescription;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.shared.http.upload.AttachmentType;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.Job;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobResultContainer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The job action which selects a ticket and attaches one or multiple file(s) to the ticket
 *
 */
public class AddAttachmentToTicketJob extends Job
{
  /** The property field ID for the ticket Id. */
  public static final String PROPERTY_TICKETID = "Ticket ID";

  /** The property field ID for the path to file(s) or a folder of which the content should be attached to the ticket. */
  public static String PROPERTY_ATTACHMENT_FILE_PATH = "AttachmentFilePath";

  private final String categoryId;

  private final Integer ticketId;

  private final String filterType;

  private final Integer itil;

  private final Integer classification;

  private final String attachmentFilePath;

  /**
   * Create a new job.
   *
   * @param definition the definition of the job
   */
  public AddAttachmentToTicketJob( JobDefinition definition )
  {
    super( definition.getCondition() );
    Map<String, String> properties = definition.getProperties();
    this.categoryId = properties.get( "Category" );
    // A missing key yields -1 through getOrDefault, so these fields are null only when the key is
    // present with a null value; text that is not a number makes Integer.valueOf throw
    // NumberFormatException.
    String itilString = properties.getOrDefault( "ITIL", "-1" );
    this.itil = itilString == null ? null : Integer.valueOf( itilString );
    String classificationString = properties.getOrDefault( "Classification", "-1" );
    this.classification = classificationString == null ? null : Integer.valueOf( classificationString );
    String ticketIdString = properties.getOrDefault( PROPERTY_TICKETID, "-1" );
    // A ticket ID that still contains the placeholder text is refused here, so such a definition
    // can never build a job.
    if (ticketIdString != null && ticketIdString.contains( TicketCreatedSeries.PLACEHOLDER_TICKET_ID )) {
      throw new IllegalArgumentException( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ErrorNoTicketIDPlaceholder" ) );
    }
    this.ticketId = ticketIdString == null ? null : Integer.valueOf( ticketIdString );
    this.filterType = properties.get( "FilterType" );
    this.attachmentFilePath = properties.get( PROPERTY_ATTACHMENT_FILE_PATH );
  }

  @Override
  protected JobResultContainer run() throws TaskExecutionException
  {
    TicketDataConnector tdc = getTicketDataConnector();
    ServerValuesConnector svc = getServerValuesConnector();
    boolean addAttachment;

    try
    {
      // The flag is raised before any ticket work and lowered in finally, so it is true only
      // during this run, even when an exception leaves the method early.
      TicketsWithStatusSeries.setIsCurrentlyChangingTicket( true );

      // remember the ticket as changed by this task
      Set<Integer> changedIds = TicketsWithStatusSeries.TICKET_IDS_CHANGED_BY_THIS_TASK.get();
      // On first use no set is stored yet, so a new one is created and written back below; later
      // runs add to the stored set.
      if( changedIds == null )
      {
        changedIds = new HashSet<>(  );
      }
      changedIds.add(ticketId);
      TicketsWithStatusSeries.TICKET_IDS_CHANGED_BY_THIS_TASK.set(changedIds);

      Ticket ticket = tdc.getTicket( ContextType.supporter, ticketId, TicketDataConnector.TicketText.INQUIRY );
      if( ticket == null )
      {
        throw new TaskExecutionException(
            new IllegalStateException( HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "ErrorNoTicket", ticketId ) ) );
      }

      // The status is unboxed for the comparison; any status of 300 or above stops the run with
      // the not-open message before any filtering.
      if( (Integer)ticket.getValue( com.inet.helpdesk.shared.model.Field.TICKETDATA_STATUSID, Integer.class ) >= 300 )
      {
        throw new TaskExecutionException( new IllegalArgumentException(
            HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "TicketNotOpenError", ticketId ) ) );
      }

      // A null filter type is treated as "FilterTypeNone", and any unrecognised type also falls
      // through to attaching.
      switch( filterType == null ? "FilterTypeNone" : filterType )
      {
        case "FilterTypeCategory":
          String ticketCategory = (String)ticket.getValue( Field.TICKETDATA_CATEGORY, String.class );

          // now retrieve all categories...
          ArrayList<Entry> treedata = svc.getData( ContextType.supporter, 4, false );
          // Maps each category ID to its full path name so it can be compared with the ticket's
          // category text.
          Map<Integer,String> entryList = new HashMap<>();
          addRecursiveChildren(treedata, entryList, "");

          // compare the two categories via their path names
          String category = entryList.get( Integer.valueOf(categoryId) );
          addAttachment = (category != null && category.equals( ticketCategory ));
          break;
        case "FilterTypeClassification":
          // Compares the configured number with the ticket's value through Integer.equals, so a
          // ticket with no value there does not match.
          addAttachment = classification.equals( ticket.getValue( com.inet.helpdesk.shared.model.Field.TICKETDATA_CLASSIFICATIONID, Integer.class ) );
          break;
        case "FilterTypeITIL":
          addAttachment = itil.equals( ticket.getValue( com.inet.helpdesk.shared.model.Field.TICKETDATA_ITILID, Integer.class ) );
          break;
        case "FilterTypeNone":
          addAttachment = true;
          break;
        default:
          addAttachment = true;
      }

      if( !addAttachment )
      {
        // A ticket that fails the filter ends the run quietly, with no error and no result.
        return null;
      }

      if( attachmentFilePath == null )
      {
        throw new TaskExecutionException(
            new IllegalStateException(
                HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "NoAttachmentPath" ) ) );
      }

      // add attachment
      TicketAttachmentProvider attachmentsProvider = getTicketAttachmentProvider();
      // Without an installed attachment provider the run ends without attaching anything and
      // without an error.
      if( attachmentsProvider == null )
      {
        return null;
      }

      File attFile = new File( attachmentFilePath );
      if( !attFile.exists() )
      {
        throw new TaskExecutionException( new IllegalStateException(
            HelpDeskTaskPlannerServerPlugin.MSG.getMsg( "FileNotExists", attachmentFilePath ) ) );
      }

      if( attFile.isDirectory() )
      {
        // Only direct children are considered; files inside subfolders are not attached.
        File [] list = attFile.listFiles();
        for( File file : list )
        {
          if( file.isFile() )
          {
            addFileAsAttachment( file, attachmentsProvider );
          }
        }
        return null;
      }

      // A path that exists but is neither a directory nor a regular file is skipped without an
      // error.
      if( !attFile.isFile() )
      {
        return null;
      }

      addFileAsAttachment( attFile, attachmentsProvider );
    }
    catch( ServerDataException | IOException e )
    {
      // Data and I/O failures are wrapped so the task planner reports them as a failed execution;
      // the finally block still lowers the flag.
      throw new TaskExecutionException( e );
    }
    finally
    {
      TicketsWithStatusSeries.setIsCurrentlyChangingTicket( false );
    }
    return null;
  }

  /**
   * Uploads one file as an attachment of this job's ticket. The last-modified value is the current
   * time, not the file's own timestamp, and try-with-resources closes the stream even when addFile
   * throws.
   */
  private void addFileAsAttachment( File attFile, TicketAttachmentProvider attachmentsProvider ) throws IOException
  {
    AttachmentDescription desc = new AttachmentDescription();
    desc.setFileName( attFile.getName() );
    desc.setLastModified( System.currentTimeMillis() );
    desc.setOwnerId( ticketId );
    try( InputStream in = new java.io.FileInputStream( attFile ) )
    {
      attachmentsProvider.addFile( desc, in, AttachmentType.Attachment );
    }
  }

  /**
   * If the {@link TicketAttachmentProvider} is installed and found, returns the instance to allow reading and writing to file
   * attachments.
   * This is protected and overrideable for testing.
   *
   * @return the provider or null.
   */
  protected TicketAttachmentProvider getTicketAttachmentProvider()
  {
    // Returns the plugin manager's single registered provider; run handles a null result by
    // stopping quietly.
    return ServerPluginManager.getInstance().getSingleInstance( TicketAttachmentProvider.class );
  }

  /**
   * This is protected and overrideable for testing.
   *
   * @return server values connector.
   */
  protected ServerValuesConnector getServerValuesConnector()
  {
    return ServerPluginManager.getInstance().getSingleInstance( ServerValuesConnector.class );
  }

  /**
   * This is protected and overrideable for testing.
   *
   * @return server data connector.
   */
  protected TicketDataConnector getTicketDataConnector()
  {
    return ServerPluginManager.getInstance().getSingleInstance( TicketDataConnector.class );
  }

  /**
   * Recursive add children from server values entries into a simple list.
   * @param data the tree nodes
   * @param to the list of categories
   * @param parentPrefix a prefix describing the node's path
   */
  private void addRecursiveChildren( ArrayList<Entry> data, Map<Integer, String> to, String parentPrefix )
  {
    // Walks the category tree depth first and joins names with a backslash. For example, root
    // "Hardware" with ID 1 and child "Printer" with ID 2 give {1: "Hardware", 2:
    // "Hardware\Printer"}.
    data.forEach( e -> {
      to.put( (Integer) e.getId(), parentPrefix + e.getDisplayName() );
      addRecursiveChildren( e.getChildren(), to, parentPrefix + e.getDisplayName() + "\\" );
    } );
  }

  /**
   * Returns false for every condition definition; the factory declares an empty condition list for
   * this job.
   */
  @Override
  protected boolean evaluateCondition( ConditionDefinition conditionDefinition )
  {
    return false;
  }
}
