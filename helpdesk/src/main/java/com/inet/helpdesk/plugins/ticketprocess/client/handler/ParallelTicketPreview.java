/*
 * Returns a preview of one parallel ticket inside a running process. It fetches that ticket's
 * progress data through the process manager and renders every registered ticket field against it.
 * It also converts the ticket's step text to HTML. The progress attributes and data are wrapped in
 * a ticket object with id 0, so field definitions can compute display values, icon values and
 * hyperlinks as they would for a stored ticket. The response carries the full list of available
 * ticket-list columns next to the computed values, so the client can lay them out.
 */
package com.inet.helpdesk.plugins.ticketprocess.client.handler;

import com.inet.helpdesk.core.TicketTextFunctions;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinitionWithHyperlink;
import com.inet.helpdesk.plugins.ticketlist.api.data.TicketValue;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListColumnDescription;
import com.inet.helpdesk.plugins.ticketlist.api.ticketlistlayout.TicketListLayoutManager;
import com.inet.helpdesk.plugins.ticketprocess.client.data.ParallelTicketPreviewRequest;
import com.inet.helpdesk.plugins.ticketprocess.client.data.ParallelTicketPreviewResponse;
import com.inet.helpdesk.plugins.ticketprocess.server.api.TicketProcessManager;
import com.inet.helpdesk.plugins.ticketprocess.server.api.model.TicketProcessProgress;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Service method to request the current values of a parallel ticket instance.
 *
 */
public class ParallelTicketPreview extends ServiceMethod<ParallelTicketPreviewRequest, ParallelTicketPreviewResponse>
{

  @Override
  public ParallelTicketPreviewResponse invoke( HttpServletRequest req, HttpServletResponse resp,
                                               ParallelTicketPreviewRequest payload ) throws IOException
  {
    final TicketProcessManager ticketProcessManager =
        ServerPluginManager.getInstance().getSingleInstance( TicketProcessManager.class );

    // The lookup needs both ids: the main ticket that runs the process and the parallel ticket
    // within it.
    final TicketProcessProgress.ProgressTicketData progressTicketData = ticketProcessManager.getProgressTicketDataFor( payload.getMainTicketId(),
                                                                                                 payload.getParallelTicketId() );

    // Keyed by field key. A field appears here only if at least one of its display, icon or
    // hyperlink values is non-empty, so the client must treat a missing key as an empty field.
    Map<String, TicketValue> ticketDetails = new HashMap<>();
    final List<TicketFieldDefinition> ticketFieldDefinitions =
        DynamicExtensionManager.getInstance().get( TicketFieldDefinition.class );

    // The column list is returned as is and is not reduced to the fields that produced values
    // below.
    final List<TicketListColumnDescription> columns =
        TicketListLayoutManager.getInstance().getAllAvailableColumns( false );

    // Id 0 is passed because the preview data does not belong to a stored ticket; field
    // definitions read their values from the given attributes and data.
    final TicketVOSingle attributesVO = TicketVOSingle.create( 0, progressTicketData.getAttributes(), progressTicketData.getData() );
    for( TicketFieldDefinition fieldDefinition : ticketFieldDefinitions )
    {
      // The ticket id field is skipped because the wrapped object carries the id 0 rather than a
      // real ticket id.
      if( Tickets.ATTRIBUTE_TICKET_ID.getKey().equals( fieldDefinition.getKey() ) )
      {
        continue;
      }
      String displayValue = fieldDefinition.getDisplayValue( attributesVO );
      // The icon value is computed only for definitions that support icons and is null otherwise.
      String valueAsString = fieldDefinition.supportsIcon() ? fieldDefinition.getValueAsStringForIcon( attributesVO ) : null;
      // A hyperlink is produced only when the definition can carry one and is marked as a link
      // field at this point.
      String hyperlink = (fieldDefinition instanceof TicketFieldDefinitionWithHyperlink definitionWithHyperlink) &&
                         definitionWithHyperlink.isLinkField() ? definitionWithHyperlink.getHyperlink( attributesVO ) : null;
      // For example, a field with an empty display value but an icon value is still kept, while a
      // field where all three values are empty is dropped.
      if( StringFunctions.isEmpty( displayValue ) && StringFunctions.isEmpty( valueAsString ) &&
          StringFunctions.isEmpty( hyperlink ) )
      {
        continue;
      }
      ticketDetails.put( fieldDefinition.getKey(), new TicketValue( valueAsString, displayValue, fieldDefinition.getDescription( attributesVO ), hyperlink ) );
    }

    // Stays empty for plain text that is blank, so a step text of only spaces yields "" rather
    // than empty HTML markup.
    String htmlContent = "";
    ReaStepTextVO stepText = progressTicketData.getText();
    String text = stepText.getText();
    // Text already in HTML is inlined, while plain text is first converted to light HTML.
    if( stepText.hasHtmlContent() )
    {
      htmlContent = TicketTextFunctions.getInlinedHtml( text, true );
    }
    else if( !text.isBlank() )
    {
      htmlContent = TicketTextFunctions.getLightHtmlFromPlainText( text );
    }

    return new ParallelTicketPreviewResponse( columns, ticketDetails, htmlContent );
  }

  @Override
  public short getMethodType()
  {
    return 1;
  }

  @Override
  public String getMethodName()
  {
    return "ticketprocess.parallelticket.preview";
  }
}
