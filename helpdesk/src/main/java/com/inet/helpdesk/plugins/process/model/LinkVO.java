package com.inet.helpdesk.plugins.process.model;

/**
 * Value-Object for a link.
 */
public class LinkVO extends VO {

    private String fromTask;

    private String toTask;

    /**
     * A LinkVO built with the setters instead of create keeps actionId 0 and is never validated.
     */
    private int actionId;

    /**
     * Get the name of the from step.
     *
     * @return the name
     */
    public String getFromTask() {
        return fromTask;
    }

    /**
     * Set the name of the step this link goes from.
     *
     * @param fromTask the name to set
     */
    public void setFromTask(String fromTask) {
        this.fromTask = fromTask;
    }

    /**
     * Get the name of the to step.
     *
     * @return the name
     */
    public String getToTask() {
        return toTask;
    }

    /**
     * Set the name of the step this link goes to.
     *
     * @param toTask the name to set
     */
    public void setToTask(String toTask) {
        this.toTask = toTask;
    }

    /**
     * Set the Id of the action, this link belongs to.
     *
     * @param actionId the action Id to set
     */
    public void setActionId(int actionId) {
        this.actionId = actionId;
    }

    /**
     * Get the Id of the action this link belongs to. A {@link LinkVO} without action is invalid.
     *
     * @return the actionId
     */
    public int getActionId() {
        return actionId;
    }

    /**
     * Validate this linkVO. fromTask and toTask has to be set and cannot be equals.
     */
    public void validate() {
        // Rejects a missing end and a link from a task to itself. Names are compared
        // case-sensitively, so "A" to "a" passes.
        if(fromTask == null || toTask == null || fromTask.equals( toTask )) {
            throw new IllegalArgumentException( "this is not a valid linkVO [fromTask]: " + fromTask + " [toTask]: "
                + toTask );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((fromTask == null) ? 0 : fromTask.hashCode());
        result = prime * result + ((toTask == null) ? 0 : toTask.hashCode());
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object o ) {
        if(o instanceof LinkVO) {
            LinkVO link = (LinkVO)o;
            // Equality compares only the from and to task names. Two links between the same tasks
            // with different actionIds are equal.
            return isEqual( getFromTask(), link.getFromTask() ) && isEqual( getToTask(), link.getToTask() );
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public LinkVO copy() {
        // Copying goes through create, so validation runs again. Copying a link whose fields were
        // set to invalid values throws IllegalArgumentException.
        return create( fromTask, toTask, actionId );
    }

    /**
     * create a new LinkVO with default ActionId.
     * 
     * @param fromTask the from task
     * @param toTask the to task
     * @return the new LinkVO with default ActionId
     */
    public static LinkVO create( String fromTask, String toTask ) {
        // Links created without an action get ActionVO.DEFAULT_ID, which is 1.
        return create( fromTask, toTask, ActionVO.DEFAULT_ID );
    }

    /**
     * create a new LinkVO with specific ActionId.
     * 
     * @param fromTask the from task
     * @param toTask the to task
     * @param actionId the ActionId
     * @return the new LinkVO with the given ActionId
     */
    public static LinkVO create( String fromTask, String toTask, int actionId ) {
        LinkVO linkVO = new LinkVO();
        linkVO.setFromTask( fromTask );
        linkVO.setToTask( toTask );
        linkVO.setActionId( actionId );
        // Validation runs after all fields are set and throws before returning, so create never
        // returns an invalid link.
        linkVO.validate();
        return linkVO;
    }
}
