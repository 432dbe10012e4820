package com.inet.helpdesk.webapi.data.step;

import com.inet.annotations.JsonData;
import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepAttribute;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.helpdesk.webapi.util.HelpDeskWebAPIHelper;
import com.inet.plugin.ServerPluginManager;

import io.swagger.v3.oas.annotations.media.Schema;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Detailed response data for a ticket reaction step including text content and fields
 */
@JsonData
@Schema(description = "Detailed response data for a ticket reaction step including text content and fields")
public class TicketStepDetailedEntryResponseData extends TicketStepEntryResponseData
{

  @Schema(description = "The text content of the reaction step")
  private String text;

  @Schema(description = "Whether the text content is in HTML format")
  private boolean htmlContent;

  @Schema(description = "The display name of the action that was performed")
  private String actionDisplayName;

  @Schema(description = "Map of attribute keys to their values for the reaction step")
  private Map<String, Object> attributes = new HashMap<>();

  @Schema(description = "Map of field keys to their values for the reaction step")
  private Map<String, Object> fields = new HashMap<>();

  protected TicketStepDetailedEntryResponseData()
  {
  }

  /**
   * @param reaStepVO the ticket reaction step value object
   * @param currentTicketId the id of the ticket the step is returned as part of, or the same as
   *          {@link ReaStepVO#getOrgBunID()}. Used to detect bundled secondary-ticket steps for
   *          {@code secondaryTicketId}.
   * @see TicketStepEntryResponseData#TicketStepEntryResponseData(ReaStepVO, int)
   */
  public TicketStepDetailedEntryResponseData( ReaStepVO reaStepVO, int currentTicketId )
  {
    super( reaStepVO, currentTicketId );
    // The display name is resolved at construction time from the action ID of the step.
    actionDisplayName = ActionManager.getInstance().get( reaStepVO.getActionID() ).getDisplayValue();
  }

  /**
   * Creates a detailed ticket step response data object
   *
   * @param currentTicketId the id of the ticket the step is returned as part of
   * @param reaStepsForTicket the ticket reaction step value object for a ticket
   * @param reaStepText the text content entry if it exists
   * @param inlineImages true if image attachments should be returned inline / included in the text
   * @param requestedFields list of field keys to include in the response
   * @param attachments list of attachment response data objects to include
   * @return TicketStepDetailedEntryResponseData instance
   */
  public static TicketStepDetailedEntryResponseData from( int currentTicketId, ReaStepVO reaStepsForTicket, ReaStepTextVO reaStepText,
                                                          boolean inlineImages,
                                                          List<String> requestedFields, List<AttachmentResponseData> attachments )
  {
    TicketStepDetailedEntryResponseData data = new TicketStepDetailedEntryResponseData( reaStepsForTicket, currentTicketId );

    // Process text content
    if( reaStepText != null )
    {
      // Without a text entry, htmlContent stays false and text stays null.
      data.htmlContent = reaStepText.hasHtmlContent();
      data.text = reaStepText.getText();
      // Images are inlined only when the text is HTML and the caller asked for it; plain text is
      // always returned unchanged.
      if( data.htmlContent && inlineImages )
      {
        try
        {
          data.text = HtmlConverter.html2inlinedHtml( data.text, true, new URL( "attachment://" ) );
        }
        catch( MalformedURLException mue )
        {
          // keep the text without inlined images
        }
      }
    }

    // Processing of step attributes and fields
    Set<ReaStepAttribute<Object>> includedAttributes = reaStepsForTicket.getIncludedAttributes();
    // Only attributes whose key is in requestedFields are kept, so an empty list yields no
    // attributes at all.
    includedAttributes.removeIf( attribute -> !requestedFields.contains( attribute.getKey() ) );
    for( ReaStepAttribute<Object> reaStepAttribute : includedAttributes )
    {
      Object rawValue = reaStepsForTicket.getAttribute( reaStepAttribute );
      Object value = HelpDeskWebAPIHelper.getValidAPIObject( rawValue );
      // A value that converts to null is left out entirely, so the key is absent rather than
      // mapped to null.
      if( value != null )
      {
        data.attributes.put( reaStepAttribute.getKey(), value );
        // The display value is stored next to the raw value in the same map, under a key derived
        // by the helper.
        HelpDeskWebAPIHelper.addDisplayValueToAttributes( reaStepAttribute.getFieldType(), data.attributes,
                                                          reaStepAttribute.getKey(), value,
                                                          rawValue );
      }
    }
    // Step fields come from all registered plugins and are filtered by the same requested keys as
    // the attributes.
    List<@Nonnull ReaStepField<Object>> reaStepFields = (List)ServerPluginManager.getInstance().get( ReaStepField.class );
    reaStepFields.removeIf( it -> !requestedFields.contains( it.getKey() ) );
    for( ReaStepField<Object> reaStepField : reaStepFields )
    {
      Object rawValue = reaStepsForTicket.getValue( reaStepField );
      Object value = HelpDeskWebAPIHelper.getValidAPIObject( rawValue );
      if( value != null )
      {
        data.fields.put( reaStepField.getKey(), value );
        HelpDeskWebAPIHelper.addDisplayValueToAttributes( reaStepField.getFieldType(), data.attributes,
                                                          reaStepField.getKey(), value, rawValue );
      }
    }

    // The attachments list must not be null. It appears under the "attachments" key in fields only
    // when it has at least one entry.
    if( attachments.size() > 0 )
    {
      data.fields.put( "attachments", attachments );
    }

    return data;
  }

}
