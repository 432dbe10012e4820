package com.inet.helpdesk.plugins.process.model;

/**
 * Value-Object for resources.
 */
public class ResourceVO extends VO {

    /**
     * A resource is identified by its id together with its source plugin, so equal ids from
     * different plugins name different resources.
     */
    private int id;

    private String sourcePlugin;

    private transient String name;

    /**
     * Set the ID of the resource. The ID is set by the database, you can not change this!
     *
     * @param id the ID to set
     */
    public void setId(int id) {
        this.id = id;
    }

    /**
     * Get the ID of the resource.
     *
     * @return the ID
     */
    public int getId() {
        return id;
    }

    /**
     * Get the name
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Set the name.
     *
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ResourceVO copy() {
        ResourceVO copy = new ResourceVO();
        copy.setId( id );
        copy.setName( name );
        // The source plugin is copied too, so the copy equals the original.
        copy.setSourcePluginID( getSourcePluginID() );
        return copy;
    }

    /**
     * Copy the values from another resource into this one.
     * 
     * @param resourceVO The resource VO to copy the values from
     */
    public void copyFrom( ResourceVO resourceVO ) {
        setId( resourceVO.getId() );
        setName( resourceVO.getName() );
        setSourcePluginID( resourceVO.getSourcePluginID() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Combines the same two fields that equals compares. For example, id 5 with a null plugin
        // gives 31 * (31 * 1 + 5) + 0 = 1116.
        result = prime * result + id;
        result = prime * result + ((sourcePlugin == null) ? 0 : sourcePlugin.hashCode());
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object o ) {
        if(o instanceof ResourceVO) {
            ResourceVO other = (ResourceVO)o;
            // Null-safe comparison: two resources with the same id and no plugin are equal, while
            // the same id with different plugins is not.
            return id == other.id && (sourcePlugin != null ? sourcePlugin.equals( other.getSourcePluginID() )
                : other.getSourcePluginID() == null);
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        // Returns null when no name has been set, for example after the transient name was lost.
        return getName();
    }

    /**
     * Get the ID of the plugin that created this resource. This may be null if the resource was created from a helpdesk
     * configuration resource.
     * 
     * @return The ID of the plugin that created this resource or null if this is a helpdesk configuration resource.
     */
    public String getSourcePluginID() {
        return sourcePlugin;
    }

    /**
     * Set the plugin that created this resource. This may be null.
     * 
     * @param sourcePluginID The plugin ID that created this resource
     */
    public void setSourcePluginID( String sourcePluginID ) {
        this.sourcePlugin = sourcePluginID;
    }
}
