package com.inet.helpdesk.plugin.process.model;

/**
 * This is the VO object for links retrieved from the database
 */
public class LinkVO extends VO {

  private String fromTask;

  private String toTask;

  private int actionId;

  private String customTitle;

  public LinkVO() {

  }

  /**
   * Returns the name of the 'from' task
   * 
   * @return the name
   */
  public String getFromTask()
  {
    return fromTask;
  }

  /**
   * Sets the from task name
   * 
   * @param fromTask - the name of the 'from' task
   */
  public void setFromTask( String fromTask )
  {
    this.fromTask = fromTask;
  }

  /**
   * Returns the name of the 'to' task
   * 
   * @return the name
   */
  public String getToTask()
  {
    return toTask;
  }

  /**
   * Sets the to task name
   * 
   * @param toTask name of the 'to' task
   */
  public void setToTask( String toTask )
  {
    this.toTask = toTask;
  }

  /**
   * 
   * sets the ID of the action
   * 
   * @param actionId The ID of the action
   */
  public void setActionId( int actionId )
  {
    this.actionId = actionId;
  }

  /**
   * Get the action ID
   * 
   * @return integer
   */
  public int getActionId()
  {
    return this.actionId;
  }

  public void validate()
  {
    // A link needs two non-null task names that differ, so a task never links to itself.
    if ( fromTask == null || toTask == null || fromTask.equals( toTask ) )
      throw new IllegalArgumentException(
          "this is not a valid linkVO [fromTask]: " + fromTask + " [toTask]: " + toTask );
  }

  @Override
  public int hashCode()
  {
    int prime = 31;
    int result = 1;
    result = prime * result + ( ( fromTask == null ) ? 0 : fromTask.hashCode() );
    result = prime * result + ( ( toTask == null ) ? 0 : toTask.hashCode() );
    return result;
  }

  @Override
  public boolean equals( Object obj )
  {
    if ( obj instanceof LinkVO )
    {
      LinkVO link = (LinkVO)obj;
      // Only the two task names are compared; actionId and customTitle take no part in equality.
      return isEqual( this.getFromTask(), link.getFromTask() ) && isEqual( this.getToTask(), link.getToTask() );
    }
    else
    {
      return false;
    }
  }

  @Override
  public LinkVO copy()
  {
    // Goes through create, so the copy is validated again and throws if setters left the task
    // names null or equal.
    return create( this.fromTask, this.toTask, this.actionId, this.customTitle );
  }

  public static LinkVO create( String fromTask, String toTask )
  {
    // Without an action ID the link uses ActionVO.DEFAULT_ID and no custom title.
    return create( fromTask, toTask, ActionVO.DEFAULT_ID, null );
  }

  public static LinkVO create( String fromTask, String toTask, int actionId )
  {
    return create( fromTask, toTask, actionId, null );
  }

  public static LinkVO create( String fromTask, String toTask, int actionId, String customTitle )
  {
    // Every link from a factory method is validated before it is returned; the no-arg constructor
    // and the setters skip that check.
    LinkVO linkVO = new LinkVO();
    linkVO.setFromTask( fromTask );
    linkVO.setToTask( toTask );
    linkVO.setActionId( actionId );
    linkVO.setCustomTitle( customTitle );
    linkVO.validate();

    return linkVO;
  }

  /**
   * Sets the custom title of the link
   * 
   * @param customTitle the custom title
   */
  public void setCustomTitle( String customTitle )
  {
    this.customTitle = customTitle;
  }

  /**
   * Returns the custom title of the link
   */
  public String getCustomTitle()
  {
    return customTitle;
  }
}
