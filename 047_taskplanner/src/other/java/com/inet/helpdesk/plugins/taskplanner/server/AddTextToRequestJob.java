/*
 * Appends the HTML content of a named autotext to the inquiry preview of one open ticket, either
 * always or only when the ticket matches a category, ITIL or classification filter. The
 * constructor reads every setting from the job definition's properties. When the job runs, it
 * records the ticket id in the set held by TicketsWithStatusSeries and raises that class's
 * changing flag. Then, under the plugin's ticket lock, it loads and checks the ticket, resolves
 * the autotext, builds the new preview and saves it. The flag is lowered again in a finally block.
 */
package com.inet.helpdesk.plugins.taskplanner.server;

import static com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin.MSG;

import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.model.general.ActionType;
import com.inet.helpdesk.core.model.general.Entry;
import com.inet.helpdesk.core.model.ticket.Ticket;
import com.inet.helpdesk.plugins.taskplanner.HelpDeskTaskPlannerServerPlugin;
import com.inet.helpdesk.shared.model.AutoText;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.general.ContextType;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.Job;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A job to add an autotext to an existing request through a filter on category, ITIL type or classification.
 *
 */
public class AddTextToRequestJob extends Job
{
  /**
   * Property key under which the target ticket number is stored; the factory uses the same key for
   * its ticket id field.
   */
  public static final String PROPERTY_TICKETID = "Ticket ID";
  public static String PROPERTY_AUTOTEXT = "AutoText";
  public static String PROPERTY_PREFIX = "AutoTextPrefix";
  private final String categoryId;
  private final Integer ticketId;
  private final String autotext;
  private final String filterType;
  private final Integer itil;
  private final Integer classification;
  private final String prefixLine;

  /**
   * Create a new instance for a job definition
   * @param definition the job definition
   */
  public AddTextToRequestJob( JobDefinition definition )
  {
    super( definition.getCondition() );
    Map<String,String> properties = definition.getProperties();
    this.categoryId = properties.get( "Category" );
    // A missing ITIL or classification setting becomes -1; text that is not a number throws
    // NumberFormatException when the definition is turned into a job.
    this.itil = Integer.valueOf( properties.getOrDefault( "ITIL", "-1" ));
    this.classification = Integer.valueOf( properties.getOrDefault( "Classification", "-1" ) );
    // the ticket id placeholder is not allowed for this job
    String ticketIdString = properties.getOrDefault( PROPERTY_TICKETID, "-1" );
    // The ticket id must be a fixed number here, so text still holding the placeholder rejects the
    // whole definition.
    if( ticketIdString != null && ticketIdString.contains( TicketCreatedSeries.PLACEHOLDER_TICKET_ID ) )
    {
      throw new IllegalArgumentException( MSG.getMsg("ErrorNoTicketIDPlaceholder") );
    }
    // A null value stays null; any other text that is not a number throws NumberFormatException.
    ticketId = ticketIdString == null ? null : Integer.valueOf( ticketIdString );
    this.filterType = properties.get( "FilterType" );
    this.autotext = properties.get( PROPERTY_AUTOTEXT );
    this.prefixLine = properties.get( PROPERTY_PREFIX );
  }

  @Override
  protected JobResultContainer run() throws TaskExecutionException
  {
    TicketDataConnector tdc = getTicketDataConnector();
    ServerValuesConnector svc = getServerValuesConnector();
    try {
      // The flag is raised before any ticket is touched, and the finally block lowers it again on
      // every exit path.
      TicketsWithStatusSeries.setIsCurrentlyChangingTicket( true );

      // remember the ticket as changed by this task
      Set<Integer> changedIds = TicketsWithStatusSeries.TICKET_IDS_CHANGED_BY_THIS_TASK.get();
      if(changedIds == null)
      {
        changedIds = new HashSet<>();
      }
      changedIds.add( ticketId );
      // Storing the set again is needed when a new set was just created, otherwise the id would be
      // lost.
      TicketsWithStatusSeries.TICKET_IDS_CHANGED_BY_THIS_TASK.set( changedIds );

      // Reading and editing the ticket under one lock stops another locked edit from changing the
      // preview between the read and the write.
      synchronized( HelpDeskTaskPlannerServerPlugin.TICKET_DATA_CONNECTOR_LOCK )
      {
      Ticket ticket = tdc.getTicket( ContextType.supporter, ticketId, TicketDataConnector.TicketText.INQUIRY );
      if( ticket == null )
      {
        throw new TaskExecutionException( new IllegalStateException( MSG.getMsg("ErrorNoTicket", ticketId) ));
      }

      // check open state
      if( ticket.getValue( Field.TICKETDATA_STATUSID, Integer.class ) >= 300 )
      {
        // A status id of 300 or higher counts as not open, so the run fails with an error instead
        // of quietly skipping the ticket.
        throw new TaskExecutionException( new IllegalArgumentException( MSG.getMsg( "TicketNotOpenError", ticketId )) );
      }

      // check filter conditions
      boolean addAutoText;
      // A null filter type is handled as no filter, and unknown filter types also add the text
      // unconditionally.
      switch( filterType == null ? "FilterTypeNone" : filterType )
      {
        case "FilterTypeNone":
          addAutoText = true;
          break;
        case "FilterTypeCategory":
          String ticketCategory = ticket.getValue( Field.TICKETDATA_CATEGORY, String.class ); // this is the full category path
          ArrayList<Entry> treedata = svc.getData( ContextType.supporter, 4, false );
          Map<Integer,String> entryList = new HashMap<>();
          // The tree is flattened into id to backslash-joined path, the same form as the ticket's
          // category; a root "IT" with child "Printer" yields "IT" and "IT\Printer".
          addRecursiveChildren( treedata, entryList, "" );
          // A null category setting makes Integer.valueOf throw NumberFormatException.
          String category = entryList.get( Integer.valueOf( categoryId ) );
          addAutoText = category != null && category.equals( ticketCategory );
          break;
        case "FilterTypeITIL":
          // equals is called on the configured value, so a null ticket value simply yields false.
          addAutoText = itil.equals( ticket.getValue( Field.TICKETDATA_ITILID, Integer.class ) );
          break;
        case "FilterTypeClassification":
          addAutoText = classification.equals( ticket.getValue( Field.TICKETDATA_CLASSIFICATIONID, Integer.class ) );
          break;
        default:
          addAutoText = true;
          break;
      }
      if( !addAutoText )
      {
        // When the filter does not match, the ticket is left untouched; its id stays in the
        // changed set, and the flag is still reset.
        return null;
      }

      // read autotexts to find our autotext
      List<AutoText> autoTexts = svc.getAutoTexts( ContextType.supporter, ActionType.editInquiry, UserManager.getInstance().getCurrentUserAccount(), ticket );
      if( autoTexts == null || autoTexts.size() == 0)
      {
        HDLogger.error( "No autotexts found!" );
        throw new TaskExecutionException( new IllegalStateException( MSG.getMsg( "ErrorNoAutotexts" )) );
      }

      // flatten the autotext tree
      autoTexts = FilterableFieldListGenerator.recursiveChildrenOf( autoTexts );

      // our content
      String autotextInfo = null;
      for( AutoText autoText : autoTexts )
      {
        // The first autotext in the flattened list whose label matches exactly, with case counted,
        // is used.
        if( autoText.getLabel().equals( autotext ) )
        {
          autotextInfo = HtmlConverter.getInlinedHtml( autoText.getHtmlContent() );
          break;
        }
      }
      if( autotextInfo == null )
      {
        HDLogger.error( "No autotext '" + autotext + "' found!" );
        throw new TaskExecutionException( new IllegalStateException( MSG.getMsg( "ErrorNoAutotextFound", autotext )) );
      }

      // configured prefix?
      String delim = "<br/><br/>";
      if( prefixLine != null && prefixLine.trim().length() > 0 )
      {
        // The prefix is reduced to plain text and joined with two line breaks, so a prefix "Note"
        // gives "Note<br/><br/>" followed by the autotext.
        autotextInfo = HtmlConverter.html2text( prefixLine ) + delim + autotextInfo;
      }

      // add to message preview
      HashMap<String, String> newValues = new HashMap<>();
      String oldPreview = ticket.getValue( Field.TICKETDATA_PREVIEW, String.class );
      ArrayList<String> htmlFields = new ArrayList<>();
      if( ticket.isHtmlContent() )
      {
        int index = oldPreview.length();
        // The text goes before the last closing body tag when there is one, and otherwise at the
        // very end.
        int lastIndexOfBody = oldPreview.lastIndexOf( "</body>" );
        if( lastIndexOfBody != -1 )
        {
          index = lastIndexOfBody;
        }
        StringBuilder newPreviewSB = new StringBuilder( oldPreview );
        newPreviewSB.insert( index, autotextInfo );
        // Both inserts use the same index, so this later delimiter lands in front of the autotext,
        // giving "...<br/><br/>TEXT</body>".
        newPreviewSB.insert( index, delim );
        newValues.put( Field.TICKETDATA_PREVIEW.name(), newPreviewSB.toString() );
        // Listing the preview as an HTML field tells editTicket that the value carries markup.
        htmlFields.add( Field.TICKETDATA_PREVIEW.name() );
      }
      else
      {
        // Plain-text tickets get the autotext as text after a blank line.
        oldPreview += "\n\n" + HtmlConverter.html2text( autotextInfo );
        newValues.put( Field.TICKETDATA_PREVIEW.name(), oldPreview );
      }

      // The ticket is read and edited under a lock held by the plugin, so ticket edits made from
      // inside that block never run at the same time.
      tdc.editTicket( ticketId, newValues, -1, htmlFields, false );
      }
    }
    catch( ServerDataException e )
    {
      throw new TaskExecutionException( e );
    }
    finally
    {
      // and finally we can clean up our interception
      TicketsWithStatusSeries.setIsCurrentlyChangingTicket(false);
    }
    return null;
  }

  /**
   * @return the server connector
   */
  protected ServerValuesConnector getServerValuesConnector()
  {
    return ServerPluginManager.getInstance().getSingleInstance( ServerValuesConnector.class );
  }

  protected TicketDataConnector getTicketDataConnector()
  {
    return ServerPluginManager.getInstance().getSingleInstance( TicketDataConnector.class );
  }

  private void addRecursiveChildren( ArrayList<Entry> data, Map<Integer,String> to, String parentPrefix )
  {
    data.forEach( e ->
    {
      to.put( e.getId(), parentPrefix + e.getDisplayName() );
      addRecursiveChildren(e.getChildren(), to, parentPrefix + e.getDisplayName() + "\\");
    } );
  }

  /**
   * Always reports the condition as not met.
   */
  protected boolean evaluateCondition( ConditionDefinition conditionDefinition )
  {
    return false;
  }
}
