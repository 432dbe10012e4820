package com.inet.helpdesk.config.autotext.data;

import java.util.HashMap;
import java.util.List;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.plugins.ticketlist.api.data.SavedAttachmentData;
import com.inet.helpdesk.plugins.ticketlist.api.editing.FieldEditDescription;

/**
 * The data of the editor of an auto text.
 */
@JsonData
public class CreateOrEditAutoTextResponse {

    private List<String>                          groups;

    private List<SavedAttachmentData>             existingAttachments;

    private HashMap<String, FieldEditDescription> fieldDescriptions;

    private HashMap<String, String>               fieldValues;

    private List<AutoTextPlaceholder>             autoTextPlaceholder;

    private boolean                               isReadOnly = true;

    private boolean                               canShare;

    private AutoTextDescription                   autoTextDescription;

    /** @param groups the groups that the user may choose */
    public void setGroups( List<String> groups ) {
        this.groups = groups;
    }

    /** @param existingAttachments the attachments of the auto text */
    public void setExistingAttachments( List<SavedAttachmentData> existingAttachments ) {
        this.existingAttachments = existingAttachments;
    }

    /** @param fieldDescriptions the descriptions of the fields of the editor */
    public void setFieldDescriptions( HashMap<String, FieldEditDescription> fieldDescriptions ) {
        this.fieldDescriptions = fieldDescriptions;
    }

    /** @param fieldValues the values of the fields of the editor */
    public void setFieldValues( HashMap<String, String> fieldValues ) {
        this.fieldValues = fieldValues;
    }

    /** @param autoTextPlaceholder the placeholders that a text may hold */
    public void setAutoTextPlaceholder( List<AutoTextPlaceholder> autoTextPlaceholder ) {
        this.autoTextPlaceholder = autoTextPlaceholder;
    }

    /** @param isReadOnly whether the user may only read the auto text */
    public void setIsReadOnly( boolean isReadOnly ) {
        this.isReadOnly = isReadOnly;
    }

    /** @param canShare whether the user may share the auto text with groups */
    public void setCanShare( boolean canShare ) {
        this.canShare = canShare;
    }

    /** @param autoTextDescription the auto text, or null for a new one */
    public void setAutoTextDescription( AutoTextDescription autoTextDescription ) {
        this.autoTextDescription = autoTextDescription;
    }
}
