/*
 * Carries all data the quick ticket dialog needs: the quick ticket's name, its stored values and
 * actions, the ticket's current values, field edit descriptions, auto texts with their
 * attachments, and the existing attachments. Every field is set once in the constructor, and the
 * class exposes no getters or setters.
 */
package com.inet.helpdesk.plugins.quickticket.client.ticketlist.data;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.quickticket.client.config.data.QuickTicketActionDescription;
import com.inet.helpdesk.plugins.ticketlist.api.data.AutoTextDescription;
import com.inet.helpdesk.plugins.ticketlist.api.data.SavedAttachmentData;
import com.inet.helpdesk.plugins.ticketlist.api.editing.FieldEditDescription;

import java.util.HashMap;
import java.util.List;

/**
 * Response with all data required to display the quickticket dialog
 */
@JsonData
public class ApplyQuickTicketFieldsResponse
{
  private String quickTicketName;

  private HashMap<String, String> quickTicketValues;

  private List<QuickTicketActionDescription> actionValues;

  private HashMap<String, String> ticketValues;

  private HashMap<String, FieldEditDescription> fields;

  private List<AutoTextDescription> autoTexts;

  /**
   * Maps an Integer key to the saved attachments that belong to it, kept apart from the existing
   * attachments list.
   */
  private HashMap<Integer, List<SavedAttachmentData>> autoTextAttachments;

  private List<SavedAttachmentData> existingAttachments;

  /**
   * @param quickTicketName
   * @param quickTicketValues
   * @param actionValues
   * @param ticketValues
   * @param fields
   * @param existingAttachments
   * @param autoTexts
   * @param autoTextAttachments
   */
  public ApplyQuickTicketFieldsResponse( String quickTicketName, HashMap<String, String> quickTicketValues,
                                         List<QuickTicketActionDescription> actionValues,
                                         HashMap<String, String> ticketValues,
                                         HashMap<String, FieldEditDescription> fields,
                                         List<SavedAttachmentData> existingAttachments,
                                         List<AutoTextDescription> autoTexts,
                                         HashMap<Integer, List<SavedAttachmentData>> autoTextAttachments )
  {
    // The parameter order differs from the field order: existingAttachments comes sixth, before
    // autoTexts and autoTextAttachments, so callers must pass the lists in that order. The maps
    // and lists are stored as references, not copies, so later changes by the caller show up in
    // this response.
    super();
    this.quickTicketName = quickTicketName;
    this.quickTicketValues = quickTicketValues;
    this.actionValues = actionValues;
    this.ticketValues = ticketValues;
    this.fields = fields;
    this.existingAttachments = existingAttachments;
    this.autoTexts = autoTexts;
    this.autoTextAttachments = autoTextAttachments;
  }

}
