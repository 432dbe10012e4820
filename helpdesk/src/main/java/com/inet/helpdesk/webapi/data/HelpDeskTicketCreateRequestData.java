package com.inet.helpdesk.webapi.data;

import com.inet.annotations.JsonData;
import com.inet.http.upload.AttachmentDescription;
import com.inet.id.GUID;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Request data object for creating a new Help Desk ticket through the WebAPI.
 *
 */
@JsonData
@Schema(description = "Request data for creating a new ticket")
public class HelpDeskTicketCreateRequestData
{
    /**
     * Required only in the schema; this class enforces nothing, so a missing value stays null.
     */
    @Schema(description = "The initial text content of the ticket", required = true)
    private String text;

    /**
     * The initializer gives false when the JSON omits the flag.
     */
    @Schema(description = "Whether the text content is in HTML format", defaultValue = "false")
    private boolean htmlContent = false;

    @Schema(description = "The GUID of the ticket owner. If not set, the current user's GUID will be used")
    private GUID ownerGUID = null;

    /**
     * Maps and the list start empty rather than null, so callers can iterate them when the JSON
     * omits the key.
     */
    @Schema(description = "Additional fields to be set on the ticket")
    private Map<String, String> ticketFields = new HashMap<>();

    @Schema(description = "Additional arguments for ticket creation")
    private Map<String, String> actionArguments = new HashMap<>();

    @Schema(description = "List of attachments to be added to the ticket")
    private List<AttachmentDescription> attachments = new ArrayList<>();


    /**
     * Constructor for JSON deserialization.
     */
    private HelpDeskTicketCreateRequestData()
    {
        // needed for JSON deserialization
    }

    /**
     * @return the text content of the new ticket
     */
    public String getText()
    {
        return text;
    }

    /**
     * @return true if the text content contains HTML
     */
    public boolean isHtmlContent()
    {
        return htmlContent;
    }

    /**
     * @return the GUID of the ticket owner. If null, the GUID of the request user will be used.
     */
    public GUID getOwnerGUID()
    {
        return ownerGUID;
    }

    /**
     * @return additional fields to be set on the ticket
     */
    public Map<String, String> getTicketFields()
    {
        // Getters return the held collections themselves, so changes made by callers show up in
        // this object.
        return ticketFields;
    }

    /**
     * @return additional arguments for the ticket creation
     */
    public Map<String, String> getActionArguments()
    {
        return actionArguments;
    }

    /**
     * @return list of attachments to be added to the ticket
     */
    public List<AttachmentDescription> getAttachments()
    {
        return attachments;
    }
}
