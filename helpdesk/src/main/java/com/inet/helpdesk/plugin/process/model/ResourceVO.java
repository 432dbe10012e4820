package com.inet.helpdesk.plugin.process.model;

/**
 * This is the VO object for resources retrieved from the database
 */
public class ResourceVO extends VO {

  // the resource id
  private int id;

  // the plugin id that contributes this resource
  private String sourcePlugin;

  // the name of the resource
  private transient String name;

  /**
   * The name is transient, so serialization keeps only id and sourcePlugin, the same two fields
   * that equality uses.
   */
  public ResourceVO() {

  }

  /**
   * Store the resource id for reference
   * 
   * @param id the resource id
   */
  public void setId( int id )
  {
    this.id = id;
  }

  /**
   * return the resource ID
   * 
   * @return the ID
   */
  public int getId()
  {
    return this.id;
  }

  /**
   * Returns the name of the resource
   * 
   * @return the name
   */
  public String getName()
  {
    return name;
  }

  /**
   * Sets the name of the resource
   * 
   * @param name the name
   */
  public void setName( String name )
  {
    this.name = name;
  }

  @Override
  public ResourceVO copy()
  {
    ResourceVO resourceVO = new ResourceVO();
    resourceVO.setId( this.id );
    resourceVO.setName( this.name );
    resourceVO.setSourcePluginID( this.getSourcePluginID() );
    return resourceVO;
  }

  public void copyFrom( ResourceVO resourceVO )
  {
    this.setId( resourceVO.getId() );
    this.setName( resourceVO.getName() );
    this.setSourcePluginID( resourceVO.getSourcePluginID() );
  }

  @Override
  public int hashCode()
  {
    final int prime = 31;
    int result = 1;
    // Built from the same fields as equals, e.g. id 5 with a null plugin gives 31 * (31 + 5) =
    // 1116.
    result = prime * result + id;
    result = prime * result + ( ( sourcePlugin == null ) ? 0 : sourcePlugin.hashCode() );
    return result;
  }

  @Override
  public boolean equals( Object obj )
  {
    if ( obj instanceof ResourceVO )
    {
      ResourceVO other = (ResourceVO)obj;
      // A null plugin ID matches only another null plugin ID; the name is ignored.
      return this.id == other.id && ( this.sourcePlugin != null ? this.sourcePlugin.equals( other.getSourcePluginID() )
          : other.getSourcePluginID() == null );
    }
    return false;
  }

  @Override
  public String toString()
  {
    // Returns the name, which may be null, for example after deserialization.
    return getName();
  }

  /**
   * Get the Plugin
   * 
   * @return the plugin
   */
  public String getSourcePluginID()
  {
    return sourcePlugin;
  }

  /**
   * Store the Plugin
   * 
   * @param sourcePluginID the plugin id
   */
  public void setSourcePluginID( String sourcePluginID )
  {
    sourcePlugin = sourcePluginID;
  }

}
