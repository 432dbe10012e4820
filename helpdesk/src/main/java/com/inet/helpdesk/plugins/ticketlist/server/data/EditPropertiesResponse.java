package com.inet.helpdesk.plugins.ticketlist.server.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.ticketlist.api.data.AutoTextDescription;
import com.inet.helpdesk.plugins.ticketlist.api.data.SavedAttachmentData;
import com.inet.helpdesk.plugins.ticketlist.api.editing.AdditionalCloseActions;
import com.inet.helpdesk.plugins.ticketlist.api.editing.FieldEditDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Define the json response for edit properties
 *
 */
@JsonData
public class EditPropertiesResponse
{
  /**
   * All collections are stored as passed, not copied, so changes the caller makes before
   * serialization show up in the response.
   */
  private ArrayList<FieldEditDescription> fields;

  private HashMap<String, String> values;
  
  private HashMap<String, String> editHints;
  
  private List<AutoTextDescription> autoTexts;
  
  private List<AdditionalCloseActions> additionalCloseActions;
  
  private List<SavedAttachmentData> initialAttachments;
  
  /**
   * Maps an Integer key to the attachment lists of the auto texts.
   */
  private HashMap<Integer, List<SavedAttachmentData>> autoTextAttachments;

  /**
   * Creates a new EditPropertiesResponse with all data to send to the client
   * 
   * @param fields the edit field descriptions
   * @param values the current values
   * @param editHints the edit hints
   * @param autoTexts the auto texts that can be used
   * @param autoTextAttachments the attachments of the autoTexts
   * @param additionalCloseActions the close actions
   * @param initialAttachments the already existing attachments
   */
  public EditPropertiesResponse( ArrayList<FieldEditDescription> fields,
                                 HashMap<String, String> values,
                                 HashMap<String, String> editHints,
                                 List<AutoTextDescription> autoTexts,
                                 HashMap<Integer, List<SavedAttachmentData>> autoTextAttachments,
                                 List<AdditionalCloseActions> additionalCloseActions,
                                 List<SavedAttachmentData> initialAttachments )
  {
    this.fields = fields;
    this.values = values;
    this.editHints = editHints;
    this.autoTexts = autoTexts;
    // The parameter order differs from the field order: autoTextAttachments comes before
    // additionalCloseActions and initialAttachments, so positional calls must follow the
    // signature.
    this.autoTextAttachments = autoTextAttachments;
    this.additionalCloseActions = additionalCloseActions;
    this.initialAttachments = initialAttachments;
  }
}
