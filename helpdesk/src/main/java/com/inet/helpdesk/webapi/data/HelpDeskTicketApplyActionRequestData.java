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
 * Request data object for applying an action to a ticket through the WebAPI.
 *
 */
@JsonData
@Schema(description = "Request data for applying an action to a ticket")
public class HelpDeskTicketApplyActionRequestData
{

    /**
     * Required only in the schema; this class enforces nothing, so a missing value stays null.
     */
    @Schema(description = "The text content to be added with the action", required = true)
    private String text;

    /**
     * The initializer gives false when the JSON omits the flag.
     */
    @Schema(description = "Whether the text content is in HTML format", defaultValue = "false")
    private boolean htmlContent = false;

    @Schema(description = "The unique identifier of the action to apply", required = true)
    private String actionId;
    
    /**
     * Null when no user is given.
     */
    @Schema(description = "The GUID of the user who will perform the action. Only valid when executed with privileged rights")
    private GUID userGUID = null;

    /**
     * Maps and the list start empty rather than null, so callers can iterate them when the JSON
     * omits the key.
     */
    @Schema(description = "Additional fields to be set on the reaction step")
    private Map<String, String> stepFields = new HashMap<>();

    @Schema(description = "Additional fields to be updated on the ticket")
    private Map<String, String> ticketFields = new HashMap<>();

    /**
     * All values are strings; the example carries a list of IDs encoded inside one string value.
     */
    @Schema(description = "Additional arguments for the action execution", example = "{\"inventory_affectedassets\": \"['665wy7jux7ymtpeqt100bucio', 'a1ot3sit934b6h66i6wa9f1ue']\"}")
    private Map<String, String> actionArguments = new HashMap<>();

    @Schema(description = "List of attachments to be added with the action")
    private List<AttachmentDescription> attachments = new ArrayList<>();


    /**
     * Constructor for JSON deserialization.
     */
    private HelpDeskTicketApplyActionRequestData()
    {
        // needed for JSON deserialization
    }

    /**
     * @return the text content of the ticket action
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
     * @return the unique identifier of the action
     */
    public String getActionId()
    {
        return actionId;
    }
    
    /**
     * @return the GUID of the user who will perform the action. Only valid when executed with privileged rights
     */
    public GUID getUserGUID()
    {
        return userGUID;
    }

    /**
     * @return additional fields to be set on the step
     */
    public Map<String, String> getStepFields()
    {
        // Getters return the held collections themselves, so changes made by callers show up in
        // this object.
        return stepFields;
    }

    /**
     * @return additional fields to be set on the ticket
     */
    public Map<String, String> getTicketFields()
    {
        return ticketFields;
    }

    /**
     * @return additional arguments for the action
     */
    public Map<String, String> getActionArguments()
    {
        return actionArguments;
    }

    /**
     * @return list of attachments
     */
    public List<AttachmentDescription> getAttachments()
    {
        return attachments;
    }

}
