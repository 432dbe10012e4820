package com.inet.helpdesk.plugin.process.model;

/**
 * This is the VO object for actions retrieved from the database
 */
public class ActionVO extends VO {

  /**
   * Action ID that isDefault() checks for; LinkVO.create without an action ID also uses it.
   */
  public static final int DEFAULT_ID = 1;

  /**
   * Only id is non-transient, so Java serialization keeps the ID and drops the name, the image
   * name and the three flags, which come back as null and false.
   */
  public ActionVO() {

  }


  // the ID of the action
  private int id;

  // name of the action
  private transient String name;

  // name of the images for the action
  private transient String imageName;

  // is the action a main action?
  private transient boolean mainAction;

  // can the action be an end action?
  private transient boolean endAction;

  // is the action a link action?
  private transient boolean linkAction;

  public void setId( int id )
  {
    this.id = id;
  }

  /**
   * returns the ID of the action
   * 
   * @return integer the ID
   */
  public int getId()
  {
    return this.id;
  }

  /**
   * Returns the name of the action
   * 
   * @return name the name of the action
   */
  public String getName()
  {
    return name;
  }

  /**
   * Sets the name of the action
   * 
   * @param name the name
   */
  public void setName( String name )
  {
    this.name = name;
  }

  /**
   * Returns the image name of the action
   * 
   * @return the image name
   */
  public String getImageName()
  {
    return imageName;
  }

  /**
   * Sets the image of the action
   * 
   * @param imageName the image name
   */
  public void setImageName( String imageName )
  {
    this.imageName = imageName;
  }

  /**
   * returns true, if the action is a main action
   * 
   * @return boolean true if main action otherwise false
   */
  public boolean isMainAction()
  {
    return mainAction;
  }

  /**
   * Sets the main action attribute for the action
   * 
   * @param mainAction the main action flag
   */
  public void setMainAction( boolean mainAction )
  {
    this.mainAction = mainAction;
  }

  /**
   * returns true, if the action is an end action
   * 
   * @return true if action is an end action
   */
  public boolean isEndAction()
  {
    return endAction;
  }

  /**
   * Sets the end action flag for the action
   * 
   * @param endAction the end action flag
   */
  public void setEndAction( boolean endAction )
  {
    this.endAction = endAction;
  }

  /**
   * whether the action can be used for links
   * 
   * @return boolean true if action can be used for links
   */
  public boolean isLinkAction()
  {
    return linkAction;
  }

  /**
   * Sets the link action flag for the action
   * 
   * @param linkAction true if action can be used for links
   */
  public void setLinkAction( boolean linkAction )
  {
    this.linkAction = linkAction;
  }

  public boolean isDefault()
  {
    return this.id == DEFAULT_ID;
  }

  @Override
  public ActionVO copy()
  {
    // Field-by-field copy; the name strings are shared, which is harmless because String is
    // immutable.
    ActionVO actionVO = new ActionVO();
    actionVO.setId( this.id );
    actionVO.setName( this.name );
    actionVO.setImageName( this.imageName );
    actionVO.setMainAction( this.mainAction );
    actionVO.setEndAction( this.endAction );
    actionVO.setLinkAction( this.linkAction );

    return actionVO;
  }

  public void copyFrom( ActionVO actionVO )
  {
    // Overwrites every field including the ID, so afterwards this equals the source; a null source
    // throws NullPointerException.
    this.setId( actionVO.getId() );
    this.setName( actionVO.getName() );
    this.setImageName( actionVO.getImageName() );
    this.setMainAction( actionVO.isMainAction() );
    this.setEndAction( actionVO.isEndAction() );
    this.setLinkAction( actionVO.isLinkAction() );
  }

  @Override
  public boolean equals( Object obj )
  {
    // Identity is the ID alone: two actions with the same ID but different names or flags are
    // equal, and hashCode returns the ID to match.
    if ( obj instanceof ActionVO )
    {
      return this.id == ( (ActionVO)obj ).id;
    }
    return false;
  }

  @Override
  public int hashCode()
  {
    return this.id;
  }
}
