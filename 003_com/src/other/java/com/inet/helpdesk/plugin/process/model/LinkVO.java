package com.inet.helpdesk.plugin.process.model;

/**
 * A directed link from one task to another, followed by running an action. Its identity is only
 * the pair of task ids.
 */
public class LinkVO extends VO {

    private String fromTask;

    private String toTask;

    private int actionId;

    /**
     * Returns the from task id of this link.
     * 
     * @return String the id of the {@link TaskVO} that points to the
     *         {@link TaskVO} with the id returned  by {@link #getToTask()}
     */
    public String getFromTask()
    {
        return fromTask;
    }

    /**
     * Sets the from task id of this link.
     * 
     * @param fromTask the id of the {@link TaskVO} that points to the
     *            {@link TaskVO} with the id returned  by {@link #getToTask()} 
     */
    public void setFromTask( String fromTask )
    {
        this.fromTask = fromTask;
    }

    /**
     * Returns the to task id of this link.
     * 
     * @return String the id of the {@link TaskVO} that is the target of this link
     */
    public String getToTask()
    {
        return toTask;
    }

    /**
     * Sets the to task id of this link.
     * 
     * @param toTask id of the {@link TaskVO} that is the target of this link.
     */
    public void setToTask( String toTask )
    {
        this.toTask = toTask;
    }

    /**
     * Sets the id of the action that has to be executed in order to follow this link.
     * 
     * @param actionId the id of the action
     */
    public void setActionId( int actionId )
    {
        this.actionId = actionId;
    }

    /**
     * Gets the id of the action that has to be executed in order to follow this link. 
     * 
     * @return the id of the action
     */
    public int getActionId()
    {
        return actionId;
    }

    /**
     * checks if this can be a link
     * 
     * @throws IllegalArgumentException if this can not be a link
     */
    public void validate()
    {
        // Both ends are required and a task may not link to itself. The setters don't check this,
        // so only create() and copy() enforce it.
        if( fromTask == null || toTask == null || fromTask.equals( toTask ) )
            throw new IllegalArgumentException( "this is not a valid linkVO [fromTask]: " + fromTask + " [toTask]: " + toTask ); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Uses the same fields as equals(). actionId is left out, so links that differ only in their
     * action id are equal and hash alike.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((fromTask == null) ? 0 : fromTask.hashCode());
        result = prime * result + ((toTask == null) ? 0 : toTask.hashCode());
        return result;
    }

    @Override
    public boolean equals( Object o )
    {
        if( o instanceof LinkVO )
        {
            LinkVO link = (LinkVO)o;
            // actionId is not compared, so this matches hashCode().
            return isEqual( getFromTask(), link.getFromTask() ) && isEqual( getToTask(), link.getToTask() );

        }
        return false;
    }

    /**
     * Goes through create(), so copying a link whose setters left it invalid throws
     * IllegalArgumentException.
     */
    @Override
    public LinkVO copy()
    {
        return create( fromTask, toTask, actionId );
    }

    /**
     * Creates a link. Sets the actionId to 1.
     * 
     * @param fromTask the from task id
     * @param toTask the to task id
     * 
     * @return the newly created link
     * 
     * @see LinkVO#create(String, String, int)
     */
    public static LinkVO create( String fromTask, String toTask )
    {
        // Links created without an explicit action id get action id 1.
        return create( fromTask, toTask, 1 );
    }

    /**
     * Creates a link.
     * 
     * @param fromTask the from task id
     * @param toTask the to task id
     * 
     * @return the newly created link
     */
    public static LinkVO create( String fromTask, String toTask, int actionId )
    {
        LinkVO linkVO = new LinkVO();
        linkVO.setFromTask( fromTask );
        linkVO.setToTask( toTask );
        linkVO.setActionId( actionId );
        linkVO.validate();
        return linkVO;
    }

}
