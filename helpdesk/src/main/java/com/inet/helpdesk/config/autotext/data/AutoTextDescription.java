package com.inet.helpdesk.config.autotext.data;

import com.inet.annotations.JsonData;

/**
 * AutoTextDescription (used for Client)
 *
 *
 */
@JsonData
public class AutoTextDescription {

    private Integer id;
    
    private String label;
    
    private String shortcut;

    /**
     * Defaults to an empty string. A JSON payload that omits the field keeps this default, because
     * Gson runs the no-argument constructor and its initializers.
     */
    private String group = "";

    private String htmlContent;

    /**
     * Both constructors start at 6; any other flag set needs setFlags.
     */
    private int flags = 6;
    
    private Integer ownerId;

    private String ownerDisplayName;

    private AutoTextGroupsDescription autoTextGroups;

    private Integer hdUserID;
    
    /**
     * Used only for deserialization. It leaves id and every other object field null.
     */
    private AutoTextDescription() {
        // for GSon
    }

    /**
     * @param id
     */
    public AutoTextDescription( Integer id ) {
        // There is no setter for id, so it is fixed once constructed. It may be null.
        this.id = id;
    }

    /**
     * @return the group
     */
    public String getGroup() {
        return group;
        
    }

    /**
     * @return the label
     */
    public String getLabel() {
        return label;
    }

    /**
     * @return the shortcut
     */
    public String getShortcut() {
        return shortcut;
    }

    /**
     * @return the htmlContent
     */
    public String getHtmlContent() {
        return htmlContent;
    }
    
    /**
     * @return the flags
     */
    public int getFlags() {
        return flags;
    }

    /**
     * @param group the group to set
     */
    public void setGroup( String group ) {
        this.group = group;
    }

    /**
     * @param label the label to set
     */
    public void setLabel( String label ) {
        this.label = label;
        
    }
    
    /**
     * @param shortcut the shortcut to set
     */
    public void setShortcut( String shortcut ) {
        this.shortcut = shortcut;
    }

    /**
     * @param htmlContent the htmlContent to set
     */
    public void setHtmlContent( String htmlContent ) {
        this.htmlContent = htmlContent;
    }
    
    /**
     * @param flags the flags to set
     */
    public void setFlags( int flags ) {
        this.flags = flags;
    }
    
    /**
     * @return id
     */
    public Integer getId() {
        return id;
    }

    /**
     * @return autoTextGroups
     */
    public AutoTextGroupsDescription getAutoTextGroups() {
        return autoTextGroups;
    }
    
    /**
     * @param autoTextGroups autotext groups
     */
    public void setAutoTextGroups(AutoTextGroupsDescription autoTextGroups) {
        this.autoTextGroups = autoTextGroups;
    }

    /**
     * @return owner id
     */
    public Integer getOwnerId() {
        return ownerId;
    }

    /**
     * @param ownerId the owner id to set
     */
    public void setOwnerId( Integer ownerId ) {
        this.ownerId = ownerId;
    }

    /**
     * @return the owner display name
     */
    public String getOwnerDisplayName() {
    	return ownerDisplayName;
    }
    
    /**
     * Sets the username of the author of the auto text
     *
     * @param name to set in getOwnerDisplayName()
     */
    public void setOwnerDisplayName(String name) {
        this.ownerDisplayName = name;
    }

    /**
     * Sets the id of the autotext-display-object
     * @param i id to set
     */
	public void setUserId( int i ) {
		// Stored in its own field, separate from ownerId. getUserID returns null until this is
		// called.
		this.hdUserID = i;
	}

	/**
	 * Returns the id of the autotext-display-object
	 * @return the id of the autotext-display-object
	 */
	public Integer getUserID(){
		return this.hdUserID;
	}
}
