package com.inet.helpdesk.config.autotext.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * AutoText as an entry
 *
 *
 */
@JsonData
public class AutoTextEntry {

    /**
     * Everything except sortId is set only by the constructor, so an entry is fixed apart from its
     * sort position.
     */
    private Integer id;

    private String label;

    private String shortcut;

    private String groupLabel;

    private Integer typ;

    private Integer userId;

    private GUID userGuid;

    private Boolean hasAttachments;

    private Boolean isSignature;

    private Boolean isPrivate;

    private Boolean isEditable;

    private String previewText;

    /**
     * Is used to order the autotext entries.
     */
    private int sortId;

    /**
     * @param id Id of the entry, should be the autoText id
     * @param label label of the entry
     * @param userId the user id if it is a private text
     * @param userGuid user ID of the user that is allowed to edit it
     * @param shortcut the shortcut
     * @param typ the type - used as flag
     * @param groupLabel the group label of the text
     * @param hasAttachments information if there are attachments for this autotext
     * @param previewText a preview text for the detail view
     * @param isSignature true if this text is a signature
     * @param isPrivate true if this text belongs to a user
     * @param isEditable if the current user is allowed to edit
     */
    public AutoTextEntry( Integer id, String label, Integer userId, GUID userGuid, String shortcut, Integer typ, String groupLabel,
                          Boolean hasAttachments, String previewText, Boolean isSignature, Boolean isPrivate, Boolean isEditable ) {
        // The Boolean and Integer arguments are stored as given, so any of them may be null.
        this.id = id;
        this.label = label;
        this.userGuid = userGuid;
        this.shortcut = shortcut;
        this.typ = typ;
        this.userId = userId;
        this.groupLabel = groupLabel;
        this.hasAttachments = hasAttachments;
        this.isSignature = isSignature;
        this.isPrivate = isPrivate;
        this.previewText = previewText;
        this.isEditable = isEditable;
    }

    /**
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    /**
     * @return get the groupLabel
     */
    public String getGroupLabel() {
        return groupLabel;
    }

    /**
     * @return the id
     */
    public Integer getId() {
        return id;
    }

    /**
     * @param id
     */
    public void setSortId( int id ) {
        // Defaults to 0 until set, so entries never given a sortId all compare equal.
        this.sortId = id;
    }

    /**
     * @return the sortId
     */
    public int getSortId() {
        return sortId;
    }
}
