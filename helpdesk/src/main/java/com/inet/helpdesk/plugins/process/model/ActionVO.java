package com.inet.helpdesk.plugins.process.model;

/**
 * Value-Object for actions.
 */
public class ActionVO extends VO {

    /**
     * Define, that this action is the first action of a process and all new tickets should set in this state.
     */
    public static final int DEFAULT_ID = 1;
    
    /**
     * Only the id is non-transient. Where transient is honoured, only the id survives, and the
     * name, image and flags come back as null or false.
     */
    private int id;

    private transient String name;

    private transient String imageName;

    private transient boolean mainAction;

    private transient boolean endAction;

    private transient boolean linkAction;

    /**
     * Set the ID of the action. The ID is set by the database, you can not change this!
     *
     * @param id the ID
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Get the ID of the action.
     *
     * @return the ID
     */
    public int getId() {
        return id;
    }

    /**
     * Get the name.
     *
     * @return the name.
     */
    public String getName() {
        return name;
    }

    /**
     * Set the name.
     *
     * @param name the name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get the image name. As the ActionVO is a plugin-independent class, the image name is only an identifier. The
     * real location of the image has to be determined in the plugin.
     *
     * @return the image name, or null if no image is configured.
     */
    public String getImageName() {
        return imageName;
    }

    /**
     * Set the name of the image. As the ActionVO is a plugin-independent class, the image name is only an identifier.
     * The real location of the image has to be determined in the plugin.
     *
     * @param imageName the image name to set
     * @see #getImageName()
     */
    public void setImageName(String imageName) {
        this.imageName = imageName;
    }

    /**
     * Check if this is the main-action.
     *
     * @return true, if this is the main action, otherwise false.
     */
    public boolean isMainAction() {
        return mainAction;
    }

    /**
     * Sets the main-action. Every process need one main action, even if the process should run continuously.
     *
     * @param mainAction true to set this as the main action, otherwise false
     */
    public void setMainAction(boolean mainAction) {
        this.mainAction = mainAction;
    }

    /**
     * Check if this is an end action.
     *
     * @return true, if this is an end action, otherwise false.
     */
    public boolean isEndAction() {
        return endAction;
    }

    /**
     * Sets the end-action. Every process needs at least one end-action.
     *
     * @param endAction true to set this as an end-action, otherwise false.
     */
    public void setEndAction(boolean endAction) {
        this.endAction = endAction;
    }

    /**
     * Check if this is an link action.
     *
     * @return true, if this is an link action, otherwise false.
     */
    public boolean isLinkAction() {
        return linkAction;
    }

    /**
     * Sets the link-action. A link action links two tasks together.
     *
     * @param linkAction true to set this as an link-action, otherwise false.
     */
    public void setLinkAction(boolean linkAction) {
        this.linkAction = linkAction;
    }

    /**
     * Check if this action is the default action of a process. With a default action, every new ticket is set. Every
     * process needs one default action.
     *
     * @return true, if this is the default action.
     */
    public boolean isDefault() {
        // A freshly created ActionVO has id 0, so it is not the default action until setId(1) is
        // called.
        return id == DEFAULT_ID;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ActionVO copy() {
        // The copy has the same id, so it equals the original while being a separate object.
        ActionVO copy = new ActionVO();
        copy.setId( id );
        copy.setName( name );
        copy.setImageName( imageName );
        copy.setMainAction( mainAction );
        copy.setEndAction( endAction );
        copy.setLinkAction( linkAction );
        return copy;
    }

    /**
     * Copy the values from another action into this one.
     * 
     * @param actionVO The action VO to copy the values from
     */
    public void copyFrom( ActionVO actionVO ) {
        setId( actionVO.getId() );
        setName( actionVO.getName() );
        setImageName( actionVO.getImageName() );
        setMainAction( actionVO.isMainAction() );
        setEndAction( actionVO.isEndAction() );
        setLinkAction( actionVO.isLinkAction() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object o ) {
        // Equality uses the id alone. Actions with the same id but different names or flags are
        // equal, and all unsaved actions (id 0) are equal to each other.
        if(o instanceof ActionVO) {
            return id == ((ActionVO)o).id;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        // The hash is the id, consistent with equals comparing only the id.
        return id;
    }
}
