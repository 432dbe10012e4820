package com.inet.helpdesk.core.ticketmanager.model;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.fields.FieldVO;

import java.util.List;
import java.util.Objects;

/**
 * A saved text template, which can be used
 * as an email signature, a ticket creation template, or similar.
 *
 */
@JsonData
public class AutoTextVO extends FieldVO {

    private Integer UserID;
    private String Label;
    private int Typ;
    private String ContentText;
    private String Shortcut;
    private List<AutoTextMember> Memberships;
    //Group Label of the folder where the auto text is stored
    private String GroupLabel;

    /**
     * Empty private constructor
     */
    private AutoTextVO() {
        //nothing to do here
    }

    private AutoTextVO(int id) {
        super(id);
    }
    
    /**
     * Content text becomes "" and the group label is trimmed or "" when null. Label, shortcut,
     * user ID and memberships are stored as given and may be null. The memberships list is kept by
     * reference, not copied.
     */
    public static AutoTextVO of(int id, Integer userId, String label, int typ, String contentText, String shortcut,
                                    String groupLabel,  List<AutoTextMember> memberships) {
        AutoTextVO vo = new AutoTextVO(id);
        vo.Typ = typ;
        vo.ContentText = contentText == null ? "" : contentText;
        vo.Shortcut = shortcut;
        vo.GroupLabel = groupLabel == null ? "" : groupLabel.trim();
        vo.UserID = userId;
        vo.Memberships = memberships;
        vo.Label = label; 
        return vo;
    }

    /**
     * Gets the user ID of the user which created this template.
     *
     * @return the user ID
     */
    public Integer getUserId() {
        return UserID;
    }

    /**
     * Gets the type of the template. It can be used to distinguish
     * between email signatures and ticket creation templates.
     *
     * @return the type as int bitmask
     */
    public int getTyp() {
        return Typ;
    }

    /**
     * Gets the text content of this template.
     *
     * @return the text content.
     */
    public String getContentText() {
        // The fallback covers instances from the private no-arg constructor, where of() never set
        // the field.
        return ContentText == null ? "" : ContentText;
    }

    /**
     * Gets the label, or name of this template.
     *
     * @return the label
     */
    public String getLabel() {
        return Label;
    }

    /**
     * Gets the group label of the group this template belongs to. The group is
     * only virtual, it serves the purpose of grouping templates.
     *
     * @return the label of the group
     */
    public String getGroupLabel() {
        // This trims again for the same reason: only of() normalises the stored value.
        return GroupLabel == null ? "" : GroupLabel.trim();
    }

    /**
     * Gets the shortcut of this template. The shortcut can be used to quickly
     * search and choose templates.
     *
     * @return the shortcut text
     */
    public String getShortcut() {
        return Shortcut;
    }

    /**
     * Checks if this template contains an email signature.
     *
     * @return true, if this template is an email signature
     */
    public boolean isEmailSignature() {
        // Bit 0x10 marks a signature and bit 8 a ticket creation template. Both may be set: Typ 24
        // (0x18) answers true to both checks.
        return (Typ & 0x10) == 0x10;
    }
    /**
     * Checks if this template is a ticket creation template.
     *
     * @return true, if this template is used for ticket creation
     */
    public boolean isTicketCreation() {
        return (Typ & 8) == 8;
    }

    @Override
    public String getDisplayValue() {
        return Label;
    }
    
    /**
     * Returns a list of memberships, describing which users can/cannot interact
     * with this template.
     *
     * @return a list with group memberships that interact with this template.
     */
    public List<AutoTextMember> getMemberships() {
        return Memberships;
    }

    /**
     * Sets the memberships of this template.
     *
     * @param memberships the new memberships
     */
    public void setMemberships(List<AutoTextMember> memberships) {
        Memberships = memberships;
    }

    @Override
    public boolean equals(Object obj) {
        // super.equals must reject null and other types before the cast below. GroupLabel is not
        // compared, so templates differing only in folder are equal.
        if(!super.equals(obj)){
            return false;
        }

        AutoTextVO other = (AutoTextVO)obj;

        if(!Objects.equals(UserID, other.UserID)){
            return false;
        }

        if(!Objects.equals(Label, other.Label)){
            return false;
        }

        if(Typ != other.Typ){
            return false;
        }

        if(!Objects.equals(ContentText, other.ContentText)){
            return false;
        }

        if(!Objects.equals(Shortcut, other.Shortcut)){
            return false;
        }

        return Objects.equals(Memberships, other.Memberships);
    }
}
