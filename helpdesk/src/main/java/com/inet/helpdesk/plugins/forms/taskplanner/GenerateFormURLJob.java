/*
 * Task planner job that works out the public URL of a chosen form and returns it as the form.url
 * placeholder. The constructor reads the ticket ID from the job definition once. run() reads the
 * form ID, looks the form up through FormsManager and builds the URL from the configured server
 * URL. Forms with submit type 2 get a path with an encoded ticket GUID and form ID pair, and all
 * other forms a path with the plain form ID. A missing form ID or an unknown form yields no
 * placeholder.
 */
package com.inet.helpdesk.plugins.forms.taskplanner;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeTicketGUID;
import com.inet.helpdesk.plugins.forms.server.api.FormsManager;
import com.inet.helpdesk.plugins.forms.server.api.model.FormExecutionInfo;
import com.inet.helpdesk.plugins.forms.server.api.model.HDForm;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.taskplanner.server.api.error.TaskExecutionException;
import com.inet.taskplanner.server.api.job.ConditionDefinition;
import com.inet.taskplanner.server.api.job.Job;
import com.inet.taskplanner.server.api.job.JobDefinition;
import com.inet.taskplanner.server.api.job.JobResultContainer;
import com.inet.taskplanner.server.api.job.ResultContainer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Job implementation that generates the URL of a form and provides it as placeholder.
 *
 */
public class GenerateFormURLJob extends Job
{

  /**
   * Read through get() inside run(), not stored in the job instance.
   */
  private static final ConfigValue<String> EXTERNAL_URL = new ConfigValue<>( ConfigKey.SERVER_URL );


  public static final String PROPERTY_FORM_URL = "form.url";

  private final JobDefinition definition;

  private final int ticketID;

  private final GUID taskID;

  public GenerateFormURLJob( JobDefinition definition, GUID taskID )
  {
    super( definition.getCondition() );
    this.definition = definition;
    // A non-numeric "Ticket ID" property makes Integer.parseInt throw here, when the
    // job is created, not later in run(). A missing or empty one leaves the ID at 0, since only submit type 2 uses it.
    String ticketIDProperty = definition.getProperty( "Ticket ID" );
    this.ticketID = ticketIDProperty == null || ticketIDProperty.trim().isEmpty() ? 0 : Integer.parseInt( ticketIDProperty );
    this.taskID = taskID;
  }

  @Override
  protected JobResultContainer run() throws TaskExecutionException
  {
    Map<String, String> metaProperties = new HashMap<>();
    try
    {
      String formId = definition.getProperty( GenerateFormURLJobFactory.PROPERTY_FORM_ID );

      if( formId != null )
      {
        FormsManager formsManager = ServerPluginManager.getInstance().getSingleInstance( FormsManager.class );
        HDForm form = formsManager.getForm( GUID.valueOf( formId ) );
        if( form != null )
        {
          String baseURL = EXTERNAL_URL.get();
          // Strips one trailing slash so the join below gives a single slash; for example, a
          // server URL ending in /helpdesk/ turns into one ending in /helpdesk/forms/ followed by
          // the ID.
          if( baseURL.endsWith( "/" ) )
          {
            baseURL = baseURL.substring( 0, baseURL.length() - 1 );
          }

          // Submit type 2 builds a URL bound to a ticket; the factory's validate demands a Ticket
          // ID only for this type.
          if( form.getSubmitType() == 2 )
          {
            TicketVO ticketVO = TicketManager.getReader().getTicket( ticketID );
            GUID ticketGUID = null;
            if( ticketVO != null )
            {
              ticketGUID = ticketVO.getAttribute( Tickets.ATTRIBUTE_TICKET_GUID );
            }

            // Falls back to a GUID derived from the ticket ID when no ticket was found or it has
            // no GUID attribute, so a URL is still produced, even for ID 0.
            if( ticketGUID == null )
            {
              ticketGUID = TicketAttributeTicketGUID.getFallbackValueForTicketID( ticketID );
            }

            FormExecutionInfo formExecutionInfo = new FormExecutionInfo( ticketGUID, form.getId() );
            String unifiedGUID = formExecutionInfo.toEncodedString();


            String url = baseURL + "/forms/" + unifiedGUID;
            metaProperties.put( PROPERTY_FORM_URL, url );
          }
          else
          {
            String url = baseURL + "/forms/" + form.getId();
            metaProperties.put( PROPERTY_FORM_URL, url );
          }

        }
      }
    }
    catch( IOException e )
    {
      throw new TaskExecutionException( e );
    }
    // The result list stays empty; the URL is carried only in the meta properties, under the
    // form.url key.
    return new ResultContainer( new ArrayList<>(), metaProperties );
  }

  @Override
  protected boolean evaluateCondition( @Nonnull ConditionDefinition conditionDefinition )
  {
    //Evaluation condition types are not supported
    return true;
  }
}
